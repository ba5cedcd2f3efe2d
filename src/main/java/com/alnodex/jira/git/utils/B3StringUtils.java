package com.alnodex.jira.git.utils;

import com.atlassian.jira.util.JiraKeyUtils;
import com.opensymphony.util.TextUtils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class B3StringUtils {
	public static final int MAX_PLAIN_TEXT_LENGTH = 8_000;

	private static final int MAX_DATABASE_FIELD_LENGTH = 250;
	private static final int LUCENE_FIELD_BYTE_LIMIT = 32766;

	private B3StringUtils() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Whenever a low surrogate is found, handling code is bypassed (count not incremented)
	 * and rightfully so. An invalid UTF-16 sequence would be produced when writing such
	 * a string to a byte stream, but since UTF-16 is also internal JVM representation
	 * the string can also be stored as "broken".
	 */
	public static int calculateUtf8Length(final CharSequence sequence) {
		// Counts UTF-8 bytes without encoding. Example: "a" followed by one emoji stored as a
		// surrogate pair gives 1 + 4 = 5.
		int count = 0;
		for (int cPos = 0, len = sequence.length(); cPos < len; ++cPos) {
			final char ch = sequence.charAt(cPos);
			if (ch <= 0x7F) {
				++count;
			} else if (ch <= 0x7FF) {
				count += 2;
			} else if (Character.isHighSurrogate(ch)) {
				count += 4;
				++cPos;
			} else {
				count += 3;
			}
		}
		return count;
	}

	private static String truncate(String str, final int theLimit) {
		// 4 bytes per character in UTF-8
		int maxPlainTextLength = theLimit / 4;
		if (str != null && str.length() > maxPlainTextLength) {
			final byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
			if (bytes.length <= theLimit) {
				return str;
			}
			final ByteBuffer buffer = ByteBuffer.wrap(bytes);
			// Cutting at the byte limit can split a multi-byte character. IGNORE drops the partial
			// bytes, so the result never exceeds theLimit bytes.
			buffer.limit(theLimit);
			final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
			decoder.onMalformedInput(CodingErrorAction.IGNORE);
			try {
				str = decoder.decode(buffer).toString();
			} catch (final CharacterCodingException e) {
				// The fallback keeps only theLimit / 4 chars, which always fits.
				str = str.substring(0, maxPlainTextLength);
			}
		}
		return str;
	}

	public static String truncateForLucene(String str) {
		return truncate(str, LUCENE_FIELD_BYTE_LIMIT);
	}

	public static String truncateForDatabase(String str) {
		return truncate(str, MAX_DATABASE_FIELD_LENGTH);
	}

	/**
	 * Converts an arbitrary plain text to html in a limited length.
	 *
	 * This method:
	 * <ul>
	 *   <li>linkifies JIRA ticket names</li>
	 *   <li>truncates the input if it's too long</li>
	 * </ul>
	 *
	 * @param plainText Input text.
	 * @return An html-formatted text.
	 */
	public static String linkBugKeysWithinLimitedLength(String plainText) {
		// plainText must not be null. Trimming comes first so surrounding whitespace does not
		// count against the limit.
		plainText = plainText.trim();
		if (plainText.length() > MAX_PLAIN_TEXT_LENGTH) {
			// Example: 9000 chars become the first 7996 plus " ...", exactly 8000.
			plainText = plainText.substring(0, MAX_PLAIN_TEXT_LENGTH - 4) + " ...";
		}
		String html = TextUtils.plainTextToHtml(plainText);
		// Keys are normalized on the escaped HTML before linkBugKeys runs.
		return JiraKeyUtils.linkBugKeys(sanitizeIssueKey(html));
	}

	public static String sanitizeIssueKey(String message) {
		Collection<String> keys = JiraUtilsImpl.getIssueKeys(message);
		for (String key : keys) {
			// Rewrites every case-insensitive occurrence to the spelling returned by getIssueKeys.
			message = message.replaceAll("(?i)" + key, key);
		}
		return message;
	}

	public static String truncateForLabel(String label, int length, String cover) {
		if (label != null && label.length() > length) {
			// cover must be non-null whenever truncation happens.
			if (length < cover.length()) {
				throw new IllegalArgumentException("'length' can't be shorter than 'cover' length.");
			}
			// The head gets the odd char. Example: "abcdefghij", length 8, cover "...": endIndex 3
			// and beginIndex 8 give "abc...ij".
			int endIndex = (length - cover.length() + 1) / 2;
			int beginIndex = label.length() - (length - cover.length()) / 2;
			return label.substring(0, endIndex) + cover
					+ label.substring(beginIndex);
		} else {
			return label;
		}
	}

	@Nonnull
	public static String getFullDisplayName(@Nullable String group, @Nullable String displayName) {
		return getFullDisplayName(group, displayName, () -> "");
	}

	@Nonnull
	public static String getFullDisplayName(
			@Nullable String group,
			@Nullable String displayName,
			@Nonnull Supplier<String> defaultDisplayName
	) {
		// The default supplier is called even when displayName is not blank. A blank group is left
		// out together with its slash.
		return (StringUtils.isBlank(group) ? "" : group + "/") + StringUtils.defaultIfBlank(displayName, defaultDisplayName.get());
	}

	@Nonnull
	public static String getGithubAppInstallUrl(@Nonnull String appHtmlUrl, @Nullable Integer installationId) {
		// A null installationId yields the "installations/new" path. The slash is added only when
		// missing.
		return StringUtils.appendIfMissing(appHtmlUrl, "/") +
				"installations/" + (installationId == null ? "new" : installationId);
	}
}
