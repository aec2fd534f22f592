/*
 * Describes one grid cell: alignment bits, row and column span, margins, the widget it holds and
 * an optional background color. Private helpers turn margins, alignment and span into
 * comma-separated strings and back, and write an empty string where a value is at its default.
 */
package de.evbenia.forms.entities;

import de.evbenia.core.graphics.Insets;

/**
 * Descriptor class for grid cells.
 */
public class GridCellDescription {

	/** Constant for default cell margin. */
	public static final int DEFAULT_CELL_MARGIN = 4;

	// alignment bits: horizontal left=1, center=2, right=4; vertical top=8, middle=16, bottom=32; fill=64
	private static final int DEFAULT_ALIGNMENT = 18;

	private static final String ALIGN_LEFT = "left";
	private static final String ALIGN_CENTER = "center";
	private static final String ALIGN_RIGHT = "right";
	private static final String ALIGN_TOP = "top";
	private static final String ALIGN_MIDDLE = "middle";
	private static final String ALIGN_BOTTOM = "bottom";
	private static final String ALIGN_FILL = "fill";
	private static final String SEP = ",";


	public int hAlign = 2;
	public int vAlign = 16;

	public int hSpan = 1;
	public int vSpan = 1;

	public final Insets margins = new Insets( DEFAULT_CELL_MARGIN );

	public int widgetID;

	/** Optional background color of the cell. */
	public String bgColor;




	/**
	 * Equal margins give one number, or an empty string when that number is the default 4;
	 * otherwise all four are written in top, left, bottom, right order, e.g. "2,4,2,4".
	 */
	private String getMarginString() {
		if (this.margins.top == this.margins.left && this.margins.top == this.margins.bottom && this.margins.top == this.margins.right) {
			return this.margins.top != DEFAULT_CELL_MARGIN ? ""+this.margins.top : "";
		}
		return this.margins.top + SEP + this.margins.left + SEP + this.margins.bottom + SEP + this.margins.right;
	}

	private void setMarginString(String string) {
		// Without a comma the text is one margin for all sides; blank or unparsable text falls
		// back to 4.
		if (!string.contains(SEP)) {
			int deflt = DEFAULT_CELL_MARGIN;
			if (!string.trim().isEmpty()) {
				try { deflt = Integer.parseInt(string); } catch (NumberFormatException e) { /*ignore, use default*/ }
			}
			this.margins.set(deflt,deflt,deflt,deflt);
		}
		else {
			// Each missing or unparsable part leaves that side's current value, so "2,3" sets top
			// to 2 and left to 3 and keeps bottom and right.
			String[] parts = string.split(SEP);
			try { this.margins.top = Integer.parseInt(parts[0]); } catch (Exception e) { /*ignore and use default*/ }
			try { this.margins.left = Integer.parseInt(parts[1]); } catch (Exception e) { /*ignore and use default*/ }
			try { this.margins.bottom = Integer.parseInt(parts[2]); } catch (Exception e) { /*ignore and use default*/ }
			try { this.margins.right = Integer.parseInt(parts[3]); } catch (Exception e) { /*ignore and use default*/ }
		}
	}

	private String getAlignmentString() {
		// The centered and middle defaults are written as an empty string.
		if ( (this.hAlign | this.vAlign) == DEFAULT_ALIGNMENT) return "";

		// Any value other than 64, 1 or 4 is written as center, and likewise as middle for
		// vertical, so hAlign 1 with vAlign 8 gives "left,top".
		String hori = this.hAlign == 64 ? ALIGN_FILL : this.hAlign == 1 ? ALIGN_LEFT : this.hAlign == 4 ? ALIGN_RIGHT : ALIGN_CENTER;
		String vert = this.vAlign == 64 ? ALIGN_FILL : this.vAlign == 8 ? ALIGN_TOP : this.vAlign == 32 ? ALIGN_BOTTOM : ALIGN_MIDDLE;

		return hori + SEP + vert;
	}

	private void setAlignmentString(String string) {
		if (string.trim().isEmpty()) {
			this.hAlign = 2;
			this.vAlign = 16;
		}
		else {
			// Horizontal fill is recognized only as "fill," and vertical fill only as ",fill", so
			// "left,fill" gives hAlign 1 and vAlign 64.
			this.hAlign = string.contains(ALIGN_FILL + SEP) ? 64 : string.contains(ALIGN_LEFT) ? 1 : string.contains(ALIGN_RIGHT) ? 4 : 2;
			this.vAlign = string.contains(SEP+ALIGN_FILL) ? 64 : string.contains(ALIGN_TOP) ? 8 : string.contains(ALIGN_BOTTOM) ? 32 : 16;
		}
	}


	private String getSpanString() {
		if (this.hSpan == 1 && this.vSpan == 1) {
			return "";
		}

		return this.hSpan + SEP + this.vSpan;
	}

	private void setSpanString(String string) {
		if (string.trim().isEmpty()) {
			this.hSpan = 1;
			this.vSpan = 1;
		}
		else {
			String[] parts = string.split(SEP);
			// A failed part, such as the missing second part of "3", keeps the current span.
			try { this.hSpan = Integer.parseInt(parts[0]); } catch (Exception e) { /*ignore*/ }
			try { this.vSpan = Integer.parseInt(parts[1]); } catch (Exception e) { /*ignore*/ }
		}
	}


}
