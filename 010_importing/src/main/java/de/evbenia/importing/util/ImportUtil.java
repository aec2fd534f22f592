package de.evbenia.importing.util;

public class ImportUtil
{

	/**
	 * computes a "basis 26" encoding alphabetically (A..) for a given column
	 * index number (0,1,..), basically to help to find the anomalies in the
	 * index to column mapping
	 *
	 * @param aIndex  valid if index is >= 0
	 * @return  something like 0=A,1=B,...,26=AA,...
	 */
	public static String encodeIndex( final int aIndex )
	{
		StringBuilder sb = new StringBuilder();
		int subIndex = aIndex;
		// 0 gives A, 25 gives Z, 26 gives AA, 27 gives AB; a negative index gives an empty string.
		while ( subIndex >= 0 ) {
			int codeIndex = subIndex % 26;
			int testCode = 65 + codeIndex;
			sb.insert( 0, (char)testCode );

			subIndex = (subIndex / 26) - 1;  // e.g. 26 -> A, then 26 / 26 - 1 = 0 -> A, giving AA
		}
		return sb.toString();
	}

	/**
	 * figures out a usual column reference - either a a number index or an
	 * alphabetic "base 26" info converted to an index
	 *
	 * @param aColId  column id
	 * @return  index (0 based), else -1 for invalid columnID
	 */
	public static int decodeIndex( final String aColId )
	{
		int index = -1;
		try {
			// Numeric ids are taken as already 0-based, e.g. "3" gives 3.
			index = Integer.parseInt( aColId.trim() );
		}
		catch ( final NumberFormatException nfe ) {
			String columnID = aColId.trim().toUpperCase();
			int num = 0;
			for ( int c=0; c<columnID.length(); c++ ) {
				char test = columnID.charAt( c );
				// Letters count A=1 to Z=26, e.g. "AB" gives 1*26+2=28, so index 27.
				num = (num * 26) + (test - 64 );
			}

			index = num - 1;  // 0 based, A=1
		}
		// Negative results such as "-5" are all reported as -1.
		return index < 0 ? -1 : index;
	}
}
