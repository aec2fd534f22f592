/*
 * Shows a rule-generated form label in the designer as one child Label inside this figure. refresh
 * copies the text, style, height and colors from a RuledLabelFacade, and layout positions the
 * label by the facade's horizontal and vertical alignment. Property strings, the color setters,
 * the color dialog and the rule editor popup either write straight into the label and bgColor or
 * hand the change to the facade, whose values return through refresh. A null background color
 * paints a translucent default fill; any other value makes the figure opaque. Drops go to a
 * RuleDropTarget that is created on first use and bound to the facade.
 */
package de.evbenia.forms.ui.config.view;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.colors.control.ColorController;
import de.evbenia.core.ui.colors.view.ColorDialog;
import de.evbenia.core.ui.dnd.IDropTarget;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.figures.frames.MarginFrame;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.core.ui.text.ITextCover;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.control.RuleDropTarget;
import de.evbenia.forms.ui.config.facades.IFormattedFacade;
import de.evbenia.forms.ui.config.facades.RuledLabelFacade;
import de.evbenia.model.ui.rule.view.NavRuleEditorPopup;

/**
 * Displays a form element for a rule-generated label.<br>
 * Mostly a label figure, actually (but not exactly).
 *
 */
public class RuledLabelDesignerFigure extends AbstractDesignerFigure
	implements ITextCover, IEditableFigure, IAligningFigure {

	/**
	 * Fill drawn by paintBackground when no background color is set, painted at the alpha given
	 * below.
	 */
	private static final RGB DEFAULT_BG_COLOR = new RGB(221, 195, 130);
	private static final int DEFAULT_BG_COLOR_TRANSPARENCY = 30;
	private static final RGB DEFAULT_TEXT_COLOR = new RGB(77, 115, 153);

	/**
	 * The only child figure; it holds the rule text and text color, while the figure itself holds
	 * the background color.
	 */
	private Label label;
	/**
	 * Built on the first enableEdit and reused for every later edit.
	 */
	private NavRuleEditorPopup ruleEditor;

	private IDropTarget ruleDropTarget;

	public RuledLabelDesignerFigure(RuledLabelFacade facade) {
		super(facade);
		add(label = new Label());
		// The margin frame adds space around the text inside the label, so the label's preferred
		// size already includes it.
		label.addFrame(new MarginFrame(1,3,2,2));
		label.fgColor = DEFAULT_TEXT_COLOR;
	}


	@Override
	public RuledLabelDesignerFigure getCopy() {
		// The facade is copied when there is one; otherwise the copy gets a fresh RuledLabelFacade
		// with null arguments, shows the placeholder text and is sized to fit it. With a facade,
		// the copy reads its content from this figure's own facade, not from the copied one.
		RuledLabelFacade facade2 = facade != null ?(RuledLabelFacade) facade.getCopy(): new RuledLabelFacade(null, null);

		RuledLabelDesignerFigure figure = new RuledLabelDesignerFigure(facade2);
		if(facade == null) {
			figure.prepareDefaultFigure(getEmptyRuleText());
			figure.setSize(figure.getPreferredSize());
		}else{
			figure.refreshFromFacade((RuledLabelFacade)facade);
		}
		return figure;
	}


	@Override
	public I18NKeys getDescription() {
		return I18NKeys.ruledLabelTooltip;
	}


	public void prepareDefaultFigure(String txt) {
		label.setText(txt);
	}


	private String getEmptyRuleText() {
		return I18NMessages.getMessage(I18NKeys.defaultRuledLabelText);
	}


	@Override
	public int getAlignment() {
		// The two alignment values are combined by OR, and setAlignment splits them again with
		// masks, so horizontal values live in the low three bits and vertical ones in the next
		// three.
		return ((IFormattedFacade)facade).getHAlignment() | ((IFormattedFacade)facade).getVAlignment();
	}

	@Override
	public void setAlignment(int alignment, boolean follower) {
		// For example, 0x0A gives hAlign 2 and vAlign 8.
		int hAlign = alignment & 0x7;
		int vAlign = alignment & 0x38;
		((IFormattedFacade)facade).setAlignment(hAlign, vAlign, true, follower);
	}


	@Override
	public String[] getPropertyList() {
		// setProperty and getPropertyString match these names; the position, size and ratio
		// entries are left to the superclass.
		return new String[]{"X", "Y", "W", "H", "Label rule", "Background color", "Text color",  "Locked ratio"};
	}


	@Override
	public void setProperty(String ptype, String value) {
		// The superclass sees every property first; the three names below then also update the
		// label text, the background color or the text color, and an empty text color falls back
		// to DEFAULT_TEXT_COLOR.
		super.setProperty(ptype, value);
		if(ptype.equals("Label rule")) label.setText(value);
		if(ptype.equals("Background color")) bgColor = new RGB(value);
		if(ptype.equals("Text color")) label.fgColor = value !="" && !value.isEmpty() ?  new RGB(value): DEFAULT_TEXT_COLOR;
	}


	@Override
	public String getPropertyString(String ptype) {
		if(ptype.equals("Label rule")) return label.getText();
		// When a color is null, the name falls through to the superclass lookup instead.
		if(ptype.equals("Background color") && bgColor != null) return bgColor.getColorString();
		if(ptype.equals("Text color") && label.fgColor != null) return label.fgColor.getColorString();
		return super.getPropertyString(ptype);
	}


	@Override
	public void refresh() {
		// Facade values are copied in before the superclass refresh runs.
		refreshFromFacade((RuledLabelFacade)facade);
		super.refresh();
	}


	private void refreshFromFacade(RuledLabelFacade facade) {
		String txt = facade.getText();
		// A null or empty rule shows the localized placeholder, so the label is never blank.
		if(txt == null || txt.isEmpty()) txt = getEmptyRuleText();
		label.setText(txt);
		label.setStyle(facade.getStyle());
		label.setHeight(facade.height);
		label.fgColor = facade.textColor != null ? facade.textColor: DEFAULT_TEXT_COLOR;

		bgColor = facade.bgColor;
		// opaque follows bgColor, so a figure without its own background is not opaque.
		opaque = bgColor != null;
	}


	protected void layout() {
		RuledLabelFacade facade2 = (RuledLabelFacade)facade;
		// Without a facade the label is aligned to the top left.
		int hAlignment = facade != null ? facade2.hAlignment: LEFT;
		int vAlignment = facade != null ? facade2.vAlignment: TOP;

		Rectangle bnds = getClientArea();
		Dimension size = label.getPreferredSize();

		int x = 0;
		int y = 0;

		// Example: client width 100 and label width 40 give x 30 when centered and 60 when
		// right-aligned; a label wider than the area would get a negative offset, which is clamped
		// to 0 below.
		if(hAlignment == CENTER) x = (bnds.width-size.width)/2;
		else if(hAlignment == RIGHT) x = bnds.width-size.width;

		if(vAlignment == MIDDLE) y = (bnds.height-size.height)/2;
		else if(vAlignment == BOTTOM) y = bnds.height-size.height;


		// keep the label from being placed left of or above the client area
		bnds.x = Math.max(x, 0);
		bnds.y = Math.max(y, 0);
		bnds.setSize(size);

		label.setBounds(bnds);
	}


	public Dimension getPreferredSize(int wHint, int hHint) {
		// The hints are ignored; the size is the label's preferred size grown by this figure's
		// insets.
		return label.getPreferredSize().expand(getInsets());
	}


	@Override
	protected void paintBackground(Graphics g) {
		if(bgColor == null) {
			g.setBackground(DEFAULT_BG_COLOR);
			g.setAlpha(DEFAULT_BG_COLOR_TRANSPARENCY);
		}
		g.fillRectangle(bounds);
	}


	@Override
	public void enableEdit(MouseEvent me) {
		if(ruleEditor == null) {
			ruleEditor = new NavRuleEditorPopup();
		}
		ruleEditor.startEditing(label, (RuledLabelFacade)facade, me);
	}


	@Override
	public RGB getColor() {
		return bgColor;
	}


	/**
	 * The color only goes to the facade as the background (second-color flag false); bgColor
	 * changes when refreshFromFacade next copies it from the facade.
	 */
	@Override
	public void setColor(RGB r) {
		((RuledLabelFacade)facade).setColor(r, false, true);
	}


	@Override
	public RGB getSecondColor() {
		return label.fgColor;
	}


	@Override
	public void setSecondColor(RGB r) {
		((RuledLabelFacade)facade).setColor(r, true, true);
	}


	@Override
	public void handleColorChange(boolean top) {
		// The listener is registered before the dialog opens so the close notification is caught;
		// the chosen color goes to the text color for top, else to the background color.
		Notifier.addListener(new Listener(this, ColorController.CLOSED, Listener.ONETIME) {
			public void handleEvent(Notifier.Notification n) {
				((RuledLabelFacade)facade).setColor(ColorDialog.getCurrentColor(), top, true);
			}
		});
		// The dialog starts from the color being replaced, which may be null for the background.
		ColorDialog.open(top ? label.fgColor : bgColor);
	}

	@Override
	public void addEditListener(EditListener listener) {
		ruleEditor.addEditListener(listener);
	}

	@Override
	public void removeEditListener(EditListener listener) {
		if(ruleEditor != null) ruleEditor.removeEditListener(listener);
	}

	public IDropTarget getDropTarget(Point pt, ActivityContext ctx) {
		// Created on the first request and then reused; the point and context are not consulted.
		if(ruleDropTarget == null) ruleDropTarget = new RuleDropTarget((RuledLabelFacade)facade);
		return ruleDropTarget;
	}

}
