package de.evbenia.forms.ui.view.view;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.ui.figures.LabelWithFrame;
import de.evbenia.core.ui.system.events.KeyEvent;
import de.evbenia.core.ui.system.events.KeyListener;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.forms.ui.config.facades.RuledWidgetFacade;
import de.evbenia.forms.ui.config.facades.TextFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.forms.ui.view.control.FormField;
import de.evbenia.forms.ui.view.editors.IFormFieldEditor;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Display figure for a text field. A key press or a double click opens an editor for the field.
 */
public class TextDisplayFigure 
	extends AbstractDisplayFigure 
		implements IRuleBasedDisplayFigure {

	// --------------------------------------------------------
	
	/** The related field. */
	private FormField field;
	
	/** The label used for text display. */
	private LabelWithFrame text;
	
	// --------------------------------------------------------
	
	/**
	 * Create a new figure.
	 * @param facade The related facade.
	 */
	public TextDisplayFigure(TextFacade facade) {
		super(facade);
		add(text = new LabelWithFrame());
		text.alignment = 1;
		
		// Hook all listeners
		hookListeners();
	}
	
	@Override
	public WidgetFacade getFacade() {
		return facade;
	}
	
	@Override
	public void refresh() {
		setBounds(facade.getRelBounds());
	}
	
	@Override
	public void setContent(FormField field) {
		// The field is stored even when null. Editing dereferences it, so a non-null field must be
		// set before any key or mouse input arrives.
		this.field = field;
		if (field != null)
			text.setText(field.text);
	}
	
	@Override
	protected void layout() {
		text.setSize(bounds.getSize());
	}
	
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		return text.getPreferredSize(wHint, hHint);
	}
	
	/**
	 * Start cell editing on a key press or a mouse double click.
	 */
	private void hookListeners() {
		addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent ke) {
				// Any key starts editing. The key is then forwarded to the editor so the typed
				// character is not lost.
				startCellEditing(null, ke);
			}
		});
		
		addMouseListener(new MouseListener() {
			@Override
			public boolean mouseDoubleClicked(MouseEvent me) {
				startCellEditing(me, null);
				// Returning true marks the double click as handled.
				return true;
			}
		});
	}
	
	/**
	 * Setup the cell editor.
	 * @param me The initial mouse event (can be null).
	 * @param ke The initial key event (can be null).
	 */
	private void startCellEditing(MouseEvent me, KeyEvent ke) {
		EvaluationResultSegment element = field.section.element;
		List<IElement> elements = field.elements;
		
		// Find best context to get access to all data
		EvaluationContext ctx = element != null 
				? element.getClosestLineContext()
				: null;
		if (ctx == null)
			ctx = getPane().mgr.getViewContext();
		
		IFormFieldEditor editTemplate = getPane().editorFactory.getEditorTemplate(
				((RuledWidgetFacade) facade).getCorrectPath(), element, elements, ctx);
		
		// Without an editor template for this path, nothing happens.
		if (editTemplate == null) return;
		
		// Content must be set before editing starts, and the initial key is inserted only after
		// the editor is running.
		editTemplate.setContent(field, this);
		editTemplate.startEditing(me);
		if (ke != null) { // Key event
			List<KeyEvent> keyEvents = new ArrayList<KeyEvent>();
			keyEvents.add(ke);
			editTemplate.insert(keyEvents);
		}
	}

}
