/*
 * Builds and signs RS256 JSON Web Tokens. calculateToken makes a claims JSON with the issuer and a
 * time window, then signToken base64url-encodes a fixed RS256/JWT header and the payload, joins
 * them with a dot, signs that text with SHA256withRSA using a PEM private key decrypted from the
 * EncryptedString, and appends the encoded signature. Checked crypto and I/O exceptions come out
 * as JwtException.
 */
package org.github.jwt;

import com.alnodex.jira.git.utils.EncryptedString;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class Jwt {

	private Jwt() {
	}

	public static String calculateToken(String iss, EncryptedString key) throws JwtException {
		final String claims = calculateClaims(iss);
		return Jwt.signToken(claims, key);
	}

	public static String calculateClaims(String iss) {
		// issued one minute in the past, expiring ten minutes after that
		final long iat = Instant.now().getEpochSecond() - 60;
		// Worked example: if now is 1000, iat is 940 and exp is 1540.
		return new JwtClaims(iss, iat, iat + 600).calculateJSONObject().toString();
	}

	public static String signToken(String payload, EncryptedString key) throws JwtException {
		try {
			// JWT segments use unpadded base64url, so the trailing '=' padding is stripped here
			// and for the payload and signature.
			final String headerBase64 = Base64.getUrlEncoder()
					.encodeToString(
							new JwtHeader("RS256", "JWT").calculateJSONObject().toString().getBytes(StandardCharsets.UTF_8))
					.replace("=", "");
			final String payloadBase64 = Base64.getUrlEncoder()
					.encodeToString(payload.getBytes(StandardCharsets.UTF_8))
					.replace("=", "");

			final StringBuilder jwtToken = new StringBuilder().append(headerBase64).append('.').append(payloadBase64);
			// The signature covers exactly the "header.payload" text, so it must be computed
			// before the third segment is appended.
			final String sign = signSHA256RSA(jwtToken.toString(), key);

			return jwtToken.append('.').append(sign).toString();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | SignatureException | InvalidKeyException | IOException e) {
			throw new JwtException(e);
		}
	}

	private static String signSHA256RSA(String input, EncryptedString privateKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, InvalidKeyException,
			IOException {
		final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// The key is decrypted on every call, and try-with-resources closes the reader even when
		// signing fails.
		try (final PemReader pemReader = new PemReader(new StringReader(privateKey.decrypt()))) {
			final PemObject pemObject = pemReader.readPemObject();
			// readPemObject returns null when the text holds no PEM block.
			if (pemObject == null) {
				throw new IllegalArgumentException("Can't parse PEM certificate.");
			}
			// The PEM body must be PKCS#8; other encodings make generatePrivate throw
			// InvalidKeySpecException.
			final EncodedKeySpec spec = new PKCS8EncodedKeySpec(pemObject.getContent());

			final Signature privateSignature = Signature.getInstance("SHA256withRSA");
			privateSignature.initSign(keyFactory.generatePrivate(spec));
			privateSignature.update(input.getBytes(StandardCharsets.UTF_8));

			final byte[] signatureBytes = privateSignature.sign();
			return Base64.getUrlEncoder().encodeToString(signatureBytes).replace("=", "");
		}
	}
}
