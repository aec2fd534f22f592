package de.evbenia.importing.ui;

import de.evbenia.core.constants.RGB;

/**
 * Defines a set of images used in importer UI module.
 */
public interface IImageNames extends de.evbenia.model.ui.IImageNames {

	/**Image showing a column with an insert sign.*/
	String COLUMN_INSERT_ICON_IMG = "insert_column";

	/**Image showing a column with a copy sign.*/
	String COLUMN_COPY_ICON_IMG = "copy_sm";

	/**Image showing a column with a delete sign.*/
	String COLUMN_DELETE_ICON_IMG = "delete_sm";

	/**Dark green color used in import scheme tableview.*/
	public final static RGB COLUMN_PER_TYPE_BG_COLOR = new RGB(88, 98, 0);

	/**Color of the name of a property or class used in column mapping view.*/
	public final static RGB CONFIGAREA_LABEL_FG = new RGB(255, 255, 255);

	/**Horizontal margin of the configuration area used for import data preview of the import scheme tableview.*/
	public final static int CONFIGAREA_H_MARGIN = 10;

	/**Vertical spacing of the import scheme tableview.*/
	public final static int CONFIGAREA_V_SPACING = 3;


	// ==================================================================================
	// Attributes defining the appearance of the column editor provided by property mapping view

	public final static RGB COLUMN_EDITOR_BG_COLOR = new RGB(179, 185, 155);
	/**
	 * Pure white (255, 255, 255), the same value as CONFIGAREA_LABEL_FG.
	 */
	public final static RGB COLUMN_EDITOR_TEXT_BG_COLOR = new RGB(255, 255, 255);
	/**
	 * Sizes and spacings for the column editor. They are plain integers in the same unit as
	 * CONFIGAREA_H_MARGIN and CONFIGAREA_V_SPACING.
	 */
	public final static int COLUMN_EDITOR_MIN_WIDTH = 300;
	public final static int COLUMN_EDITOR_LEFT_MARGIN = 10;
	public final static int COLUMN_EDITOR_TOP_MARGIN = 10;
	public final static int COLUMN_EDITOR_ICON_SPACING = 15;
	public final static int COLUMN_EDITOR_MIN_TEXT_HEIGHT = 40;

}
