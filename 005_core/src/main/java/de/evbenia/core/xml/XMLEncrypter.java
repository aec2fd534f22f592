package de.evbenia.core.xml;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for escaping and unescaping text for XML storage.
 */
public class XMLEncrypter
{
	/**Pattern to find escaped characters*/
	private static final Pattern escapePattern = Pattern.compile("&(.+?);");

	/**
	 * Escape a text.
	 * 
	 * @param text the text to escape
	 * @return the escaped text
	 */
	public static String escape(String text)
	{
		StringBuilder sb = new StringBuilder();
		char c;
		for (int i = 0; i < text.length(); i++)
		{
			c = text.charAt(i);
			sb.append(escapeChar(c));
		}
		
		return sb.toString();
	}
	
	/**
	 * Escape a character.
	 *  
	 * @param c the character to escape
	 * @return the escaped character
	 */
	public static String escapeChar(char c)
	{
		StringBuilder sb = new StringBuilder();
		String replacement = getReplacement(c);
		if (replacement != null)
		{
			sb.append('&');
			sb.append(replacement);
			sb.append(';');
		}
		else
			sb.append(c);
		
		return sb.toString();
	}
	
	/**
	 * Unescape a string to the original string before.
	 * 
	 * @param text the string to convert
	 * @return the unescaped (original) string
	 */
	public static String unEscape(String text)
	{
		if(text == null) return "";
		try
		{
			// URL decoding runs before entity decoding, so characters restored from entities are
			// not decoded a second time. Malformed percent sequences leave the text as it was.
			text = URLDecoder.decode(text, "UTF-8");
		}
		catch(Exception e) {}
		StringBuilder sb = new StringBuilder();
		Matcher m = escapePattern.matcher(text);
		int pos = 0;
		while (m.find())
		{
			sb.append(text.substring(pos, m.start()));
			String code = m.group(1);
			pos = m.end();
			sb.append(decode(code));

		}
		if(pos <= text.length())
			sb.append(text.substring(pos));
		return sb.toString();
	}
	
	/**
	 * Map from char code to predefined entities. Returns null if there is
	 * no entity definition for the char code.
	 * 
	 * @param c the character to map
	 * @return the mapped string or null
	 */
	private static String getReplacement(char c)
	{
		switch (c)
		{
		case '"':
			return "quot";
		case '\'':
			return "apos";
		case '<':
			return "lt";
		case '>':
			return "gt"; 
		case '&':
			return "amp";
		// '+' and '%' are escaped because unEscape URL-decodes first: a raw '+' would become a
		// space, and '%' would start a percent sequence.
		case '+':
			return "#x2B";
		case '%':
			return "perc";
		case '\r':
			return "#x0D";
		case '\n':
			return "#x0A";
		case '\t':
			return "#x09";
		default:
		{
			// Example: 'é' (0xE9) becomes "&#xe9;", and control characters are written the same
			// way.
			if (c > 0x7F || c < 0x20)
				return "#x" + Integer.toHexString(c);
			return null;
		}
		}
	}

	/**
	 * Decode character code back to char.
	 * 
	 * @param code the character code, as a String
	 * @return the character value
	 */
	private static char decode(String code)
	{
		if ("lt".equals(code)) return '<';
		if ("gt".equals(code)) return '>';
		if ("quot".equals(code)) return '"';
		if ("apos".equals(code)) return '\'';
		if ("amp".equals(code)) return '&';
		// Both "plus" and the "#x2B" written by escape decode to '+'.
		if ("plus".equals(code)) return '+';
		if ("perc".equals(code)) return '%';
		// Malformed numeric codes throw NumberFormatException out of unEscape; unknown names
		// become '\0'.
		if (code.startsWith("#x"))
			return (char) Integer.decode("0x" + code.substring(2)).intValue();
		if (code.startsWith("#"))
		{
			String substring = code.substring(1);
			return (char) Integer.parseInt(substring);
		}
		return '\0';
	}
}
