package de.evbenia.persistence.entities.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RemoteResource{
	private static final SimpleDateFormat RFC1123_FORMAT = new SimpleDateFormat
			("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	public String href = "";
	/**
	 * -1 until a length is set.
	 */
	public long length = -1;
	public Date lastModified;
	public String creationDate = "";

	public String getLastModifiedFormatted() {
		// lastModified must be set before this is called.
		return RFC1123_FORMAT.format(lastModified);
	}
	public void setLastModifiedFormatted(String date) {
		try {
			// a numeric time zone without a sign is not interpreted by parse(), so a '+' is inserted
			String timezone = date.substring(date.length()-4);
			try {
				Integer.parseInt(timezone);
				// timezone is digits
				char c = date.charAt(date.length()-5);
				if (c != '+' && c != '-') {
					// For example "…10:00:00 0100" becomes "…10:00:00 +0100".
					date = date.substring(0, date.length() - 5) + " +" + timezone;
				}
			} catch (NumberFormatException e) {
				// timezone is not digits and is parsed as it is
			}
			lastModified = RFC1123_FORMAT.parse(date);
		} catch (ParseException e) {
			// On a parse failure lastModified keeps its previous value.
			e.printStackTrace();
		}
	}
}
