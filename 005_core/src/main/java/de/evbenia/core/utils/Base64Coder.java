package de.evbenia.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding and decoding of strings (RFC 4648, standard alphabet with padding, no line
 * breaks). Strings are converted to bytes as UTF-8.
 */
public class Base64Coder {

	private Base64Coder() {
	}

	/**
	 * Encodes a string into Base64 format.
	 *
	 * @param s
	 *            the string to encode
	 * @return the Base64 text
	 */
	public static String encodeString(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decodes a string from Base64 format.
	 *
	 * @param s
	 *            the Base64 text
	 * @return the decoded string
	 * @throws IllegalArgumentException
	 *             if the text is not valid Base64
	 */
	public static String decodeString(String s) {
		return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
