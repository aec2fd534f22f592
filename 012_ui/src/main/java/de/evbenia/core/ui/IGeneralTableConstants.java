/*
 * Holds shared constants for drawing tables: RGB colours, a height, margins and a resize width for
 * the HL_ group, margins for fixed columns, and the colour of the insert line.
 */
package de.evbenia.core.ui;

import de.evbenia.core.constants.RGB;

public interface IGeneralTableConstants {

	// highlight
	public final static RGB HL_TEXT_COLOR = new RGB(85,85,85);
	public final static RGB HL_TEXT_LIGHT_COLOR = new RGB(229,229,229);
	public final static int HL_HEIGHT = 23;
	public final static int HL_TEXT_MARGIN = 5;
	public final static RGB HL_BORDER_COLOR = new RGB(243,243,243);
	public final static int HL_RESIZE_SENSITIVE_WIDTH = 7;

	public final static int FIXCOLUMN_RIGHT_MARGIN = 5;
	public final static int FIXCOLUMN_TOP_MARGIN = 2;
	
	public final static RGB INSERT_LINE_COLOR = new RGB(0,0,0);
	
}
