/*
 * Builds and reads JSON text held as nested maps. The keyValue, value and opener/closer helpers
 * append indented lines to a caller's StringBuilder, leaving braces and commas to the caller. add,
 * addMap and addList build a nested Map that stringify renders recursively. parse turns object
 * text back into nested HashMaps by scanning colons, commas and braces, and get reads from them by
 * a dotted path.
 */
package de.evbenia.core.utils;

import de.evbenia.core.actions.IActionHandler;
import de.evbenia.core.logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.stream.Collectors;

public class JSONUtil {
	/**
	 * Appends one line "key": "value", indented by indent spaces; open prefixes an object brace
	 * and comma adds a separator. Only the value is escaped, not the key.
	 */
	public static void keyValue(StringBuilder sb, String key, String value, int indent, boolean open, boolean comma) {
		indent( sb, indent );
		sb.append( (open ? "{" : "") + "\"" + key + "\": \"" + escape( value ) + "\"" + (comma ? "," : "") + "\n" );
	}

	public static void keyValue(StringBuilder sb, String key, String value, int indent, boolean comma) {
		keyValue( sb, key, value, indent, false, comma );
	}

	public static void value(StringBuilder sb, String value, int indent, boolean comma) {
		indent( sb, indent );
		sb.append( "\"" + escape( value ) + "\"" + (comma ? "," : "") + "\n" );
	}

	public static void treeOpener(StringBuilder sb, String name, int indent, boolean open) {
		indent( sb, indent );
		sb.append( (open ? "{" : "") + "\"" + name + "\": {\n" );
	}

	public static void listOpener(StringBuilder sb, String name, int indent, boolean open) {
		indent( sb, indent );
		sb.append( (open ? "{" : "") + "\"" + name + "\": [\n" );
	}

	public static void listCloser(StringBuilder sb, int indent, boolean comma) {
		indent( sb, indent );
		sb.append( "]" + (comma ? "," : "") + "\n" );
	}

	public static void treeCloser(StringBuilder sb, int indent, boolean comma) {
		indent( sb, indent );
		sb.append( "}" + (comma ? "," : "") + "\n" );
	}

	private static void indent(StringBuilder sb, int indent) {
		for (int i=0; i<indent; i++)
			sb.append( " " );
	}

	// escapes backslashes, double quotes and line breaks/tabs as JSON readers expect them
	private static String escape(String text) {
		// The backslash goes first, so the backslashes added for the others are not doubled: a"b
		// becomes a\"b and a\b becomes a\\b.
		return text.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ).replace( "\n", "\\n" ).replace( "\r", "\\r" ).replace( "\t", "\\t" );
	}

	/**
	 * Finds the next colon after keyStart and, from it, the next comma and closing brace, while
	 * start holds the next opening brace; a missing mark becomes Integer.MAX_VALUE. A brace before
	 * the colon is skipped past. Otherwise the text before the colon is the key and the nearest
	 * mark decides: a comma gives a scalar, a brace a pushed child map, a closing brace a last
	 * scalar. Text without '{' yields null.
	 */
	public static Map<String, Object> parse(String text) {
		if ( ! text.contains( "{" ) )
			return null;
		int keyStart = 0;
		Stack<Map<String, Object>> maps = new Stack<>();
		Map<String, Object> map = new HashMap<>();
		maps.push( map );
		int start = 0;
		int colon = -1;
		int comma = 0;
		int end = 0;
		String key = "";
		Object value = "";

		// for each colon, do...
		do {
			colon = text.indexOf( ":", keyStart );
			if ( colon < 0 ) colon = Integer.MAX_VALUE;

			comma = text.indexOf( ",", colon );
			if ( comma < 0 ) comma = Integer.MAX_VALUE;

			end = text.indexOf( "}", colon );
			if ( end < 0 ) end = Integer.MAX_VALUE;

			if ( end >= start && colon >= start ) {
				// continue, but not with this section; find a new colon within another subsection
				keyStart = start+1;
				start = text.indexOf( "{", start+1 );
				if ( start < 0 ) start = Integer.MAX_VALUE;
			} else {

				key = text.substring( keyStart, colon ).trim().replaceAll( "^\"|\"$", "" );

				if ( comma < end && comma < start ) {
					// case comma: just add key-value
					value = strip( text.substring(  colon+1, comma ).trim() );
					map.put( key, value );
					keyStart = comma + 1;
				} else if ( start < end ) {
					// case new map
					Map<String, Object> parent = map;
					map = new HashMap<>();
					maps.push( map );
					parent.put( key, map );

					keyStart = start+1;
					start = text.indexOf( "{", start+1 );
					if ( start < 0 ) start = Integer.MAX_VALUE;
				} else {
					// case end: should close this current map, unless its the final end one; until no end, or no comma before
					value = strip( text.substring( colon+1, end ).trim() );
					map.put( key, value );
					// Example {"a":{"b":1},"c":2}: after b=1 the comma at 12 is nearest, so
					// keyStart becomes 13 and the single brace between end 11 and that comma pops
					// the child map, making the root current for c.
					keyStart = Math.min(start, comma) + 1;
					// With no comma or brace left, MAX_VALUE + 1 overflows to a negative number;
					// resetting it ends the loop.
					if ( keyStart < 0 ) keyStart = Integer.MAX_VALUE;
					if ( comma < keyStart ) {
						// close one map per closing brace before the comma
						for (int k = end; k < comma; k++)
							if ( text.charAt( k ) == '}' )
								maps.pop();
						map = maps.peek();
					}
				}
			}
		} while (keyStart < text.length());
		return maps.get( 0 );
	}

	/**
	 * Once a value is not a map, an empty map takes its place, so further keys yield null: "a.b"
	 * on {a:{b:1}} gives 1, "a.b.c" gives null. A null path or map ends in the catch, returning
	 * the last value found.
	 */
	public static Object get(String path, Map<String, Object> map) {
		Object value = null;
		try {
			for (String key: path.split( "\\." )) {
				value = map.get( key );
				if ( value instanceof Map )
					map = (Map<String, Object>) value;
				else
					map = Map.of();
			}
		} catch (Exception e) {
			// nothing, the last value found is returned
		}
		return value;
	}

	/**
	 * Creates a map for each missing intermediate key, replacing any non-map value there. At the
	 * last key, null removes the entry and a blank key is skipped. Returns the root, a new one
	 * when map was null.
	 */
	public static Map<String, Object> add(String path, Map<String, Object> map, Object value) {
		if ( map == null )
			map = new HashMap<>();
		Map<String, Object> outer = map;
		try {
			String[] keys = path.split( "\\." );
			Object old;
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				old = map.get( key );
				if ( old instanceof Map && i < keys.length-1 )
					map = (Map<String, Object>) old;
				else if ( i < keys.length-1 ) {
					Map<String, Object> subMap = new HashMap<>();
					map.put( key, subMap );
					map = subMap;
				} else {
					if ( value == null )
						map.remove( key );
					else
					if ( ! key.isBlank() )
						map.put( key, value );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outer;
	}

	// with separate function with support of "key" (hence no path) to ensure grouping
	public static Map<String, Object> addMap(String key, Map<String, Object> outer) {
		Map<String, Object> result;
		if ( outer == null )
			outer = new HashMap<>();
		Object value = outer.get( key );
		if ( value instanceof Map )
			result = (Map<String, Object>) value;
		else {
			result = new HashMap<>();
			outer.put( key, result );
		}
		return result;
	}


	/**
	 * Entries are pre-quoted, so stringify, which prints non-strings with toString, renders the
	 * list as a JSON array of strings.
	 */
	public static Map<String, Object> addList(String path, Map<String, Object> map, List<String> entries) {
		return add( path, map, entries.stream().map( e -> wrap( e ) ).collect( Collectors.toList() ) );
	}

	public static String createActionWithText(String action, String text) {
		Map<String, Object> root = new HashMap<>();
		Map<String, Object> map = addMap( "admin", root );
		add( "action", map, action );
		map = addMap( "data", root );
		add( "text", map, text );
		return stringify( root );
	}

	public static String stringify(Map<String, Object> map) {
		return stringify( map, 0 );
	}

	/**
	 * Entries go on their own lines, one tab deeper than the closing brace; null or blank keys and
	 * null values are skipped, and i puts commas only between written entries.
	 */
	private static String stringify(Map<String, Object> map, int indent) {
		if ( map == null )
			return "";
		StringBuilder sb = new StringBuilder();
		sb.append( "{\n" );
		int i = 0;
		Object value;
		for (String key: map.keySet()) {
			if ( key != null && ! key.isBlank() ) {
				value = map.get( key );
				// indentation, but not for null ops
				if ( value != null ) {
					if ( i++ > 0 )
						sb.append( ",\n" );
					for (int j = 0; j <= indent; j++)
						sb.append( "\t" );
				}
				// write content
				if ( value instanceof Map )
					sb.append( wrap( key ) ).append( ":" ).append( stringify( (Map<String, Object>) value, indent+1 ) );
				else if ( value == null ) {
					// ignore
				} else
					sb.append( wrap( key ) ).append( ":" ).append( wrap( value ) );
			}
		}
		sb.append( "\n" );
		for (int j = 0; j < indent; j++)
			sb.append( "\t" );
		sb.append( "}" );
		return sb.toString();
	}

	public static IActionHandler.Result asJSON(Map<String, Object> map) {
		IActionHandler.Result result = new IActionHandler.Result();
		result.content = stringify( map );
		Logger.logInternalError( JSONUtil.class, result.content, null );
		result.contentType = "application/json";
		return result;
	}

	/**
	 * Strings are quoted and escaped; numbers and other objects use toString, unquoted.
	 */
	public static String wrap(Object text) {
		return text instanceof String ? "\"" + escape( Objects.toString( text, "" ) ) + "\"" : text.toString();
	}

	/**
	 * Drops at most one quote per end, then tries Integer, Double, else text: "42" gives 42, "3.5"
	 * gives 3.5.
	 */
	private static Object strip( String text ) {
		// cut leading and trailing enclosing "
		if ( text.startsWith( "\"" ) ) text = text.substring( 1 );
		if ( text.endsWith( "\"" ) ) text = text.substring( 0, text.length()-1 );

		// find and return as best fit
		try {
			return Integer.parseInt( text );
		} catch (NumberFormatException e) {
			try {
				return Double.parseDouble( text );
			} catch (NumberFormatException e1) {
				return text;
			}
		}
	}

}
