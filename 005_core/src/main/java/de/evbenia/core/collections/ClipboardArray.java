package de.evbenia.core.collections;

import de.evbenia.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Eine Klasse um die eingegebenen Daten einfach ansprechen zu können
 *
 */
public class ClipboardArray {
	
	/**
	 * The separator used by fill and toString. The four-argument fill sets it, and it stays for
	 * all later calls until changed.
	 */
	private char TAB = '\t';
	private List<List<String>> lines = new ArrayList<List<String>>();
	/**
	 * Number of cells in the widest row of the last fill; 0 when the text was empty.
	 */
	public int cbWidth;
	
	/**
	 * Fills the clipboard array with content from a String using the String itself, 
	 * the expected number of columns and rows as well as a separator.<br>
	 * <b>Note that</b> quotes will be cut (and doubled quotes replaced with
	 * single ones) if a field starts <u>and</u> ends with quotes.<br>
	 * Furthermore, quoted fields may contain line breaks.<br>
	 * Quoted fields should be followed directly by a separator or a new line
	 * - <b>else content after the closing quote may be discarded!</b>
	 * @param text the text to split into cells
	 * @param width	the expected/required width
	 * @param height the expected/required height
	 * @param sep the separator between cells
	 */
	public void fill(String text, int width, int height, char sep) {
		TAB = sep;
		this.fill(text, width, height);
	}
	
	/**
	 * Splits text into rows at '\n' and into cells at the separator. A width or height of 0 or
	 * less means no limit. Text must not be null. Each call discards the previous content.
	 */
	public void fill(String text, int width, int height) {
		lines.clear();
		cbWidth = 0;
		if ("".equals(text)) {
			return;
		}
		// Pairs are replaced before single '\r', otherwise each CRLF would become two breaks and
		// add an empty row.
		text = text.replaceAll("\r\n", "\n");
		text = text.replaceAll("\r", "\n");
		
		int indexQuote = 0;
		int indexQuoteClose = 0;
		int indexLb = 0;
		int indexLbOld = 0;	// start of the current line
		int indexSep = 0;
		int indexSepOld = 0;	// start of the current cell
		int index = 0;
		String input = "";
		boolean inQuote;
		while (true) {
			// When the line already starts on a '\n', the line is empty.
			// Searching from indexLbOld+1 would skip that break and merge two lines.
			if (text.indexOf('\n',indexLbOld) == indexLbOld) {
				indexLb = indexLbOld;
			} else {
				indexLb = text.indexOf('\n',indexLbOld+1);
			}
			if (indexLb < 0) {
				indexLb = text.length();
			}
			List<String> cells = new ArrayList<String>();
			indexSepOld = indexLbOld;
			do {
				// Only a quote as the first character of a cell starts a quoted field; quotes
				// elsewhere stay in the content.
				if (!text.isEmpty() && text.charAt(indexSepOld) == '\"') {	// quoted text...
					inQuote = true;
					indexQuote = indexSepOld + 1;
					index = indexQuote;
					while (inQuote) {
						indexQuoteClose = text.indexOf('\"',index);
						if (indexQuoteClose == index && (text.length() == index+1 || text.charAt(index+1) != '\"')) {
							// immediate, empty end quote...
							index = indexQuoteClose + 1;
							inQuote = false;
						} else if (indexQuoteClose < 0) {
							inQuote = false;
							index = indexQuoteClose = text.length();
						} else if (indexQuoteClose == text.length()-1) {
							inQuote = false;
							index = indexQuoteClose + 1;
						} else if (text.charAt(indexQuoteClose+1) == TAB) {
							inQuote = false;
							index = indexSep = indexQuoteClose + 1;
						} else if (indexQuoteClose < text.length()-1 && "\n".equals(text.substring(indexQuoteClose+1,indexQuoteClose+2))) {
							inQuote = false;
							indexSep = indexQuoteClose+1;
							indexLb = indexQuoteClose+1;
							index = indexQuoteClose+1;
						} else {
							if (text.charAt(indexQuoteClose+1) == '\"') {
								// a doubled quote inside quoted text is reduced to a single one
								text = text.substring(0,indexQuoteClose+1) + text.substring(indexQuoteClose+2);
							}
							index = indexQuoteClose + 1;
						}
					}
					// Line breaks inside a quoted cell are returned as CRLF.
					input = text.substring(indexQuote,indexQuoteClose);
					input = input.replaceAll("\n", StringUtil.CRLF);
					
					// The quoted field may have spanned breaks, so the line end is searched again
					// from behind it.
					indexLb = text.indexOf('\n',index);
					if (indexLb < 0) {
						indexLb = text.length();
					}
					
					indexSep = text.indexOf(TAB,indexQuoteClose);
					// A separator after the line break belongs to a later line, so the cell ends
					// at the break.
					if (indexSep < 0 || indexSep > indexLb)
						indexSep = indexLb;
					index = indexSep + 1;
				} else {	// unquoted text ... although there may be quotes inside this text!
					indexSep = text.indexOf(TAB,indexSepOld);
					if (indexSep < 0 || indexSep > indexLb)
						indexSep = indexLb;
					input = text.substring(indexSepOld,indexSep);
					index = indexSep + 1;
				}
				
				cells.add(input);
				// Once width cells are read, the row ends and the rest of that line is dropped;
				// width 2 turns "a\tb\tc" into ["a", "b"].
				if (indexSep == indexLb || (width > 0 && width == cells.size())) { // line completed
					break;
				}
				indexSepOld = indexSep + 1;
			} while (indexSepOld < text.length());
			lines.add(cells);
			cbWidth = Math.max(cells.size(), cbWidth);
			
			// A single trailing '\n' adds no empty row: "a\tb\n" gives one row.
			if (indexSepOld >= text.length() || indexLb == text.length() || indexLb == text.length()-1 || (height > 0 && height == lines.size())) {
				break;
			}
			indexLbOld = indexLb + 1;
			
		}
		
	}
	
	/**
	 * Gibt an ob sich in der Zwischenablage nur ein String befindet
	 * @return
	 */
	public boolean isSingleText() {
		if (lines.isEmpty() || (lines.size()==1 && lines.get(0).size()==1)) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getFirstText() {
		if (lines.isEmpty() || lines.get(0).isEmpty()) {
			return "";
		} else {
			return lines.get(0).get(0);
		}
	}
	
	/**
	 * Gibt die Liste der Zeileneintraege zurueck
	 * @return
	 */
	public List<List<String>> getLines() {
		// The live list; the next fill clears it.
		return lines;
	}
	
	public boolean isEmpty() {
		return (lines.isEmpty());
	}
	
	@Override
	public String toString() {
		// Every cell, the last included, is followed by the separator, and rows are joined by
		// CRLF. Cells are written without quotes.
		StringBuilder sb = new StringBuilder();
		for (List<String> line : lines) {
			if (!(sb.length()==0)) {
				sb.append(StringUtil.CRLF);
			}
			for (String entry : line) {
				sb.append(entry).append(TAB);
			}
		}
		return sb.toString();
	}

}
