/*
 * Builds a one-off user name and password for git over HTTPS entirely in the constructor. The URL
 * is checked and split into region and path, the current UTC time is formatted twice, and the hash
 * of a canonical request goes into a string-to-sign. A signing key derived from the secret through
 * four chained HMACs then signs that string. The instance keeps only the access key id and the
 * timestamped signature, not the secret, and each new instance carries a new timestamp.
 * isCodeCommitRepo runs the same host check without signing anything, so a URL can be tested
 * first.
 */
package com.alnodex.jira.git.utils.credentials;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Git-over-HTTPS credentials of an AWS CodeCommit repository derived from an access key pair
 * (the scheme of the AWS git credential helpers): the user name is the access key id, the
 * password is {@code <yyyyMMdd'T'HHmmss>Z<signature>}, an AWS Signature Version 4 (service
 * "codecommit", region from the host name) of the canonical request
 * {@code GIT\n<path>\n\nhost:<host>\n\nhost\n}.
 */
public class CodeCommitHttpCredentials {

    /** git-codecommit[-fips].REGION.amazonaws.com[.cn] */
    private static final Pattern HOST = Pattern.compile("^git-codecommit(?:-fips)?\\.([a-z0-9-]+)\\.amazonaws\\.com(?:\\.cn)?$",
            Pattern.CASE_INSENSITIVE);
    private static final String SERVICE = "codecommit";
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String UTF_8 = "UTF-8";

    private final String userName;
    private final String password;

    /**
     * @param username access key id
     * @param password secret access key
     * @param gitUri   HTTPS URL of the repository, e.g. https://git-codecommit.us-east-1.amazonaws.com/v1/repos/MyRepo
     */
    public CodeCommitHttpCredentials(String username, String password, String gitUri)
            throws MalformedURLException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            CodeCommitHttpCredentialsException {
        // Checked before any URL parsing, so an empty key pair fails with this message even when
        // the URL is bad as well.
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            throw new CodeCommitHttpCredentialsException("The access key id and the secret access key are required");
        }
        URL url = new URL(gitUri);
        String host = url.getHost();
        Matcher matcher = HOST.matcher(host);
        if (!matcher.matches()) {
            throw new CodeCommitHttpCredentialsException("Not an AWS CodeCommit repository URL: " + gitUri);
        }
        // The region is the first capture group, lower-cased because the pattern ignores case;
        // host git-codecommit.us-east-1.amazonaws.com gives us-east-1, which enters both the
        // credential scope and the key derivation.
        String region = matcher.group(1).toLowerCase(Locale.ROOT);
        String path = url.getPath();
        if (StringUtils.isEmpty(path)) {
            throw new CodeCommitHttpCredentialsException("No repository path in " + gitUri);
        }

        // Both strings come from one Date, so the day in the scope always matches the day in the
        // timestamp, even across midnight UTC.
        Date now = new Date();
        String timestamp = format("yyyyMMdd'T'HHmmss", now);
        String date = format("yyyyMMdd", now);

        // Lines in order: method GIT, the path, an empty query string, the single host header, a
        // blank line ending the headers, the signed header list "host", and an empty last field.
        String canonicalRequest = "GIT\n" + path + "\n\nhost:" + host + "\n\nhost\n";
        String credentialScope = date + "/" + region + "/" + SERVICE + "/aws4_request";
        String stringToSign = ALGORITHM + "\n" + timestamp + "\n" + credentialScope + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(UTF_8)));

        // The date is signed with "AWS4" plus the secret as key, then each result keys the HMAC of
        // the region, the service and "aws4_request"; the final key signs stringToSign.
        byte[] key = hmac(("AWS4" + password).getBytes(UTF_8), date);
        key = hmac(key, region);
        key = hmac(key, SERVICE);
        key = hmac(key, "aws4_request");
        String signature = hex(hmac(key, stringToSign));

        this.userName = username;
        // The 15-character timestamp, a Z, then 64 lower-case hex digits, e.g. 20200131T120000Z
        // followed by the signature.
        this.password = timestamp + "Z" + signature;
    }

    /**
     * @return true if the URL is an HTTP(S) URL of an AWS CodeCommit git endpoint
     */
    public static boolean isCodeCommitRepo(String gitUri) {
        try {
            URL url = new URL(gitUri);
            // Any protocol starting with http passes, so http and https alike; a URL the
            // constructor would refuse for its empty path still passes here.
            return url.getProtocol().toLowerCase(Locale.ROOT).startsWith("http") && HOST.matcher(url.getHost()).matches();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    private static String format(String pattern, Date date) {
        // A new formatter on every call because SimpleDateFormat is not thread-safe; UTC keeps the
        // signed time independent of the server's time zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static byte[] hmac(byte[] key, String data) throws InvalidKeyException, UnsupportedEncodingException {
        Mac mac = Macs.newHmacSha256();
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two lower-case hex digits, high nibble first; the masks stop
            // negative bytes from sign-extending, so byte -1 becomes ff.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
