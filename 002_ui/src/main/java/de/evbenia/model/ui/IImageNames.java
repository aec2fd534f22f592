/*
 * Collects image names, colours, margins and sizes for this module's views as constants in an
 * interface with no methods, so classes can refer to them by name or by implementing the
 * interface. The String, int and double values are compile-time constants that Java copies into
 * each class that reads them, so changing one means recompiling those classes. The RGB values are
 * objects built once, when the interface is initialised.
 */
package de.evbenia.model.ui;

import de.evbenia.core.constants.RGB;

/**
 * This class provides names of images, colors and sizes that are
 * needed by the data model package user interface.
 */

public interface IImageNames 
{	
	/**
	 * The nine frame names cover four edges, four corners and a title bar, each with its own name.
	 */
	public final static String WORKBENCHWINDOW_RED_FRAME_LEFT = "red_frame-left";
	public final static String WORKBENCHWINDOW_RED_FRAME_TOP = "red_frame-top";
	public final static String WORKBENCHWINDOW_RED_FRAME_BOTTOM = "red_frame-bottom";
	public final static String WORKBENCHWINDOW_RED_FRAME_RIGHT = "red_frame-right";
	public final static String WORKBENCHWINDOW_RED_FRAME_TOP_LEFT = "red_corner-top-left";
	public final static String WORKBENCHWINDOW_RED_FRAME_TOP_RIGHT = "red_corner-top-right";
	public final static String WORKBENCHWINDOW_RED_FRAME_BOTTOM_LEFT = "red_corner-bottom-left";
	public final static String WORKBENCHWINDOW_RED_FRAME_BOTTOM_RIGHT = "red_corner-bottom-right";
	public final static String WORKBENCHWINDOW_RED_FRAME_TITLEBAR = "red_titlebar";
	/**
	 * Each RGB takes three components in the order given, written in hexadecimal. These background
	 * and border values are set independently of one another.
	 */
	public final static RGB VIEW_BACKGROUND = new RGB(0xb8, 0xc6, 0x97);
	public final static RGB TABLE_BACKGROUND = new RGB(0xd6, 0xdd, 0xbd);
	public final static RGB TABLE_LINE_BORDER = new RGB(0x7b, 0x8a, 0x00);
	
// Images for the DataPropertyIcon
	public final static String PANE_NEW_ICON_IMG = "new";		// Label Icon "neue Kategorie"
	public final static String PANE_NOT_EDITABLE_IMG = "pane_not_editable_sm";
	public final static String PANE_EDITABLE_IMG = "pane_editable_sm";
	
	/**
	 * These edit, new and delete names are the plain forms, while later groups use forms ending in
	 * _sm. The suffix is part of the name, so new and new_sm are different names.
	 */
	public final static String TYPE_EDIT_ICON_IMG = "edit";
	public final static String TYPE_NEW_ICON_IMG = "new";
	public final static String TYPE_DELETE_ICON_IMG = "delete";
	
	public final static String CPATH_DELETE_ICON_IMG = "delete";
	
	/**
	 * A pair of text colours plus LIGHT_TEXT_COLOR_THRESHOLD, which is the only double constant in
	 * this interface.
	 */
	public final static RGB DARK_TEXT_COLOR = new RGB(0x33, 0x33, 0x33);
	public final static RGB LIGHT_TEXT_COLOR = new RGB(0xfc, 0xfc, 0xfc);
	public final static double LIGHT_TEXT_COLOR_THRESHOLD = 0.8;
	
	public final static String PROPERTY_EDIT_ICON_IMG = "edit";				// Icon bearbeiten/öffnen von Entities
	public final static String PROPERTY_NEW_ICON_IMG = "new";				// Label Icon "neue Kategorie" + new set
	public final static String PROPERTY_DELETE_ICON_IMG = "delete";			// Icon löschen

	/**
	 * One image name for each property value type: string, integer, decimal, boolean and date.
	 */
	public final static String PROP_TYPE_STRING_IMG = "string";
	public final static String PROP_TYPE_INTEGER_IMG = "integer";
	public final static String PROP_TYPE_DECIMAL_IMG = "decimal";
	public final static String PROP_TYPE_BOOLEAN_IMG = "boolean";
	public final static String PROP_TYPE_DATE_IMG = "date";
		
	public final static String PROP_EXPAND_DOWN_IMG = "down";				// Pfeil nach unten
	public final static String PROP_EXPAND_UP_IMG = "up";					// Pfeil nach oben
	
// Images for the relations in the MetaModelGraph
	public final static String RELATION_DELETE_ICON_IMG = "delete";			// Icon zum löschen der Relation
	public final static String NAMED_RELATION_ICON_IMG = "edit";			// Icon zum Bearbeiten der Relation
	public final static String RELATION_ARROW_NONE_IMG = "none";			// keine Pfeilspitze
	public final static String RELATION_ARROW_TOONE_IMG = "toone";			// Pfeilspitze zu 1
	public final static String RELATION_ARROW_TOMANY_IMG = "tomany";		// Pfeilspitze zu n von links
	public final static String RELATION_ARROW_TOMANY_LEFT_IMG = "tomany_left";// Pfeilspitze zu n von rechts
	public final static RGB RELATION_LINE_COLOR = new RGB(0x00, 0x00, 0x00);// Linienfarbe der Relation
	public final static String NEW_RELATION_L_IMG = "new_relation_handle_l";// Anfasser für neue Relation (links)
	public final static String NEW_RELATION_R_IMG = "new_relation_handle_r";// Anfasser für neue Relation (rechts)
	/**
	 * Left 3 and right 5 add up to 8 of horizontal cell margin. The text field and the icons get
	 * separate top margins, 4 and 2.
	 */
	public final static int RELATION_CELL_MARGIN_LEFT = 3;					// Links
	public final static int RELATION_CELL_MARGIN_RIGHT = 5;					// Rechts
	public final static int RELATION_CELL_TEXT_MARGIN_TOP = 4;				// Oben Textfeld
	public final static int RELATION_CELL_IMG_MARGIN_TOP = 2;				// Oben Icons
	
// Images for the CategoryCell
	public final static String CATEGORY_MIDDLE_IMG = "explorer_section_middle";
	public final static String CATEGORY_RIGHT_IMG = "explorer_section_right";
	public final static String CATEGORY_EXPAND_OPEN_IMG = "explorer_section_expand_open";
	public final static String CATEGORY_EXPAND_CLOSED_IMG = "explorer_section_expand_closed";
	public final static String CATEGORY_NEW_ICON_IMG = "new_section";		// Label Icon "neue Kategorie"
	public final static String CATEGORY_DELETE_ICON_IMG = "delete_sm";		// Icon löschen
	public final static String CATEGORY_RENAME_ICON_IMG = "edit_sm";		// Icon umbennen	
	
	/**
	 * The filter icons reuse delete_sm and edit_sm from the category group, so both groups point
	 * at the same names for delete and rename.
	 */
	public final static String FILTER_NEW_ICON_IMG = "new_view_sm";			// Label Icon "neue Ansicht"
	public final static String FILTER_COPY_ICON_IMG = "copy_sm";			// Icon kopieren
	public final static String FILTER_DELETE_ICON_IMG = "delete_sm";		// Icon löschen
	public final static String FILTER_RENAME_ICON_IMG = "edit_sm";			// Icon umbennen	
	
	/**
	 * TYPEEDIT_BG_COLOR and PROPEDIT_BG_COLOR hold the same three components but are separate RGB
	 * objects, so comparing them with == gives false.
	 */
	public final static RGB TYPEEDIT_BG_COLOR = new RGB(0xb3, 0xb9, 0x9b);
	public final static int TYPEEDIT_MARGIN = 10;
	public final static int TYPEEDIT_SPACE = 4;
	public final static int TYPEEDIT_LABEL_WIDTH = 100;
	public final static String TYPE_COLOR_ICON_IMG = "color_palette";
	
	public final static int PROPEDIT_MARGIN = 10;
	public final static int PROPEDIT_SPACE = 10;
	public final static int PROPEDIT_HYPERLINK_OFFSET = 5;
	public final static int PROPEDIT_POPUP_WIDTH = 360;
	public final static int PROPEDIT_LABEL_WIDTH_MIN = 75;
	public final static int PROPEDIT_LABEL_WIDTH_MAX = -1;
	public final static RGB PROPEDIT_BG_COLOR = new RGB(0xb3, 0xb9, 0x9b);
	
	public final static RGB RELATION_EDIT_BG_COLOR = new RGB(0xff, 0xff, 0xff);
	public final static String RELATION_EDIT_DELETE_ICON_IMG = "delete_sm";
	public final static String RELATION_EDIT_NEW_ICON_IMG = "new_sm";
	public final static int RELATION_EDIT_MARGIN = 10;
	public final static int RELATION_EDIT_V_SPACE = 7;
	
	/**
	 * The CPATH and DESCRIPTION groups use the same label and background components, a width of
	 * 300 and spacings of 10 and 3. Each group is defined on its own, so changing one leaves the
	 * other unchanged.
	 */
	public final static RGB CPATH_BG_COLOR = new RGB(0xec, 0xef, 0xea);
	public final static RGB CPATH_TABLE_BG_COLOR = new RGB(0xff, 0xff, 0xff);
	public final static RGB CPATH_LABEL_FG = new RGB(0x7f, 0x81, 0x7d);
	public final static int CPATH_WIDTH = 300;
	public final static int CPATH_PREF_TABLE_HEIGHT = 100;
	public final static int CPATH_MARGIN = 10;
	public final static int CPATH_V_SPACE = 3;
	
	public final static RGB DESCRIPTION_BG_COLOR = new RGB(0xec, 0xef, 0xea);
	public final static RGB DESCRIPTION_LABEL_FG = new RGB(0x7f, 0x81, 0x7d);
	public final static RGB DESCRIPTION_TEXT_BG_COLOR = new RGB(0xff, 0xff, 0xff);
	public final static int DESCRIPTION_WIDTH = 300;
	public final static int DESCRIPTION_PREF_TEXT_HEIGHT = 100;
	public final static int DESCRIPTION_MARGIN = 10;
	public final static int DESCRIPTION_V_SPACE = 3;
	public final static int RESPONSIBLE_PREF_TEXT_HEIGHT = 50;
	
	public final static int LINE_HEIGHT_MARGIN = 4;									// vertikaler Rand in den FixedValues-Zeilen
	public final static int LINE_SPACING = 5;										// vertikaler Abstand der FixedValues-Zeilen
	public final static int LINE_TEXT_LEFT_MARGIN = 7;								// horizontaler Abstand von Zeilenelementen links
	public final static int LINE_TEXT_RIGHT_MARGIN = 10;							// horizontaler Abstand von Zeilenelementen rechts
	public final static int EDITOR_HL_TEXT_MARGIN = 10;
	/**
	 * Repeats the components of TABLE_LINE_BORDER as a separate RGB object.
	 */
	public final static RGB EDITOR_HL_TEXT_COLOR = new RGB(0x7b, 0x8a, 0x00);
	public final static int EDITOR_HL_TEXT_HEIGHT = 12;

	public final static int FILTER_FIELDS_TEXT_LABEL_WIDTH = 90;
	public final static int FILTER_FIELDS_SPACE = 10;
	
	public final static String GRAPH_MM_ROTATION_IMG = "3Darrow";
	public final static String GRAPH_MM_ROTATE_HANDLE_IMG = "rotateHandle";
	
	
	/**
	 * The meta model tab reuses names that appear above: new_sm, delete_sm and new_section.
	 */
	public final static String TAB_MM_NEW_TYPE_IMG = "new_sm";
	public final static String TAB_MM_DELETE_TYPE_IMG = "delete_sm";
	public final static String TAB_MM_NEW_PROP_IMG = "new_section";
	public final static String TAB_MM_DELETE_PROP_IMG = "delete_sm";
	public final static String TAB_MM_SHOWRELATION_IMG = "tab_mm_show_relations";
	public final static String VARIABLES_DELETE_ICON_IMG = "delete_sm";
	public final static String ERROR_MINI_IMG = "rule-error-mini-icon";
	public final static String EDITABLE_MINI_IMG = "editable-mini-icon";
	
	/**
	 * The headline image comes in a normal and a sorted variant. The three MM_TABLE_*_COLOR values
	 * are distinct backgrounds named for types, relations and properties.
	 */
	public final static String MM_TABLE_HEADLINE_BG_IMG = "mm-headline-normal";
	public final static String MM_TABLE_HEADLINE_SORTED_BG_IMG = "mm-headline-sorted" ;
	public final static RGB MM_TABLE_TYPE_BG_COLOR = new RGB(0xf0, 0xdb, 0xc6);
	public final static RGB MM_TABLE_REL_BG_COLOR = new RGB(0xff, 0xe9, 0xb5);
	public final static RGB MM_TABLE_PROP_BG_COLOR = new RGB(0xf6, 0xf7, 0xeb);
	
	/**
	 * HISTORY_DEL_FILTER_ICON_IMG reuses delete_sm, while the add-filter icon has a name of its
	 * own.
	 */
	public final static RGB HISTORY_MODIFIER_BG_COLOR = new RGB(0xe2, 0xeb, 0xb1);
	public final static String HISTORY_NEW_FILTER_ICON_IMG = "filter_add_sm";
	public final static String HISTORY_DEL_FILTER_ICON_IMG = "delete_sm";
	/**
	 * The filter area uses a margin and spacing of 10 and a date width of 120. The filter grid
	 * below uses a smaller margin of 5 and a minimum column width of 50.
	 */
	public final static RGB FILTER_AREA_BG_COLOR = new RGB(0xcf, 0xd6, 0xcd);
	public final static int FILTER_AREA_MARGIN = 10;
	public final static int FILTER_AREA_SPACING = 10;
	public final static int FILTER_AREA_DATE_WIDTH = 120;
	public final static RGB FILTER_GRID_BG_COLOR = new RGB(0xe0, 0xe4, 0xde);
	public final static int FILTER_GRID_MARGIN = 5;
	public final static int FILTER_GRID_COLUMN_MIN_WIDTH = 50;
}
