package de.evbenia.core.utils;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.IEventListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Further utility functionality regarding dates, beyond {@link QArrays} for translation and {@link TextUtil} for date strings.
 */

public class DateUtil {

	/**
	 * 86,400,000 ms, which still fits in an int.
	 */
	public static final int DAY_IN_MILLIS = 1000 * 60 * 60 * 24;

	public static long getOffset( final long time )
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
	}
	
	/**
	 * Absolutely standardized, universal start of today.
	 * 
	 * @return Universal presentation of today's noon as date/time.
	 */
	public static Date today()
	{
		long now = new Date().getTime();
		// Shifts to local wall-clock time, floors to the start of the local day, adds 12 hours,
		// then converts back using the offset at noon. Example: offset 7,200,000 ms at 23:30 UTC
		// gives local 01:30 the next day, so the result is 10:00 UTC that day. floor also works
		// before 1970.
		long noonUST = (long) (Math.floor( 1d * (now + getOffset(now)) / DAY_IN_MILLIS ) * DAY_IN_MILLIS) + DAY_IN_MILLIS / 2;
		return new Date( noonUST - getOffset(noonUST) );
	}
	
	/**
	 * This returns whether the actual date pattern is the default format for this language by (ex post) parsing convetion or by standard.
	 */
	public static boolean isDefaultFormat( final String pattern )
	{
		return pattern == null || pattern.trim().isEmpty() || getDefaultPatternString().equals(pattern);
	}
	
	/**
	 * 
	 * @return The local date pattern taking convention by parsing into account. US patterns are The letters
	 * 'y' (year), 'M' (month), 'd' (day). What follows y and d is of no real interest since there is always just one choice of
	 * matching suffix in the Java manner of parsing dates.
	 */
	public static String getDefaultPatternString()
	{
		return adaptPatternForEditor(getDefaultPattern());
	}
	
	/**
	 * 
	 * @return The local date pattern taking convention by parsing into account. US patterns are The letters
	 * 'y' (year), 'M' (month), 'd' (day). What follows y and d is of no real interest since there is always just one choice of
	 * matching suffix in the Java manner of parsing dates.
	 */
	public static String getDefaultPattern()
	{
		String pattern = I18NKeys.parsePattern.getText();
		String lang = I18NMessages.getLanguage();

		// Same rule as for today: an untranslated key means built-in defaults by language.
		if ( pattern.equals(I18NKeys.parsePattern.getKey()) )
		{
			if ( "en".equals(lang) )
			{
				pattern = "d/M/y";
			}
			else if ( "us".equals(lang) )
			{
				pattern = "M/d/y";
			}
			else
			{	
				pattern = "d.M.y"; //currently for "de" and "fr"
			}
		}
		else
			pattern = validatePattern(pattern);

		if ( "de".equals(lang) || "en".equals(lang) || "us".equals(lang) || "fr".equals(lang) )
			return pattern; //half default, half customized
		
		//Otherwise default!!!
		pattern = ((SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())).toPattern();
		//collapse repeated letters, e.g. dd.MM.yy into d.M.y
		StringBuilder out = new StringBuilder();
		char last = 0;
		char[] chars = pattern.toCharArray();
		for ( final char c : chars )
			if ( c != last )
			{
				last = c;
				out.append(c);
			}
		return out.toString();
	}
	
	/**
	 * Format pattern for SimpleDateFormat; beware: it is case-sensitive to date (h/H, y/Y, d/D)!!!
	 */
	public static String validatePattern( final String pattern )
	{
		String valid = "EYMDhms";
		boolean quoteAdded = false;
		boolean extraQuoted = false;
		List<StringBuilder> sbs = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		sbs.add(sb);
		for ( final char c : pattern.toCharArray() )
		{
			if ( c == '\'' )
			{
				extraQuoted = !extraQuoted;
				if ( extraQuoted != quoteAdded )
				{
					quoteAdded = extraQuoted;
					if ( !extraQuoted )
						sb.append("'");
					sbs.add(sb = new StringBuilder());
					if ( extraQuoted )
						sb.append("'");
				}
			}
			else
			{
				// Letters outside valid become quoted literal text.
				if ( !extraQuoted && Character.isLetter(c) ) //not case-sensitive!!
				{
					if ( valid.indexOf(c) >= 0 )
					{
						if ( quoteAdded )
						{
							sb.append("'");
							sbs.add(sb = new StringBuilder());
							quoteAdded = !quoteAdded;
						}
					}
					else
					{
						if ( !quoteAdded )
						{
							sbs.add(sb = new StringBuilder());
							sb.append("'");
							quoteAdded = !quoteAdded;
						}
					}
				}
				
				sb.append(c);
			}
		}
		
		// sbs alternates unquoted and quoted segments, starting unquoted. Only unquoted ones are
		// normalised, and a quoted segment lacking its closing quote gets one.
		boolean odd = true;
		StringBuilder result = new StringBuilder();
		for ( StringBuilder part : sbs )
		{
			if ( odd )
				result.append(part.toString()
						.replaceAll("D", "d")
						.replaceAll("Y", "y")
						.replaceAll("h", "H") //not 12-hour!
						);
			else
			{
				result.append(part.toString());
				//Some languages put next, generated pattern start without quotes, e.g. French:
				//h'h'mm'min'ss's'
				if ( !part.toString().endsWith("'") )
					result.append("'");
			}
			odd = !odd;
		}
		return result.toString();
	}

	public static String adaptPatternForEditor( final String pattern )
	{
		List<StringBuilder> sbs = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		sbs.add(sb);
		boolean odd = true;
		if ( pattern.contains("'") )
		{
			for ( final char c : pattern.toCharArray() )
			{
				if ( c == '\'' )
				{
					odd = !odd;
					if ( odd )
						sb.append(c);
					sbs.add(sb = new StringBuilder());
					if ( !odd )
						sb.append(c);
				}
				else
					sb.append(c);
			}
		}
		else
			sb.append(pattern);
		
		odd = true;
		StringBuilder result = new StringBuilder();
		for ( StringBuilder part : sbs )
		{
			// Mapping for the editor, applied only outside quotes; isDefaultFormat compares
			// against this form.
			if ( odd )
				result.append(part.toString()
						.replaceAll("d", "D")
						.replaceAll("y", "Y")
						.replaceAll("H", "h")
						);
			else
				result.append(part.toString());
			odd = !odd;
		}
		return result.toString();
	}

	private static volatile SimpleDateFormat deflt; 
	/**
	 * If text not parseable, check whether text is equal to "today" or "today" translation. If it is return noon of today.
	 * Same if text can be parsed with year but not without. Contemporary year is then just added.
	 * @return The thread-safe parsed date, faster than local.
	 * @throws ParseException
	 */
	public static Date parse( SimpleDateFormat format, String text ) throws ParseException
	{
		if ( format == null )
			format = getDefaultFormat();
		
		// SimpleDateFormat is not thread-safe, so the shared instance is locked for both parse
		// attempts.
		synchronized(format) {
			try
			{
				return format.parse(text);
			}
			catch ( ParseException e )
			{
				// getText returns the key itself when no translation exists; the built-in texts
				// below cover that case.
				String today = I18NKeys.today.getText();
				String sep = I18NKeys.separator.getText();
				String lang = I18NMessages.getLanguage();
				
				//fall back to built-in texts when no translation is available
				if ( today.equals(I18NKeys.today.getKey()) )
				{
					if ( "de".equals(lang) )
					{
						today = "heute";
						sep = ".";
					}
					else
					{
						today = "today";
						// the built-in pattern of "fr" is d.M.y, see getDefaultPattern()
						sep = "fr".equals(lang) ? "." : "/";
					}
				}
				
				if ( today.equals(text.trim()) )
					return today();
				
				// Adds the separator and the current year, e.g. "3.5" with "." becomes "3.5."
				// followed by the year, and parses again. A second failure propagates.
				text += ( !text.endsWith(sep) ? sep : "") + Calendar.getInstance().get(Calendar.YEAR);
				return format.parse(text);
			}
		}
	}
	
	private static IEventListener languageListener = (e) -> {
		// Rebuilds the shared format after a language change; the listener is registered when
		// deflt is first created.
		deflt = new SimpleDateFormat(getDefaultPattern());
	};
	
	/**
	 * From default language locale.
	 */
	public static synchronized SimpleDateFormat getDefaultFormat()
	{
		if ( deflt == null )
		{
			deflt = new SimpleDateFormat(getDefaultPattern());
			I18NMessages.languageListeners.addListener(languageListener);
		}
		return deflt;
	}
	
	/**
	 * Format the given date according to the current default format (language locale).
	 */
	public static String format( final Date date )
	{
		// A new instance per call, so no locking is needed.
		SimpleDateFormat format = new SimpleDateFormat(getDefaultPattern());
		return format.format(date);
	}
	
}
