package de.evbenia.core.ui;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Insets;

/**
 * Interface that holds the image names, colors and sizes used in the 
 * user interface.
 *
 */
public interface IImageNames {

	// names and values for the workbench window 
	// (border, titlebar, ...)
	/** border parts **/
	public static final int WORKBENCHWINDOW_MIN_WIDTH = 100;
	/** border parts **/
	public static final int WORKBENCHWINDOW_MIN_HEIGHT = 50;
	/** border parts **/
	public static final int WORKBENCHWINDOW_BORDER_WIDTH = 8;
	/** border parts **/
	public static final RGB WORKBENCHWINDOW_FRAME_BG_COLOR = new RGB(122, 138, 0);
	/** border parts **/
	public static final String WORKBENCHWINDOW_FRAME_LEFT = "frame-left";
	/** border parts **/
	public static final String WORKBENCHWINDOW_FRAME_TOP = "frame-top";
	/** border parts **/
	public static final String WORKBENCHWINDOW_FRAME_BOTTOM = "frame-bottom";
	/** border parts **/
	public static final String WORKBENCHWINDOW_FRAME_RIGHT = "frame-right";
	/** border parts **/
	public static final String WORKBENCHWINDOW_FRAME_TOP_LEFT = "corner-top-left";
	/** border parts **/
	public static final String WORKBENCHWINDOW_FRAME_TOP_RIGHT = "corner-top-right";
	/** border parts **/
	public static final String WORKBENCHWINDOW_FRAME_BOTTOM_LEFT = "corner-bottom-left";
	/** border parts **/
	public static final String WORKBENCHWINDOW_FRAME_BOTTOM_RIGHT = "corner-bottom-right";

	/** window title area **/
	public static final int WORKBENCHWINDOW_TITLE_HEIGHT = 26;
	/** window title area **/
	public static final String WORKBENCHWINDOW_TITLE_ICON = "jcmr_icon_16x16";
	/** window title area **/
	public static final RGB WORKBENCHWINDOW_TITLE_BG_START_COLOR = new RGB(220, 223, 203);
	/** window title area **/
	public static final RGB WORKBENCHWINDOW_TITLE_BG_END_COLOR = new RGB(124, 138, 0);
	/** window title area **/
	public static final String WORKBENCHWINDOW_TITLE_CLOSE_ICON = "close_idle";
	/** window title area **/
	public static final String WORKBENCHWINDOW_TITLE_CLOSE_HOVER_ICON = "close_hover";
	/** window title area **/
	public static final String WORKBENCHWINDOW_TITLE_CLOSE_PRESSED_ICON = "close_pressed";
	/** window title area **/
	public static final String WORKBENCHWINDOW_TITLE_MAX_ICON = "maximize_idle";
	/** window title area **/
	public static final String WORKBENCHWINDOW_TITLE_MAX_HOVER_ICON = "maximize_hover";
	/** window title area **/
	public static final String WORKBENCHWINDOW_TITLE_MAX_PRESSED_ICON = "maximize_pressed";
	/** window title area **/
	public static final String WORKBENCHWINDOW_TITLE_MIN_ICON = "minimize_idle";
	/** window title area **/
	public static final String WORKBENCHWINDOW_TITLE_MIN_HOVER_ICON = "minimize_hover";
	/** window title area **/
	public static final String WORKBENCHWINDOW_TITLE_MIN_PRESSED_ICON = "minimize_pressed";
	/** window title area **/
	public static final int WORKBENCHWINDOW_TITLE_CLOSE_ICON_OFFSET = 30;
	/** window title area **/
	public static final int WORKBENCHWINDOW_TITLE_MAX_ICON_OFFSET = 55;
	/** window title area **/
	public static final int WORKBENCHWINDOW_TITLE_MIN_ICON_OFFSET = 80;
	/** window title area **/
	public static final int WORKBENCHWINDOW_TITLE_ICONS_V_OFFSET = 0;
	/** window title area **/
	public static final int WORKBENCHWINDOW_TITLE_CLOSE_ICON_MAC_OFFSET = 5;
	/** window title area **/
	public static final int WORKBENCHWINDOW_TITLE_MIN_ICON_MAC_OFFSET = 30;
	/** window title area **/
	public static final int WORKBENCHWINDOW_TITLE_MAX_ICON_MAC_OFFSET = 55;
	/** window title area **/
	public static final int WORKBENCHWINDOW_TITLE_TEXT_MAC_OFFSET = 95;
	/** window title area **/
	public static final RGB WORKBENCHWINDOW_TITLE_TEXT_COLOR = new RGB(241, 245, 236);
	/** window title area **/
	public static final int WORKBENCHWINDOW_TITLE_TEXT_MARGIN = 35;
	/** window title area **/
	public static final RGB WORKBENCHWINDOW_TITLE_LINE_COLOR1 = new RGB(255, 255, 255);
	/** window title area **/
	public static final RGB WORKBENCHWINDOW_TITLE_LINE_COLOR2 = new RGB(193, 201, 187);
	
	// names and values for the main menu
	/** main menu **/
	public static final String ICON_HOVER_BG_IMG = "icon-hover-bg";
	/** main menu **/
	public static final String ICON_CLICKED_BG_IMG = "icon-clicked-bg";
	/** main menu **/
	public static final String ICON_ARROW_IMG = "icon-arrow";
	/** main menu **/
	public static final int ICON_BORDER_WIDTH = 2;
	/** main menu **/
	public static final Dimension ICON_SIZE = new Dimension(32, 32);
	/** main menu **/
	public static final Insets ICON_SECTION_MARGINS = new Insets(2, 20, 7, 0);
	/** main menu **/
	public static final int ICON_SECTION_SPACE = 5;
	/** main menu **/
	public static final String ICON_MENU_BG_IMG = "view-contextmenu-bg";
	/** main menu **/
	public static final Insets ICON_MENU_MARGINS = new Insets(15, 15, 5, 15);
	/** main menu **/
	public static final int ICON_MENU_H_SPACING = 5;
	/** main menu **/
	public static final int ICON_MENU_V_SPACING = 5;
	
	// values for the root pane
	/** values for background color for the root pane **/
	public static final RGB ROOTPANE_BG_START_COLOR = new RGB(232, 236, 230);
	/** values for background color for the root pane **/
	public static final RGB ROOTPANE_BG_END_COLOR = new RGB(224, 229, 221);

	// links and values for the main window area
	/** for background color for the headline**/
	public static final RGB MAINWINDOW_HEADER_BG_START_COLOR = new RGB(246, 247, 245);
	/** for background color for the headline**/
	public static final RGB MAINWINDOW_HEADER_BG_END_COLOR = new RGB(232, 236, 230);
	/** for headline lines **/
	public static final RGB MAINWINDOW_HEADER_LINE_COLOR1 = new RGB(255, 255, 255);
	/** for headline lines **/
	public static final RGB MAINWINDOW_HEADER_LINE_COLOR2 = new RGB(193, 201, 187);
	
	// links and sizes for the explorer
	/** part of the explorer view menu border **/
	public static final String EXPLORER_TOP_MIDDLE_IMG = "explorer_view_menu_middle";
	/** part of the explorer view menu border **/
	public static final String EXPLORER_TOP_RIGHT_IMG = "explorer_view_menu_right";
	/** part of the explorer scrollbar **/
	public static final String EXPLORER_THUMB_TOP_IMG = "explorer_thumb_top";
	/** part of the explorer scrollbar **/
	public static final String EXPLORER_THUMB_MIDDLE_IMG = "explorer_thumb_middle";
	/** part of the explorer scrollbar **/
	public static final String EXPLORER_THUMB_BOTTOM_IMG = "explorer_thumb_bottom";
	/** part of the explorer expander **/
	public static final String EXPANDER_NORMAL_IMG = "explorer_expander_normal";
	/** part of the explorer expander **/
	public static final String EXPANDER_FOCUSED_IMG = "explorer_expander_focused";
	/** part of the explorer expander **/
	public static final String EXPANDER_PRESSED_IMG = "explorer_expander_pressed";
	/** part of the explorer expander **/
	public static final String EXPANDER_BG_IMG = "explorer_expander_bg";
	/** part of the explorer **/
	public static final String EXPLORER_RIGHT_IMG = "explorer_view_right_border";
	/** part of the explorer **/
	public static final int EXPLORER_DEFAULT_WIDTH = 200;
	/** entry parts of the explorer **/
	public static final int EXPLORER_ENTRY_MARGIN_LEFT = 25;
	/** entry parts of the explorer **/
	public static final int EXPLORER_ENTRY_MARGIN_TOP = 6;
	/** entry parts of the explorer **/
	public static final int EXPLORER_ENTRY_SPACING = 5;
	/** entry parts of the explorer **/
	public static final int EXPLORER_ENTRY_CELL_HEIGHT = 24;
	/** entry parts of the explorer **/
	public static final RGB EXPLORER_ENTRY_BG = new RGB(210, 217, 208);
	/** entry parts of the explorer **/
	public static final RGB EXPLORER_ENTRY_2FOCUS_BG = new RGB(175, 179, 170);
	/** entry parts of the explorer **/
	public static final RGB EXPLORER_ENTRY_FG = new RGB(51, 51, 51);
	/** entry parts of the explorer **/
	public static final RGB EXPLORER_ENTRY_PERSONAL_FG = new RGB(135, 81, 4);
	/** entry parts of the explorer **/
	public static final RGB EXPLORER_ENTRY_FOCUS_BG1 = new RGB(124, 138, 0);
	/** entry parts of the explorer **/
	public static final RGB EXPLORER_ENTRY_FOCUS_BG2 = new RGB(96, 106, 0);
	/** entry parts of the explorer **/
	public static final RGB EXPLORER_ENTRY_FOCUS_FG = new RGB(252, 252, 252);
	
	
	/** section parts of the explorer **/
	public static final int EXPLORER_SECTION_MARGIN_LEFT = 27;
	/** section parts of the explorer **/
	public static final int EXPLORER_SECTION_MARGIN_TOP = 14;
	/** section parts of the explorer **/
	public static final int EXPLORER_SECTION_MARGIN_EDITOR_TOP = 9;
	/** section parts of the explorer **/
	public static final int EXPLORER_SECTION_CELL_HEIGHT = 33;
	/** section parts of the explorer **/
	public static final int EXPLORER_SECTION_EXPAND_LEFT = 0;
	/** section parts of the explorer **/
	public static final int EXPLORER_SECTION_EXPAND_TOP = 4;
	/** section parts of the explorer **/
	public static final RGB EXPLORER_SECTION_TEXT_COLOR = new RGB(124, 138, 0);
	/** section parts of the explorer **/
	public static final String SECTION_MIDDLE_IMG = "explorer_section_middle";
	/** section parts of the explorer **/
	public static final String SECTION_RIGHT_IMG = "explorer_section_right";
	/** section parts of the explorer **/
	public static final String SECTION_EXPAND_OPEN_IMG = "explorer_section_expand_open";
	/** section parts of the explorer **/
	public static final String SECTION_EXPAND_CLOSED_IMG = "explorer_section_expand_closed";
	/** section parts of the explorer **/
	public static final String SECTION_NEW_ICON_IMG = "new_section";
	/** section parts of the explorer **/
	public static final String SECTION_DELETE_ICON_IMG = "delete_sm";
	/** section parts of the explorer **/
	public static final String SECTION_RENAME_ICON_IMG = "edit_sm";
	
	/** view entry parts of the explorer **/
	public static final String VIEWENTRY_NEW_ICON_IMG = "new_view_sm";
	/** view entry parts of the explorer **/
	public static final String VIEWENTRY_COPY_ICON_IMG = "copy_sm";
	/** view entry parts of the explorer **/
	public static final String VIEWENTRY_DELETE_ICON_IMG = "delete_sm";
	/** view entry parts of the explorer **/
	public static final String VIEWENTRY_RENAME_ICON_IMG = "edit_sm";
	/** view entry parts of the explorer **/
	public static final String VIEWENTRY_EXPLORER_ICON_IMG = "view-icon_sm";
	
	/** view frame block border **/
	public static final int VIEWFRAMEBLOCK_BORDER = 5;

	// links and sizes for view tab pane
	/** View Tab Parts **/
	public static final int VIEW_TABPANE_HEIGHT = 32;
	/** View Tab Parts **/
	public static final int VIEW_TABPANE_MARGIN = 5;
	/** View Tab Parts **/
	public static final Dimension VIEW_TABPANE_ALL_TAB_ICON_SIZE = new Dimension(22, 22);
	/** View Tab Parts **/
	public static final int VIEW_TABPANE_ALL_TAB_H_OFFSET = 8;
	/** View Tab Parts **/
	public static final String VIEW_TABPANE_BG_LEFT_IMG = "viewPane_left";
	/** View Tab Parts **/
	public static final String VIEW_TABPANE_BG_MIDDLE_IMG = "viewPane_middle";
	/** View Tab Parts **/
	public static final String VIEW_TABPANE_BG_RIGHT_IMG = "viewPane_right";
	/** View Tab Parts **/
	public static final String ALLTABS_ICON_IMG = "icon-arrow";
	/** View Tab Parts **/
	public static final int VIEW_TAB_HEIGHT = 32;
	/** View Tab Parts **/
	public static final int VIEW_TAB_LEFT_MARGIN = 10;
	/** View Tab Parts **/
	public static final int VIEW_TAB_RIGHT_MARGIN = 30;
	/** View Tab Parts **/
	public static final int VIEW_TAB_MIN_TEXT_WIDTH = 10;
	/** View Tab Parts **/
	public static final int VIEW_TAB_CLOSEIMAGE_INSET_LEFT = 30;
	/** View Tab Parts **/
	public static final int VIEW_TAB_CLOSEIMAGE_INSET_TOP = 2;
	/** View Tab Parts **/
	public static final RGB VIEW_TAB_ACTIVE_TEXT_COLOR = new RGB(124, 138, 0);
	/** View Tab Parts **/
	public static final int VIEW_TAB_ACTIVE_BOTTOM_MARGIN = 8;
	/** View Tab Parts **/
	public static final RGB VIEW_TAB_INACTIVE_TEXT_COLOR = new RGB(102, 102, 102);
	/** View Tab Parts **/
	public static final int VIEW_TAB_INACTIVE_BOTTOM_MARGIN = 6;
	/** View Tab Parts **/
	public static final String VIEW_TAB_PRIM_ACTIVE_LEFT_IMG = "active_primary_tab_left";
	/** View Tab Parts **/
	public static final String VIEW_TAB_PRIM_ACTIVE_MIDDLE_IMG = "active_primary_tab_middle";
	/** View Tab Parts **/
	public static final String VIEW_TAB_PRIM_ACTIVE_RIGHT_IMG = "active_primary_tab_right";
	/** View Tab Parts **/
	public static final String VIEW_TAB_ACTIVE_LEFT_IMG = "activeTab_left";
	/** View Tab Parts **/
	public static final String VIEW_TAB_ACTIVE_MIDDLE_IMG = "activeTab_middle";
	/** View Tab Parts **/
	public static final String VIEW_TAB_ACTIVE_RIGHT_IMG = "activeTab_right";
	/** View Tab Parts **/
	public static final String VIEW_TAB_CLOSEIMAGE_NORMAL = "activeTab_close_normal";
	/** View Tab Parts **/
	public static final String VIEW_TAB_CLOSEIMAGE_HOVER = "activeTab_close_hover";
	/** View Frame Parts **/
	public static final RGB VIEW_FRAME_ACTIVE_BORDER_COLOR = new RGB(124, 138, 0);
	/** View Frame Parts **/
	public static final int[] VIEW_FRAME_ACTIVE_BORDER_SHADOW = new int[] { 122, 100, 80, 60, 15, 10 };
	/** View Frame Parts **/
	public static final RGB VIEW_FRAME_NORMAL_BORDER_COLOR = new RGB(0, 0, 0);
	/** View Frame Parts **/
	public static final int[] VIEW_FRAME_NORMAL_BORDER_SHADOW = new int[] { 22, 15, 10, 6, 3, 1 };

	// links and sizes Scrollbar
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_OUTER_HORI = "scrollbar_outer_hori";
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_OUTER_VERT = "scrollbar_outer_vert";
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_THUMB_VERT = "scrollbar_thumb_vert";
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_THUMB_HORI = "scrollbar_thumb_hori";
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_THUMB_TOP = "scrollbar_thumb_top";
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_THUMB_BOTTOM = "scrollbar_thumb_bottom";
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_THUMB_LEFT = "scrollbar_thumb_left";
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_THUMB_RIGHT = "scrollbar_thumb_right";
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_STEP_TOP = "scrollbar_step_top";
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_STEP_BOTTOM = "scrollbar_step_bottom";
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_STEP_LEFT = "scrollbar_step_left";
	/** Scrollbar Parts **/
	public static final String SCROLLBAR_STEP_RIGHT = "scrollbar_step_right";
	/** Scrollbar Parts **/
	public static final String PULLDOWN_ACTIVE_IMG = "pulldown_active";

	// links and sizes for buttons
	/** Button Parts **/
	public static final String BUTTON_IDLE_LEFT_IMG = "button_left";
	/** Button Parts **/
	public static final String BUTTON_IDLE_MIDDLE = "button_middle";
	/** Button Parts **/
	public static final String BUTTON_IDLE_RIGHT = "button_right";
	/** Button Parts **/
	public static final String BUTTON_FOCUSED_LEFT_IMG = "button_left_focused";
	/** Button Parts **/
	public static final String BUTTON_FOCUSED_MIDDLE_IMG = "button_middle_focused";
	/** Button Parts **/
	public static final String BUTTON_FOCUSED_RIGHT_IMG = "button_right_focused";
	/** Button Parts **/
	public static final String BUTTON_PRESSED_LEFT_IMG = "button_left_pressed";
	/** Button Parts **/
	public static final String BUTTON_PRESSED_MIDDLE_IMG = "button_middle_pressed";
	/** Button Parts **/
	public static final String BUTTON_PRESSED_RIGHT_IMG = "button_right_pressed";
	/** Button Parts **/
	public static final RGB BUTTON_ENABLED_COLOR = new RGB(0, 0, 0);
	/** Button Parts **/
	public static final RGB BUTTON_DISABLED_COLOR = new RGB(128, 128, 128);
	/** Button Parts **/
	public static final String CHECKED_IMG = "checked";
	/** Button Parts **/
	public static final String UNCHECKED_IMG = "unchecked";

	// links to icons
	/** Icons Parts **/
	public static final String DELETE_ICON_IMG = "delete_sm";
	
	// links and values for zoombar
	/** zoombar Parts **/
	public static final RGB ZOOM_BG_START_COLOR = new RGB(232, 236, 230);
	/** zoombar Parts **/
	public static final RGB ZOOM_BG_END_COLOR = new RGB(224, 228, 221);
	/** zoombar Parts **/
	public static final RGB ZOOM_BORDER_COLOR = new RGB(193, 201, 187);
	/** zoombar Parts **/
	public static final RGB ZOOM_TEXT_COLOR = new RGB(51, 51, 51);
	/** zoombar Parts **/
	public static final String ZOOM_BAR_IMG = "zoom_bar";
	/** zoombar Parts **/
	public static final String ZOOM_THUMB_IMG = "zoom_thumb";
	/** zoombar Parts **/
	public static final String ZOOM_100_IMG = "zoom_100";
	/** zoombar Parts **/
	public static final String ZOOM_IN_IMG = "zoom_in";
	/** zoombar Parts **/
	public static final String ZOOM_OUT_IMG = "zoom_out";

	// values for everything which has to do statusbar
	/** statusbar Parts **/
	public static final RGB STATFIGURE_BG_START_COLOR = new RGB(224, 228, 221);
	/** statusbar Parts **/
	public static final RGB STATFIGURE_BG_END_COLOR = new RGB(232, 236, 230);
	/** statusbar Parts **/
	public static final RGB STATFIGURE_BORDER_COLOR = new RGB(193, 201, 187);
	/** statusbar Parts **/
	public static final RGB STATFIGURE_TEXT_COLOR = new RGB(51, 51, 51);

	// values for everything which has to do with the ColorDialog
	/** Colordialog Parts **/
	public static final RGB COLORDIALOG_BG_START_COLOR = new RGB(232, 236, 230);
	/** Colordialog Parts **/
	public static final RGB COLORDIALOG_BG_END_COLOR = new RGB(224, 228, 221);
	/** Colordialog Parts **/
	public static final RGB COLORDIALOG_BORDER_COLOR = new RGB(193, 201, 187);
	/** Colordialog Parts **/
	public static final RGB COLORDIALOG_AREA_BG_START_COLOR = new RGB(224, 228, 221);
	/** Colordialog Parts **/
	public static final RGB COLORDIALOG_AREA_BG_END_COLOR = new RGB(232, 236, 230);
	/** Colordialog Parts **/
	public static final RGB COLORDIALOG_AREA_BORDER_COLOR = new RGB(193, 201, 187);
	/** Colordialog Parts **/
	public static final RGB COLORFIGURE_BORDER_COLOR = new RGB(169, 169, 169);
	/** Colordialog Parts **/
	public static final int COLORDIALOG_WIDTH = 500;
	/** Colordialog Parts **/
	public static final int COLORDIALOG_MARGIN = 10;
	/** Colordialog Parts **/
	public static final int COLORDIALOG_H_SPACING = 20;
	/** Colordialog Parts **/
	public static final int COLORDIALOG_V_SPACING = 10;
	/** Colordialog Parts **/
	public static final int COLORDIALOG_COLUMN_COUNT = 5;
	/** Colordialog Parts **/
	public static final Dimension COLORBAR_SIZE = new Dimension(20, 360);
	/** Colordialog Parts **/
	public static final Dimension BRIGHTNESS_IMAGE_SIZE = new Dimension(120, 100);
	/** Colordialog Parts **/
	public static final Dimension SELETED_COLOR_SIZE = new Dimension(120, 50);
	/** Colordialog Parts **/
	public static final int COLOR_PREDEF_MARGIN = 10;
	/** Colordialog Parts **/
	public static final int COLOR_PREDEF_SPACING = 7;
	/** Colordialog Parts **/
	public static final int COLOR_BUTTON_SPACING = 3;
	/** Colordialog Parts **/
	public static final int COLOR_PREDEF_FIELD_HEIGHT = 30;

	// values for everything which has to do with the FindDialog
	/** Finddialog Parts **/
	public static final RGB FINDDIALOG_BG_START_COLOR = new RGB(232, 236, 230);
	/** Finddialog Parts **/
	public static final RGB FINDDIALOG_BG_END_COLOR = new RGB(224, 228, 221);
	/** Finddialog Parts **/
	public static final RGB FINDDIALOG_BORDER_COLOR = new RGB(193, 201, 187);
	/** Finddialog Parts **/
	public static final RGB FINDDIALOG_ERROR_TEXT_COLOR = new RGB(255, 0, 0);
	/** Finddialog Parts **/
	public static final RGB FINDDIALOG_BOXCOLOR = new RGB(220, 223, 203);
	/** Finddialog Parts **/
	public static final RGB FINDDIALOG_BOXCOLOR_END = new RGB(193, 201, 187);
	/** Finddialog Parts **/
	public static final String FIND_SEARCH_DOWN_IMG = "forward";
	/** Finddialog Parts **/
	public static final String FIND_SEARCH_UP_IMG = "backward";
	/** Finddialog Parts **/
	public static final String FIND_CASE_SENSITIVE_IMG = "checked";
	/** Finddialog Parts **/
	public static final String FIND_NOT_CASE_SENSITIVE_IMG = "unchecked";
	/** Finddialog Parts **/
	public static final int FIND_DIALOG_MARGIN = 13;
	/** Finddialog Parts **/
	public static final int FIND_DIALOG_SPACING = 7;
	/** Finddialog Parts **/
	public static final Dimension FIND_DIALOG_BUTTON_SIZE = new Dimension(90, 23);
	/** Finddialog Parts **/
	public static final RGB FIND_INACTIVE_COVER_COLOR = new RGB(234, 237, 233);
	/** Finddialog Parts **/
	public static final int FIND_INACTIVE_COVER_ALPHA = 200;

	// values for everything which has to do with tooltips
	/** tooltip Parts **/
	public static final RGB TOOLTIP_BACKGROUND = new RGB(255, 255, 225);
	/** tooltip Parts **/
	public static final RGB TOOLTIP_BORDER_COLOR = new RGB(100, 100, 100);
	/** tooltip Parts **/
	public static final int TOOLTIP_MARGIN = 5;

	// values for everything which has to do with the autocompletion proposals
	/** autocompletion Parts **/
	public static final RGB PROPOSAL_BACKGROUND = new RGB(255, 255, 225);
	/** autocompletion Parts **/
	public static final RGB PROPOSAL_BORDER_COLOR = new RGB(100, 100, 100);

	// values for everything which has to do with the view status line
	/** viewstatuslinestatbar Parts **/
	public final static RGB STATLINE_BG_START_COLOR = new RGB(232, 236, 230);
	/** viewstatuslinestatbar Parts **/
	public final static RGB STATLINE_BG_END_COLOR = new RGB(224, 228, 221);
	/** viewstatuslinestatbar Parts **/
	public final static RGB STATLINE_BORDER_COLOR = new RGB(193, 201, 187);

	// values for everything which has to do with table headlines
	/** tableheadline Parts **/
	public static final String TABLE_HEADLINE_BG_IMG = "table_headline";
	/** tableheadline Parts **/
	public static final String TABLE_HEADLINE_SORTED_BG_IMG = "table_headline_sorted";
	/** tableheadline Parts **/
	public static final String TABLE_HEADLINE_SORTED_AZ_IMG = "table_headline_sorted_down";
	/** tableheadline Parts **/
	public static final String TABLE_HEADLINE_SORTED_ZA_IMG = "table_headline_sorted_up";
	/** tableheadline Parts **/
	public static final String TABLE_COLUMN_FIX_TOP_IMG = "fix_column_top";
	/** tableheadline Parts **/
	public static final String TABLE_COLUMN_FIX_MID_IMG = "fix_column_middle";
	/** tableheadline Parts **/
	public static final String TABLE_COLUMN_FIX_BOT_IMG = "fix_column_bottom";
	/** tableheadline Parts **/
	public static final int TABLE_COLUMN_FIX_SEPARATOR_WIDTH = 3;
	/** table cell editor Parts **/
	public static final RGB TABLE_CELLEDITOR_BG_COLOR = new RGB(255, 255, 255);
	/** table cell editor Parts **/
	public static final RGB TABLE_CELLEDITOR_BORDER_COLOR = new RGB(0, 0, 0);
	/** table cell editor Parts **/
	public static final int[] TABLE_CELLEDITOR_BORDER_SHADOW = new int[] { 255, 128, 32 };
	/** table cell editor Parts **/
	public static final int TABLE_CELLEDITOR_MARGIN = 4;

	/** tableexpander Parts **/
	public static final String TABLE_EXPANDER_EXPANDED = "line_expanded";
	/** tableexpander Parts **/
	public static final String TABLE_EXPANDER_COLAPSED = "line_collapsed";
	/** tableexpander Parts **/
	public static final String TABLE_EXPANDER_EXPANDED_LIGHT = "line_expanded_light";
	/** tableexpander Parts **/
	public static final String TABLE_EXPANDER_COLAPSED_LIGHT = "line_collapsed_light";

	// values for everything which has to do with the table nodes and the table
	/** table Parts **/
	public final static int CELL_MARGIN_LEFT = 3;
	/** table Parts **/
	public final static int CELL_MARGIN_RIGHT = 5;
	/** table Parts **/
	public final static int CELL_MARGIN_TOP = 0;
	/** table Parts **/
	public final static int CELL_MARGIN_BOTTOM = 5;
	/** table Parts **/
	public final static int CELL_TEXT_OFFSET = 4;
	/** table Parts **/
	public final static int CELL_IMAGE_DISTANCE = 20;
	/** table Parts **/
	public final static int CELL_INDENT_WIDTH = 14;
	/** table Parts **/
	public final static int CELL_MARGIN_WIDTH = 8;
	/** table Parts. */
	public final static int CELL_MARGIN_HEIGHT = 5;
	/** table Parts **/
	public final static RGB CELL_DFLT_BG = new RGB(240, 242, 249);
	/** table Parts **/
	public final static RGB CELL_FOCUS_BG = new RGB(232, 232, 232);
	/** table Parts **/
	public final static RGB CELL_SELECTED_BG = new RGB(115, 128, 0);
	/** table Parts **/
	public final static RGB CELL_LINE_COLOR = new RGB(210, 217, 208);
	/** table Parts **/
	public final static RGB CELL_DARK_TEXT_COLOR = new RGB(51, 51, 51);
	/** table Parts **/
	public final static RGB CELL_LIGHT_TEXT_COLOR = new RGB(252, 252, 252);
	/** table Parts **/
	public final static RGB CELL_FOCUS_BORDER_COLOR = new RGB(0, 0, 0);
	/** table Parts **/
	public final static String CELL_EXPANDED = "line_expanded";
	/** table Parts **/
	public final static String CELL_COLLAPSED = "line_collapsed";
	/** table Parts **/
	public final static String CELL_EXPANDED_LIGHT = "line_expanded_light";
	/** table Parts **/
	public final static String CELL_COLLAPSED_LIGHT = "line_collapsed_light";
	/** table Parts **/
	public final static RGB CELL_DFLT_FG_COLOR = new RGB(150, 150, 150);

	// values for everything which has to do with the dialogs
	/** popup Parts **/
	public static final String POPUP_CLOSE_NORMAL_IMG = "check-box-checked-i";
	/** popup Parts **/
	public static final String POPUP_CLOSE_HOVER_IMG = "check-box-checked-hover";
	/** dialog Parts **/
	public static final RGB DIALOG_BG_START_COLOR = new RGB(232, 236, 230);
	/** dialog Parts **/
	public static final RGB DIALOG_BG_END_COLOR = new RGB(224, 228, 221);
	/** dialog Parts **/
	public static final RGB DIALOG_BORDER_COLOR = new RGB(193, 201, 187);
	/** dialog Parts **/
	public static final Dimension DIALOG_BUTTON_SIZE = new Dimension(90, 23);
	/** dialog Parts **/
	public static final int DIALOG_DEFAULT_MARGIN = 13;
	/** dialog Parts **/
	public static final int DIALOG_DEFAULT_SPACING = 13;
	/** dialog Parts **/
	public static final Dimension DIALOG_DEFAULT_MIN_SIZE = new Dimension(300, 150);
	/** errordialog Parts **/
	public static final int ERROR_DIALOG_MIN_WIDTH = 300;
	/** errordialog Parts **/
	public static final int ERROR_DIALOG_MARGIN = 13;
	/** errordialog Parts **/
	public static final int ERROR_DIALOG_SPACING = 10;
	/** errordialog Parts **/
	public static final int ERROR_DIALOG_RIGHT_TEXT_SPACE = 20;
	
	
	// links and values for datepicker widget
	/** datepicker widget **/
	public static final String ICON_DATE_BUTTON_IMG = "date_button";
	/** datepicker widget **/
	public static final String ICON_DATE_CURRENT_IMG = "date_button_pressed";
	/** datepicker widget **/
	public static final String ICON_ARROW_LEFT_IMG = "date_arrow_left";
	/** datepicker widget **/
	public static final String ICON_ARROW_RIGHT_IMG = "date_arrow_right";
	/** datepicker widget **/
	public static final String ICON_OPEN_DATEPICKER_IMG = "open_datepicker";

}
