/*
 * Builds the report designer: a gradient headline with the root-rule field, text alignment, label
 * format and figure alignment sections, property and grouping icons and a page-size menu; a
 * scrollable page figure holding the content pane; and a fixed-width toolbox on the right. The
 * constructor creates every figure, but setController must run before the pane is refreshed or
 * shown, because the listeners and refreshFigures read the controller's root facade. Selection
 * changes in the content pane reach adaptHeadlineIcons, which brings the headline controls into
 * line with the selected figures. Edits in the headline flow back either to the selected figures
 * or to the root facade. A controller MODIFIED notification re-runs refreshFigures while the pane
 * is showing, and the refreshing flag stops nested refreshes.
 */
package de.evbenia.forms.ui.config.view;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.ImageAdapter;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.FigureBar;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.figures.SelectionListFigure;
import de.evbenia.core.ui.figures.labeled.LabeledTextFigure;
import de.evbenia.core.ui.menu.view.Icon;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.core.ui.text.Text;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.control.FormController;
import de.evbenia.forms.ui.config.facades.IFormattedFacade;
import de.evbenia.forms.ui.config.view.control.SelectionHandler;
import de.evbenia.forms.ui.config.view.support.FigureAlignHorizontalSection;
import de.evbenia.forms.ui.config.view.support.FigureAlignVerticalSection;
import de.evbenia.forms.ui.config.view.support.LabelFormatSection;
import de.evbenia.forms.ui.config.view.support.MarkerFrame;
import de.evbenia.forms.ui.config.view.support.PropertyBox;
import de.evbenia.forms.ui.config.view.support.Toolbox;
import de.evbenia.forms.ui.view.view.ReportPageFigure;
import de.evbenia.forms.ui.view.view.ReportView;
import de.evbenia.model.ui.rule.view.NavRuleEditorPopup;
import de.evbenia.tableview.ui.config.view.AlignmentFigure;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.DialogTypeSelection;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;

/**
 * The mainframe of the report preconfiguration.
 * 
 */
public class ReportDesignerPane extends Figure implements IImageNames {
	/**
	 * Width of the toolbox column on the right; layout subtracts it from the viewport width and
	 * gives it to the toolbox.
	 */
	private static final int TOOLBOX_WIDTH = 70;
	/**
	 * Left offset of the root-rule field inside the headline.
	 */
	private static int ROOT_LABEL_X = 20;
	private static int ROOT_LABEL_WIDTH = 150;
	private GradientFigure headlineArea = new GradientFigure(HEADLINE_BG_START_COLOR, HEADLINE_BG_END_COLOR, true);
	private LabeledTextFigure rootRuleText;
	private LabelFormatSection labelFormatSection;
	private AlignmentFigure textAlignmentFigure;
	private FigureAlignHorizontalSection figureAlignHorizontalSection;
	private FigureAlignVerticalSection figureAlignVerticalSection;
	private Icon propertiesIcon;
	private Icon groupingIcon;
	private FigureBar sizeBar;
	private SelectionListFigure sizeMenu;
	/**
	 * The config window the design pane is correlated with.
	 */
	public final ReportView view;
	/**
	 * The page figure holding the content panel.
	 */
	public ReportPageFigure viewPort;
	/**
	 * The content of all elements in one report.
	 */
	public FormDesignerContentPane content;
	private Toolbox toolbox;
	/**
	 * The property dialog.
	 */
	public PropertyBox propertyBox;
	/**
	 * Created on the first click on the root-rule field and reused for every later click.
	 */
	NavRuleEditorPopup rootEditor;
	FormController controller;
	private AlignmentFigure.AlignmentChangeListener alignmentListener;
	/**
	 * True while refreshFigures runs, so a re-entrant call returns at once instead of refreshing
	 * again.
	 */
	private boolean refreshing;

	/**
	 * Creating a new instance.
	 * 
	 * @param view the config window this element belongs to
	 */
	public ReportDesignerPane(ReportView view) {
		super();
		this.view = view;
		createContent();
	}

	/**
	 * Each call registers a new set of listeners, so calling it twice would make every selection
	 * change, size edit and MODIFIED event run twice.
	 */
	public void setController(FormController controller) {
		this.controller = controller;
		// The content pane gets the controller before hookListeners registers the listeners that
		// use it.
		content.setController(controller);
		hookListeners();
	}

	/**
	 * Here all the content elements are initialized.
	 */
	private void createContent() {
		add(headlineArea);
		// The field sits over the gradient headline, which is added first.
		add(rootRuleText = createLbldTextFigure());
		rootRuleText.figureWidth = ROOT_LABEL_WIDTH;
		rootRuleText.label.fgColor = ROOT_LABEL_TEXT_COLOR;

		add(viewPort = new ReportPageFigure());
		ImageAdapter.adaptScrollbars(viewPort);
		// The content pane must exist before the toolbox, property box and alignment sections,
		// because their constructors receive it.
		viewPort.add(content = new FormDesignerContentPane(this));
		// Hands the viewport to the content pane's move handler.
		content.moveHandler.setViewPort(viewPort);
		add(toolbox = new Toolbox(content));
		propertyBox = new PropertyBox(content);
		addIconSections();
		add(sizeBar = new FigureBar(0, 10, true));
		sizeBar.add(new Label(I18NKeys.sizeLabel));
		sizeBar.add(sizeMenu = new SelectionListFigure(false));
		// The size menu opens its popup downwards, below the headline.
		sizeMenu.setPopupDirection(PositionConstants.SOUTH);
	}

	/**
	 * Creates the figure displaying the root rule; a click on it opens the rule
	 * editor.
	 * 
	 * @return the UI element
	 */
	public LabeledTextFigure createLbldTextFigure() {
		return new LabeledTextFigure(I18NKeys.rootPathLabel) {
			@Override
			protected void hookListeners() {
				addMouseListener(new MouseListener() {
					@Override
					public void mousePressed(MouseEvent me) {
						if (rootEditor == null) {
							rootEditor = new NavRuleEditorPopup();
						}
						// This needs setController to have run, since the popup is given the
						// controller's root facade.
						rootEditor.startEditing(text, controller.rootFacade, me);
					}
				});
				// The field edits in place; the text it applies is the report's root rule.
				addEditListener(new EditListener() {
					@Override
					public boolean applyEditorValue() {
						// The typed text goes to the root facade's rule manager.
						controller.rootFacade.getRuleManager().applyText(text.getText());
						return true;
					}

					@Override
					public void cancelEditing() {
					}
				});
				text.addResizeListener(new Text.IResizeListener() {
					@Override
					public void resized(Dimension newSize) {
						// The field's preferred size follows the text, so the pane lays out again
						// and the headline sections shift with it.
						revalidate();
					}
				});
			}
		};
	}

	/**
	 * Adds the alignment, format, property and grouping sections of the headline.
	 */
	private void addIconSections() {
		add(textAlignmentFigure = new AlignmentFigure());
		// The cached listener pushes a chosen text alignment to the selected figures.
		textAlignmentFigure.setListener(getAlignmentListener());
		add(labelFormatSection = new LabelFormatSection());
		add(figureAlignHorizontalSection = new FigureAlignHorizontalSection(content));
		add(figureAlignVerticalSection = new FigureAlignVerticalSection(content));
		add(propertiesIcon = new Icon());
		Activity propertyIcon = new Activity(I18NKeys.openPropertyDialog) {
			@Override
			public void run() {
				// Toggles the property box: before it opens, the current selection is re-fired so
				// the box starts with the selected figures.
				if (!propertyBox.isShowing()) {
					content.selectionHandler.fireSelectionChanged();
					propertyBox.open();
				} else {
					propertyBox.close();
				}
			}
		};
		propertyIcon.image = "report_properties";
		propertiesIcon.refresh(propertyIcon);
		add(groupingIcon = new Icon());
		Activity groupIcon = new Activity(I18NKeys.groupFigures) {
			@Override
			public void run() {
				// The grouping activity is a toggle: when it is selected the active figures are
				// grouped, and if grouping fails the selection state is reset to false; otherwise
				// they are ungrouped.
				if (selected) {
					boolean success = content.groupingHandler.groupActiveFigures();
					setSelectionState(success);
				} else {
					content.groupingHandler.ungroupActiveFigures();
				}
			}
		};
		groupIcon.toggle = true;
		groupIcon.image = "grouping";
		// The disabled image shows the ungroup symbol.
		groupIcon.disabledImage = "ungrouping";
		groupingIcon.refresh(groupIcon);
	}

	public void dispose() {
		content.dispose();
		// Unregisters this pane, which was the owner given to the MODIFIED listener in
		// hookListeners.
		Notifier.removeListener(this);
	}

	/**
	 * Showing refreshes all figures from the controller; hiding also closes an open property box.
	 */
	public void showConfig(boolean show) {
		setVisible(show);
		if (show) {
			refreshFigures();
		} else {
			propertyBox.close();
		}
	}

	@Override
	public void validate() {
		// Hidden panes skip validation, because the content sizing below depends on the viewport's
		// real bounds.
		if (isShowing()) {
			// Captured before super.validate() so the content resize runs only when the pane was
			// invalid on entry.
			boolean isValid = valid;
			super.validate();
			Dimension vSize = viewPort.bounds.getSize();
			// With no fixed page size, the content is sized from the union of all designer
			// figures' bounds, combined with the viewport size.
			if (!isValid && view.connector.controller.getPageSize().isEmpty()) {
				// size based on content
				Rectangle bnds = new Rectangle();
				for (Figure fig : content.children) {
					if (fig instanceof AbstractDesignerFigure) {
						bnds.union(fig.bounds);
					}
				}
				// For example, with a viewport 700 high and figures reaching 1200, the content
				// scrolls vertically, so the scroll bar's thickness is taken off the available
				// width.
				if (vSize.height < bnds.height) {
					// leave room for the vertical scroll bar
					vSize.width -= viewPort.vert.thickness;
				}
				Dimension size = bnds.getSize().union(vSize);
				// The content is resized and revalidated only when its size actually changes.
				if (!size.equals(content.bounds.getSize())) {
					content.setSize(size);
					content.revalidate();
				}
				repaint();
			}
		}
	}

	/**
	 * Distribution of all elements in this pane (headline, view and toolbox).
	 */
	@Override
	protected void layout() {
		// Vertical offset added to every headline position; at 0 it has no effect.
		int distance = 0;
		Dimension size = bounds.getSize();
		Dimension lSize = rootRuleText.getPreferredSize();
		// Both margins are half the field's preferred height: a field 20 high gives margins of 10
		// and a headline 40 high.
		int topMargin = (int) (lSize.height * 0.5);
		int bottomMargin = (int) (lSize.height * 0.5);
		Dimension bSize = size.getCopy();
		bSize.height = lSize.height + topMargin + bottomMargin + distance;
		headlineArea.setSize(bSize);
		rootRuleText.setBounds(ROOT_LABEL_X, topMargin + distance, lSize.width, lSize.height);

		// The headline sections are chained left to right, each starting 5 pixels after the right
		// edge of the one before, with 25 pixels after the root-rule field.
		textAlignmentFigure.setBounds(new Point(rootRuleText.bounds.getTopRight().x + 25, 5 + distance), textAlignmentFigure.getPreferredSize());
		labelFormatSection.setBounds(new Point(textAlignmentFigure.bounds.getTopRight().x + 5, 3 + distance),
				labelFormatSection.getPreferredSize());
		figureAlignHorizontalSection.setBounds(new Point(labelFormatSection.bounds.getTopRight().x + 5, 3 + distance),
				figureAlignHorizontalSection.getPreferredSize());
		figureAlignVerticalSection.setBounds(new Point(figureAlignHorizontalSection.bounds.getTopRight().x + 5, 3 + distance),
				figureAlignVerticalSection.getPreferredSize());
		propertiesIcon.setBounds(new Point(figureAlignVerticalSection.bounds.getTopRight().x + 5, 3 + distance),
				propertiesIcon.getPreferredSize());
		groupingIcon.setBounds(new Point(propertiesIcon.bounds.getTopRight().x + 5, 3 + distance), groupingIcon.getPreferredSize());
		Dimension sSize = sizeBar.getPreferredSize();
		// The size bar is right-aligned 10 pixels from the edge and centred vertically: in a
		// headline 40 high, a bar 24 high gets y = 8.
		sizeBar.setBounds(bSize.width - sSize.width - 10, (bSize.height - sSize.height) / 2, sSize);

		// The viewport fills everything below the headline except the toolbox column.
		Rectangle vBounds = bounds.getCopy();
		vBounds.x = 0;
		vBounds.y = headlineArea.bounds.bottom();
		vBounds.width -= TOOLBOX_WIDTH;
		vBounds.height -= headlineArea.bounds.height;
		viewPort.setBounds(vBounds);

		size = new Dimension(TOOLBOX_WIDTH, vBounds.height);
		// The toolbox is placed at the top-right corner, moved left by its width and down by the
		// headline height, so it sits beside the viewport at the same height.
		toolbox.setBounds(bounds.getTopRight().getTranslated(-size.width, headlineArea.bounds.height), size);

		// The scaling permission is copied from the view on every layout.
		viewPort.canScale = view.canScale();
	}

	/**
	 * Set the scaling for the view.
	 * 
	 * @param scale the scale factor
	 */
	public void setScale(double scale) {
		viewPort.setScale(scale);
	}

	@Override
	public void refreshLabels() {
		// A change of language can change the size bar's width, so it is resized to its preferred
		// size before the other labels refresh.
		sizeBar.refreshLabels();
		sizeBar.setSize(sizeBar.getPreferredSize());
		super.refreshLabels();
	}

	public void refreshFigures() {
		// Only the check and setting of the flag are synchronized; a refresh already running makes
		// this call return without any work.
		synchronized (this) {
			if (refreshing) {
				return;
			}
			refreshing = true;
		}
		try {
			// Order matters: the size menu, then the root-rule text, then the content figures, and
			// only after those the controller is told that the refresh is done.
			refreshSize();
			rootRuleText.setText(controller.rootFacade.getText());
			content.refreshFigures();
			controller.refreshed();
		} finally {
			refreshing = false;
			invalidateTree();
			revalidateAndPaint();
		}
	}

	private void refreshSize() {
		// The menu entries are filled only on the first refresh, while the label list is still
		// empty.
		if (sizeMenu.labelKeys.isEmpty()) {
			List<II18nMsg> labelKeys = new ArrayList<>();
			labelKeys.add(I18NKeys.sizeFullWindowLabel);
			labelKeys.add(I18NKeys.sizePortraitLabel);
			labelKeys.add(I18NKeys.sizeLandscapeLabel);
			labelKeys.add(I18NKeys.sizeFromPrinterLabel);
			sizeMenu.setLabels(labelKeys);
		}
		String sizeName = controller.rootFacade.sizeName;
		II18nMsg size = null;
		// A null, empty or "window" size name selects the full-window entry, "portrait" and
		// "landscape" select their labels, and any other name is shown as it stands, such as the
		// media name that setPageSize stored from the printer choice.
		if ("window".equals(sizeName) || sizeName == null || sizeName.isEmpty()) {
			size = I18NKeys.sizeFullWindowLabel;
		} else {
			if ("portrait".equals(sizeName)) {
				size = I18NKeys.sizePortraitLabel;
			} else if ("landscape".equals(sizeName)) {
				size = I18NKeys.sizeLandscapeLabel;
			} else {
				size = new I18NWrapper(sizeName);
			}
		}
		sizeMenu.setMsg(size);
	}

	private AlignmentFigure.AlignmentChangeListener getAlignmentListener() {
		if (alignmentListener == null) {
			alignmentListener = new AlignmentFigure.AlignmentChangeListener() {
				@Override
				public void valueChanged() {
					int newAlignment = textAlignmentFigure.getAlignment();
					// Non-positive alignments are ignored; the flag passed to setAlignment is
					// false for the first aligning figure and true for each later one.
					if (newAlignment > 0) {
						boolean started = false;
						for (AbstractDesignerFigure widget : content.selectionHandler.getSelectedFigures()) {
							if (widget instanceof IAligningFigure) {
								((IAligningFigure) widget).setAlignment(newAlignment, started);
								started = true;
							}
						}
					}
				}
			};
		}
		return alignmentListener;
	}

	private void hookListeners() {
		viewPort.hookListeners();
		content.selectionHandler.addSelectionChangedListener(new SelectionHandler.ISelectionChangedListener() {
			@Override
			public void selectionChanged(List<MarkerFrame> frames) {
				adaptHeadlineIcons(frames);
			}
		});


		sizeMenu.addEditListener(new EditListener.Stub() {
			@Override
			public boolean applyEditorValue() {
				II18nMsg msg = sizeMenu.getMsg();
				// Each menu entry maps to a root facade call; a message matching none of them
				// changes nothing.
				if (I18NKeys.sizePortraitLabel.equals(msg)) {
					controller.rootFacade.setA4Portrait();
				} else if (I18NKeys.sizeLandscapeLabel.equals(msg)) {
					controller.rootFacade.setA4Landscape();
				} else if (I18NKeys.sizeFromPrinterLabel.equals(msg)) {
					// Opens the native page dialog and reads the chosen media back from the
					// attribute set; if no media is set, the page size stays unchanged.
					PrinterJob job = PrinterJob.getPrinterJob();
					PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
					attributes.add(DialogTypeSelection.NATIVE);
					PageFormat page = job.pageDialog(attributes);
					MediaSizeName attribute = (MediaSizeName) attributes.get(Media.class);
					if (attribute != null) {
						controller.rootFacade.setPageSize(attribute.toString(), page.getWidth(), page.getHeight());
					}
				} else if (I18NKeys.sizeFullWindowLabel.equals(msg)) {
					controller.rootFacade.setWindowSize();
				}
				return true;
			}
		});
		// Refreshes only while showing; a hidden pane catches up when showConfig(true) refreshes
		// it.
		Notifier.addListener(new Listener(this, controller.MODIFIED) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (isShowing()) {
					refreshFigures();
				}
			}
		});
	}

	private void adaptHeadlineIcons(List<MarkerFrame> frames) {
		List<IFormattedFacade> formatables = new ArrayList<>();
		List<IAligningFigure> aligning = new ArrayList<>();
		for (MarkerFrame h : frames) {
			// Formatting can only be applied to figures whose facade is formattable, and alignment
			// only to aligning figures, so each list keeps just those.
			if (h.widget.facade instanceof IFormattedFacade) {
				formatables.add((IFormattedFacade) h.widget.facade);
			}
			if (h.widget instanceof IAligningFigure) {
				aligning.add((IAligningFigure) h.widget);
			}
		}
		// -1 marks differing alignments among the selected figures
		int hori = 0, vert = 0;
		for (IAligningFigure widget : aligning) {
			int alignment = widget.getAlignment();
			// The low three bits hold the horizontal part and the 0x38 mask the vertical part: an
			// alignment of 0x09 gives hori 1 and vert 8.
			int hori1 = alignment & 7;
			if (hori == 0) {
				hori = hori1;
			} else if (hori != hori1) {
				hori = -1;
			}
			int vert1 = alignment & 0x38;
			if (vert == 0) {
				vert = vert1;
			} else if (vert != vert1) {
				vert = -1;
			}
		}
		textAlignmentFigure.setSelection(hori, vert);

		labelFormatSection.setFacades(formatables);
		// The figure alignment sections get every selected frame, not only the aligning figures.
		figureAlignHorizontalSection.setFacades(frames);
		figureAlignVerticalSection.setFacades(frames);

		// Grouping is enabled for one selected group figure, shown as selected, or for more than
		// one figure of any kind, shown as not selected.
		boolean grouped = frames.size() == 1 && frames.get(0).widget instanceof GroupDesignerFigure;
		groupingIcon.activity.setEnableState(grouped || frames.size() > 1);
		groupingIcon.activity.setSelectionState(grouped);
	}

}
