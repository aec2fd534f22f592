/*
 * println writes to standard output only when the DEBUG constant is true.
 */
package de.evbenia.core.utils;

public class Debug {

	private static final boolean DEBUG = false; 
	
	public static void println( final String txt )
	{
		if ( DEBUG )
			System.out.println(txt);
	}
	
}
