/*
 * Static helpers for random hex ids, conversion between base-36 and base-16 ids, placeholder
 * substitution, URL encoding, quiet closing, and Map printing that hides chosen keys.
 */
package com.alnodex.common.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util
	{
	private static final Logger log = LoggerFactory.getLogger (Util.class);




	/**
	 * A random UUID with its dashes removed, which gives 32 lowercase hex characters.
	 */
	public static String newHexedId ()
		{
		return StringUtils.replaceChars (UUID.randomUUID ().toString ().toLowerCase (), "-", "");
		}

	/**
	 * Left-pads to 32 hex digits, which restores the leading zeros that base 36 drops: "a" is 10,
	 * giving 31 zeros then "a".
	 */
	@Nonnull
	public static String base36to16Uuid (@Nonnull String value36)
		{
		BigInteger num = new BigInteger (value36, 36);

		return StringUtils.leftPad (num.toString (16), 32, "0");
		}

	/**
	 * No padding is added: "ff" is 255, which is "73" in base 36 (7*36+3).
	 */
	@Nonnull
	public static String base16to36 (@Nonnull String value16)
		{
		BigInteger num = new BigInteger (value16, 16);

		return num.toString (36);
		}

	/**
	 * Placeholders look like <key>. Maps are applied in order, so a value inserted from one map
	 * may itself be filled in by a later map.
	 */
	@SafeVarargs
	public static String substituteString (String s, Map<String, ?>... maps)
		{
		String result = s;
		for (Map<String, ?> map : maps)
			{
			StrSubstitutor sub = new StrSubstitutor (map, "<", ">");
			result = sub.replace (result);
			}
		return result;
		}

	public static String urlEncode (String s)
		{
		try {
			return URLEncoder.encode (s, "UTF-8");
			}
		catch (UnsupportedEncodingException ex) {
			// UTF-8 is always supported
			return null;
			}
		}

	/**
	 * Catches every Throwable, Errors included, and only logs it at debug level.
	 */
	public static void closeQuietly (AutoCloseable closeable)
		{
		try { 
			closeable.close ();
			}
		catch (Throwable th) {
			log.debug ("Error while closing quietly", th);
			}
		}

	/**
	 * Works the same as original Map.toString but omits some keys.
	 */
	public static String mapToStringExcept (Map<String, ?> map, String... except)
		{
		// Output follows Map.toString's layout: {a=1, b=2, c=3} with except "b" gives "{a=1,
		// c=3}"; if every key is excluded, the result is still "{}".
		Iterator<? extends Map.Entry<String, ?>> i = map.entrySet ().iterator ();
		if (!i.hasNext ())
			return "{}";

		StringBuilder sb = new StringBuilder ();
		sb.append( '{');
		List<String> excepts = Arrays.asList (except);

		boolean first = true;
		while (i.hasNext ())
			{
			Map.Entry<String, ?> e = i.next ();
			String key = e.getKey ();
			if (excepts.contains (key)) {
				continue;
				}
			if (!first)
				{
				sb.append( ',');
				sb.append( ' ');
				}
			first = false;
			Object value = e.getValue ();
			sb.append (key);
			sb.append( '=');
			// A map stored as its own value prints as "(this Map)" instead of recursing.
			sb.append (value == map ? "(this Map)" : value);
			}

		return sb.append ('}').toString ();
		}

	public static class ConvertException extends RuntimeException
		{
		@SuppressWarnings("unused")
		private ConvertException (String message)
			{
			super (message);
			}
		}
	}
