/*
 * Holds the layout settings of one grid cell (alignment codes, spans, margins, widget id,
 * background color) and converts alignment, span and margins to and from short comma-separated
 * strings. Each getter returns an empty string when its value equals the default, and each setter
 * resets to the default on a blank string.
 */
package de.evbenia.views.forms.old.entities;

import de.evbenia.core.graphics.Insets;

/**
 * Desription for a grid cell.
 */
public class GridCellDescription {

	/**
	 * Default margin of a grid cell.
	 */
	public static final int DEFAULT_CELL_MARGIN = 4;
	// Combined default of horizontal (center) and vertical (middle) alignment.
	private static final int DEFAULT_ALIGNMENT = 18;
	/**
	 * Alignment words used in the "horizontal,vertical" alignment string, e.g. "left,top".
	 */
	private static final String ALIGN_LEFT = "left";
	private static final String ALIGN_CENTER = "center";
	private static final String ALIGN_RIGHT = "right";
	private static final String ALIGN_TOP = "top";
	private static final String ALIGN_MIDDLE = "middle";
	private static final String ALIGN_BOTTOM = "bottom";
	private static final String ALIGN_FILL = "fill";
	private static final String SEP = ",";
	
	/**
	 * Horizontal alignment of the cell.
	 */
	public int hAlign = 2;
	
	/**
	 * Vertical alignment of the cell.
	 */
	public int vAlign = 16;
	
	/**
	 * Horizontal span
	 */
	public int hSpan = 1;
	
	/**
	 * Vertical span.
	 */
	public int vSpan = 1;
	
	/**
	 * Margins of the cell in pixel.
	 */
	public final Insets margins = new Insets(DEFAULT_CELL_MARGIN);
	
	/**
	 * Widget id.
	 */
	public int widgetID;

	/**
	 * Optional background color.
	 */
	public String bgColor;
	
	/**
	 * Four equal margins give one number, or "" if that number is the default 4; otherwise the
	 * order is top,left,bottom,right, e.g. "1,2,3,4".
	 */
	public String getMarginString() {
		String result = "";

		if (margins.top == margins.left && margins.top == margins.bottom && margins.top == margins.right) {
			if (margins.top != DEFAULT_CELL_MARGIN)  result = margins.top + "";
		} else {
			result = margins.top + SEP + margins.left + SEP + margins.bottom + SEP + margins.right;
		}
		
		return result;
	}

	/**
	 * Without a comma, all four sides get the parsed number, or 4 if the string is blank or not a
	 * number. With commas, parts are read as top,left,bottom,right, and any side whose part is
	 * missing or unparsable keeps its old value.
	 */
	public void setMarginString(String value) {
		if (!value.contains(SEP)) {
			int deflt = DEFAULT_CELL_MARGIN;
			if (!value.trim().isEmpty()) {
				try {
					deflt = Integer.parseInt(value);
				} catch (NumberFormatException e) {}
			}
			margins.set(deflt, deflt, deflt, deflt);
		} else {
			String[] parts = value.split(SEP);
			try {
				margins.top = Integer.parseInt(parts[0]);
			} catch (Exception e) {}
			try {
				margins.left = Integer.parseInt(parts[1]);
			} catch (Exception e) {}
			try {
				margins.bottom = Integer.parseInt(parts[2]);
			} catch (Exception e) {}
			try {
				margins.right = Integer.parseInt(parts[3]);
			} catch (Exception e) {}
		}
	}

	/**
	 * The defaults 2 and 16 OR to 18, so a centered, middle-aligned cell yields ""; otherwise e.g.
	 * hAlign 1 and vAlign 64 give "left,fill".
	 */
	public String getAlignmentString() {
		String result = "";

		if ((hAlign | vAlign) != DEFAULT_ALIGNMENT) {
			String hori = hAlign == 64 ? ALIGN_FILL : (hAlign == 1 ? ALIGN_LEFT : (hAlign == 4 ? ALIGN_RIGHT : ALIGN_CENTER));
			String vert = vAlign == 64 ? ALIGN_FILL : (vAlign == 8 ? ALIGN_TOP : (vAlign == 32 ? ALIGN_BOTTOM : ALIGN_MIDDLE));
			result = hori + SEP + vert;
		}
		
		return result;
	}
	
	public void setAlignmentString(String value) {
		if (value.trim().isEmpty()) {
			hAlign = 2;
			vAlign = 16;
		} else {
			// "fill," counts only before the comma and ",fill" only after it, so "left,fill" sets
			// hAlign 1 and vAlign 64. Unknown words fall back to 2 and 16.
			hAlign = (value.contains(ALIGN_FILL + SEP) ? 64 : (value.contains(ALIGN_LEFT) ? 1 : (value.contains(ALIGN_RIGHT) ? 4 : 2)));
			vAlign = (value.contains(SEP + ALIGN_FILL) ? 64 : (value.contains(ALIGN_TOP) ? 8 : (value.contains(ALIGN_BOTTOM) ? 32 : 16)));
		}
	}

	/**
	 * Returns "hSpan,vSpan", e.g. "2,1", or "" for the default 1 by 1.
	 */
	public String getSpanString() {
		String result = "";
		if (hSpan != 1 || vSpan != 1) {
			result = hSpan + SEP + vSpan;
		}
		
		return result;
	}

	public void setSpanString(String value) {
		if (value.trim().isEmpty()) {
			hSpan = 1;
			vSpan = 1;
		} else {
			// A part that is missing or unparsable leaves that span unchanged, so "3" sets only
			// hSpan.
			String[] parts = value.split(SEP);
			try {
				hSpan = Integer.parseInt(parts[0]);
			} catch (Exception e) {}
			try {
				vSpan = Integer.parseInt(parts[1]);
			} catch (Exception e) {}
		}
		
	}
		
}
