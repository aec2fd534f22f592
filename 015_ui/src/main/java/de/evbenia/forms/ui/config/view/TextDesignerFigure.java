package de.evbenia.forms.ui.config.view;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.ui.dnd.IDropTarget;
import de.evbenia.core.ui.figures.LabelWithFrame;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.control.RuleDropTarget;
import de.evbenia.forms.ui.config.facades.IFormattedFacade;
import de.evbenia.forms.ui.config.facades.RuledLabelFacade;
import de.evbenia.forms.ui.config.facades.TextFacade;
import de.evbenia.model.ui.rule.view.NavRuleEditorPopup;

/**
 * Designer figure for single or multiline text widgets. The text is shown in an inner
 * {@link LabelWithFrame}; in single line mode the figure height follows the label's preferred height.
 */
public class TextDesignerFigure extends AbstractDesignerFigure implements IEditableFigure, IAligningFigure {

	/** The inner label figure. */
	public LabelWithFrame text;
	/** Customized editor to handle textual changes. */
	private NavRuleEditorPopup ruleEditor;
	/** Cached settings for single or multiline. */
	public boolean multiline;
	/** Drop target for rules. */
	private IDropTarget ruleDropTarget;

	/**
	 * The inner label is created once and is the only child. It carries text, colours and
	 * preferred size.
	 */
	public TextDesignerFigure(TextFacade facade) {
		super(facade);
		add(text = new LabelWithFrame());
		text.alignment = 1;
	}


	/**
	 * Provide a copy of the figure using a unique facade. The {@link #multiline} setting is not set
	 * by the fresh constructor call and thus it is copied to the new instance and its new facade.
	 * @see #prepareDefaultFigure(String, boolean)
	 * @see #refreshFromFacade(TextFacade)
	 */
	@Override
	public AbstractDesignerFigure getCopy() {
		// A copy of a facade-less figure gets a new facade plus the default text. Otherwise
		// multiline and the text come from the source facade.
		TextFacade facadeCopy = (facade != null) ? (TextFacade) facade.getCopy() : new TextFacade(null,null);
		TextDesignerFigure figure = new TextDesignerFigure(facadeCopy);
		if (facade == null) {
			facadeCopy.multiline = multiline;
			figure.prepareDefaultFigure(I18NMessages.getMessage(I18NKeys.defaultTextText),multiline);
			Dimension size = figure.getPreferredSize();
			// A multiline default is twice the single line height, e.g. 20 becomes 40.
			if (multiline) size.height *= 2;
			figure.setSize(size);
		}
		else figure.refreshFromFacade((TextFacade)facade);
		return figure;
	}

	
	/** @return The i18n key with the tooltip key. */
	@Override
	public I18NKeys getDescription() {
		// The tooltip depends on the cached multiline flag, so it is only current after a refresh
		// or prepare.
		return multiline ? I18NKeys.textMultilineTooltip : I18NKeys.textSinglelineTooltip;
	}


	/**
	 * Set up properties and atributes for a normal, single or multiline figure. The text
	 * attribute will be set to the default for empty labels.
	 * @param txt The label text maximally shown in the text designer figure.
	 * @param multiline Representing multiline beahviour?
	 */
	public void prepareDefaultFigure(String txt, boolean multiline) {
		this.multiline = multiline;
		text.setText(txt);
	}

	
	@Override
	public RGB getColor() {
		// The background is the first colour and the text colour is the second.
		return text.bgColor;
	}

	@Override
	public void setColor(RGB rgb) {
		text.bgColor = rgb;
	}

	@Override
	public RGB getSecondColor() {
		return text.fgColor;
	}

	@Override
	public void setSecondColor(RGB rgb) {
		text.fgColor = rgb;
	}

	@Override
	public int getAlignment() {
		// Horizontal and vertical bits do not overlap, so OR-ing loses nothing; setAlignment
		// splits them again.
		return ((IFormattedFacade)facade).getHAlignment() | ((IFormattedFacade)facade).getVAlignment();
	}

	@Override
	public void setAlignment(int alignment, boolean follower) {
		// split the combined value into horizontal and vertical alignment bits
		int hAlign = alignment & 7;
		// Mask 7 keeps bits 0 to 2 and mask 0x38 keeps bits 3 to 5, e.g. 0x0A gives hAlign 2 and
		// vAlign 8.
		int vAlign = alignment & 0x38;
		((IFormattedFacade)facade).setAlignment(hAlign, vAlign, true, follower);		
	}

	
	@Override
	public String[] getPropertyList() {
		return new String[] {"X", "Y", "W", "H",  "Text", "Background color", "Text color"};
	}

	
	@Override
	public String getPropertyString(String ptype) {
		if (ptype.equals("Text")) {
			return text.getText();
		}			
		else if (ptype.equals("Background color") && text.bgColor != null)
			return text.bgColor.getColorString();
		else if (ptype.equals("Text color") && text.fgColor != null)
			return text.fgColor.getColorString();
		else return super.getPropertyString(ptype);
	}

	
	@Override
	public void refresh() {
		// The facade is read first, so multiline is current when setBounds runs during the
		// superclass refresh.
		refreshFromFacade((TextFacade)facade);
		super.refresh();
	}

	
	/**
	 * Read the internal settings from the facade. An empty or missing text is
	 * replaced by the default label text.
	 */
	private void refreshFromFacade(TextFacade facade) {
		multiline = facade.multiline;
		String txt = facade.getText();
		// A null or empty text shows the default label text, so the figure never appears blank.
		if (txt == null || txt.isEmpty()) txt = I18NMessages.getMessage(I18NKeys.defaultTextText);
		text.setText(txt);
	}


	/** Size the inner label to the figure bounds. */
	protected void layout() {
		text.setSize(bounds.getSize());
	}

	
	/**
	 * Delegate to the <code>text</code> label preferred size method, which will consider
	 * the whole area of this figures. 
	 * @see de.evbenia.core.ui.figures.LabelWithFrame#getPreferredSize(int, int)
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {
		return text.getPreferredSize(wHint,hHint);
	}
	
	
	/** @see de.evbenia.forms.ui.config.view.AbstractDesignerFigure#setBounds(de.evbenia.core.graphics.Rectangle) */
	@Override
	public void setBounds(Rectangle rect) {
		// In single line mode the requested height is ignored and replaced by the label's
		// preferred height. The passed rectangle itself is modified.
		if (!multiline) rect.height = text.getPreferredSize().height;
		super.setBounds(rect);
	}

	
	/** Interface support. @see de.evbenia.forms.ui.config.view.IEditableFigure#enableEdit(de.evbenia.core.ui.system.events.MouseEvent) */
	@Override
	public void enableEdit(MouseEvent me) {
		// The editor is created on the first edit and reused afterwards.
		if (ruleEditor == null) 
			ruleEditor = new NavRuleEditorPopup();		
		ruleEditor.startEditing(text,(TextFacade)facade,me);
	}

	
	/** Interface support. @see de.evbenia.forms.ui.config.view.IEditableFigure#addEditListener(de.evbenia.core.ui.text.EditListener) */
	@Override
	public void addEditListener(EditListener listener) {
		// ruleEditor exists only after enableEdit, so listeners can be added only after editing
		// has started.
		ruleEditor.addEditListener(listener);
	}

	
	/** @see de.evbenia.forms.ui.config.view.IEditableFigure#removeEditListener(de.evbenia.core.ui.text.EditListener) */
	@Override
	public void removeEditListener(EditListener listener) {
		if (ruleEditor != null) {
			ruleEditor.removeEditListener(listener);
			// An edit that left the text empty gets the default label text back.
			if (text.getText().equals("")) // set text attributes to non-empty default label
				text.setText(I18NMessages.getMessage(I18NKeys.defaultTextText));
		}
	}
	
	
	/** @return The lazily created drop target for rules. */
	public IDropTarget getDropTarget(Point pt, ActivityContext ctx) {
		// One drop target is created on first use and returned for every point.
		if (ruleDropTarget == null)
			ruleDropTarget = new RuleDropTarget((RuledLabelFacade)facade);
		return ruleDropTarget;		
	}
	
}
