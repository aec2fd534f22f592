/*
 * Collects, as interface constants, the image key strings, RGB colours and integer sizes and flags
 * used across the report UI, so implementing classes and static references reach them by simple
 * name. It extends the core interface of the same simple name, which has to be written fully
 * qualified because here that simple name already means this interface; the parent's constants are
 * inherited, and a constant declared here under a parent's name would hide it. The String and int
 * fields are compile-time constants and are inlined into the classes that read them, so a changed
 * value needs those classes recompiled. The RGB fields are not inlined; each holds one object
 * created when the interface is initialized and shared by all readers.
 */
package de.evbenia.forms.ui;

import de.evbenia.core.constants.RGB;

/**
 * This interface defines the names of all images needed in this plug-in.
 * <p>For convenience interface collects some constants which are needed
 * for the design of the GUI.
 *
 */
public interface IImageNames extends de.evbenia.core.ui.IImageNames {

	/**
	 * Image keys of report arrow up.
	 */
	public static final String REPORT_ARROW_UP_IMAGE = "page-arrow_up";
	/**
	 * Each variant key is the base key plus a one-letter suffix, so the four arrow-up keys differ
	 * only in that suffix; the arrow-down group follows the same pattern.
	 */
	public static final String REPORT_ARROW_UP_HIMAGE = "page-arrow_up_h";
	public static final String REPORT_ARROW_UP_PIMAGE = "page-arrow_up_p";
	public static final String REPORT_ARROW_UP_IIMAGE = "page-arrow_up_i";
	
	/**
	 * Image keys of report arrow down image.
	 */
	public static final String REPORT_ARROW_DOWN_IMAGE = "page-arrow_down";
	public static final String REPORT_ARROW_DOWN_HIMAGE = "page-arrow_down_h";
	public static final String REPORT_ARROW_DOWN_PIMAGE = "page-arrow_down_p";
	public static final String REPORT_ARROW_DOWN_IIMAGE = "page-arrow_down_i";

	/**
	 * Report page gradient colours
	 */
	public static final RGB REPORTPAGE_BG_START_COLOR = new RGB(211,223,205);
	public static final RGB REPORTPAGE_BG_END_COLOR = new RGB(186,202,178);

	/**
	 * Display pane page gradient colours
	 */
	public static final RGB DISPLAYPANE_BG_START_COLOR = new RGB(235,245,236);
	/**
	 * This triple is identical to GRID_CELL_BG_COLOR, but the two are separate objects, so editing
	 * one value leaves the other unchanged.
	 */
	public static final RGB DISPLAYPANE_BG_END_COLOR = new RGB(233,242,234);

	/**
	 * Report Headline Colors
	 */
	public static final RGB HEADLINE_BG_START_COLOR = new RGB(148,165,82);
	public static final RGB HEADLINE_BG_END_COLOR = new RGB(165,179,99);
	public static final RGB ROOT_LABEL_TEXT_COLOR = new RGB(63,64,59);
	
	/** Handle and selection box colours */
	public static final RGB HANDLE_COLOR = new RGB(148,165,82);
	/**
	 * HANDLE_COLOR, SELECTIONBOX_COLOR, HEADLINE_BG_START_COLOR, FOCUS_FRAME_COLOR,
	 * SECTION_LINE_COLOR and GRID_CELL_FRAME_SELECTION_COLOR all hold the same triple as separate
	 * declarations; changing that shade everywhere means editing each one.
	 */
	public static final RGB SELECTIONBOX_COLOR = new RGB(148,165,82);
	
	/** SelectionBox Line Width*/
	public static final int SELECTIONBOX_WIDTH = 2;
	
	/** SelectionBox Border Line */
	public static final int SELECTIONBOX_STYLE = 1;
	
	public static final int LINE_MARGIN = 5;
	
	// Figure alignment orientations

	public static final int ORIENTATION_BOTH = 0;
	public static final int ORIENTATION_HORIZONTAL = 1;
	/**
	 * The three orientation values are compared as plain ints, so they must stay distinct.
	 */
	public static final int ORIENTATION_VERTICAL = 2;
		
	/** Report View Entries **/

	public static final String VIEWENTRY_NEW_REPORT_ICON_IMG = "new_report";
	public static final String VIEWENTRY_EXPLORER_ICON_IMG = "report-icon_sm";
	
	/** Label Edit Bar Icons */
	
	public static final String LABEL_EDITOR_BOLD_ICON_IMG = "tb_font_bold_icon";
	public static final String LABEL_EDITOR_BOLD_ICON_IIMG = "tb_font_bold_icon_i";
	public static final String LABEL_EDITOR_ITALIC_ICON_IMG = "tb_font_italic_icon";
	public static final String LABEL_EDITOR_ITALIC_ICON_IIMG = "tb_font_italic_icon_i";
	public static final String LABEL_EDITOR_INCREASE_ICON_IMG = "tb_text_i_icon";
	public static final String LABEL_EDITOR_INCREASE_ICON_IIMG = "tb_text_i_icon_i";
	public static final String LABEL_EDITOR_DECREASE_ICON_IMG = "tb_text_d_icon";
	public static final String LABEL_EDITOR_DECREASE_ICON_IIMG = "tb_text_d_icon_i";
	public static final String LABEL_EDITOR_TEXT_COLOR_ICON_IMG = "color_palette";
	
	/** Figure Control Align Icons */
		
	public static final String FIGURE_ALIGNMENT_LEFT_ICON_IMG = "v_align_left";
	public static final String FIGURE_ALIGNMENT_LEFT_ICON_IIMG = "v_align_left_i";
	public static final String FIGURE_ALIGNMENT_CENTER_ICON_IMG = "v_align_center";
	public static final String FIGURE_ALIGNMENT_CENTER_ICON_IIMG = "v_align_center_i";
	public static final String FIGURE_ALIGNMENT_RIGHT_ICON_IMG = "v_align_right";
	public static final String FIGURE_ALIGNMENT_RIGHT_ICON_IIMG = "v_align_right_i";
	public static final String FIGURE_ALIGNMENT_TOP_ICON_IMG = "h_align_top";
	public static final String FIGURE_ALIGNMENT_TOP_ICON_IIMG = "h_align_top_i";
	public static final String FIGURE_ALIGNMENT_MIDDLE_ICON_IMG = "h_align_center";
	public static final String FIGURE_ALIGNMENT_MIDDLE_ICON_IIMG = "h_align_center_i";
	public static final String FIGURE_ALIGNMENT_BOTTOM_ICON_IMG = "h_align_bottom";
	public static final String FIGURE_ALIGNMENT_BOTTOM_ICON_IIMG = "h_align_bottom_i";

	public static final String PROPERTIES_ICON_IMG = "report_properties";
	public static final String GROUP_ICON_IMG = "grouping";
	public static final String UNGROUP_ICON_IMG = "ungrouping";
	
	/** Section Figure Colors*/

	public static final RGB SECTION_LINE_COLOR = new RGB(148,165,82);
	public static final RGB SECTION_LABEL_BG_COLOR1 = new RGB(206,217,112);
	/**
	 * Holds the same triple as SECTION_LABEL_BG_COLOR1.
	 */
	public static final RGB SECTION_LABEL_BG_COLOR2 = new RGB(206,217,112);
	public static final RGB SECTION_LABEL_TEXT_COLOR = new RGB(64,96,128);
	public static final RGB SECTION_TAG_COLOR = new RGB(108,125,42);
	
	/** Rectangle Figure Colors */
	public static final RGB RECTANGLE_INITIAL_TOP_COLOR = new RGB(218,227,170);
	/**
	 * These two match GRID_HEADER_BG_START_COLOR and GRID_HEADER_BG_END_COLOR value for value.
	 */
	public static final RGB RECTANGLE_INITIAL_BOTTOM_COLOR = new RGB(158,166,119);

	/** Label Default Background Color */
	public static final RGB LABEL_DEFAULT_BG_COLOR = new RGB(151,151,151);
	/**
	 * On the scale described at the end of this line, 30 lies nearer fully transparent than fully
	 * opaque.
	 */
	public static final int LABEL_DEFAULT_BG_COLOR_TRANSPARENCY = 30;	// 100 = opaque; 0 = transparent
	
	public static final RGB FOCUS_FRAME_COLOR = new RGB(148,165,82);

	/** Grid Figure Colors & Images
	* - Cells
	*/

	public static final String GRID_ADD_COLUMN_IMG = "grid_add_column";
	public static final String GRID_DELETE_COLUMN_IMG = "grid_delete_column";
	public static final String GRID_ADD_LINE_IMG = "grid_add_line";
	public static final String GRID_DELETE_LINE_IMG = "grid_delete_line";
	public static final String GRID_MERGE_CELLS_IMG = "grid_merge_cells";
	public static final String GRID_SEPARATE_CELLS_IMG = "grid_separate_cells";
	public static final String GRID_LOCKED_IMG = "grid_locked";
	public static final String GRID_UNLOCKED_IMG = "grid_unlocked";
	
	/**
	 * GRID_CONTROL_BORDER is 10 and GRID_CONTROL_MIN_BORDER is 4, so the minimum currently stays
	 * below the padding.
	 */
	public static final int GRID_CONTROL_BORDER = 10; 	// padding distance of the control rectangle
	public static final int GRID_CONTROL_MIN_BORDER = 4;	// condition to show the control rectangle
	public static final int GRID_CONTROL_RESPONSE_AREA = 10; // the mouse is right over the figure
	
	public static final int GRID_MIN_CELL_SIZE = 20;	// minimum cell size for figure and grid
		
	public static final RGB GRID_CELL_BG_COLOR = new RGB(235,245,236);
	public static final RGB GRID_CELL_DOCKED_BG_COLOR = new RGB(227,237,228);
	public static final RGB GRID_CELL_FRAME_NORMAL_COLOR = new RGB(175,175,175);
	public static final RGB GRID_CELL_FRAME_SELECTION_COLOR = new RGB(148,165,82);
	
	public static final RGB GRID_HEADER_BG_START_COLOR = new RGB(218,227,170);
	public static final RGB GRID_HEADER_BG_END_COLOR = new RGB(158,166,119);
	public static final RGB GRID_HEADER_SELECTED_START_COLOR = new RGB(178,187,120);
	public static final RGB GRID_HEADER_SELECTED_END_COLOR = new RGB(108,116,69);
	public static final String GRID_HEADER_MORE_IMG = "grid_header_more";
	
	/** Figure Order */
	
	public static final String BACK_ONE_LEVEL_IMG = "set_figure_back_1_level";
	public static final String SET_LAST_IMG = "set_figure_background";
	public static final String FRONT_ONE_LEVEL_IMG = "set_figure_front_1_level";
	/**
	 * The four figure-order keys pair with the FigureLayering entries in I18NKeys: setBehind,
	 * setLast, setBefore and setFront.
	 */
	public static final String SET_FIRST_IMG = "set_figure_foreground";

}
