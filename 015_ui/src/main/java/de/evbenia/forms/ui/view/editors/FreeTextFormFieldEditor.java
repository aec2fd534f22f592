package de.evbenia.forms.ui.view.editors;

import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.popups.TextEditorPopup;
import de.evbenia.core.ui.system.events.KeyEvent;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.text.Text;
import de.evbenia.forms.ui.config.facades.RuledWidgetFacade;
import de.evbenia.forms.ui.view.control.FormField;
import de.evbenia.forms.ui.view.view.AbstractDisplayFigure;

import java.util.List;

/**
 * Special implementation of the {@link IFormFieldEditor} interface for free use (multiline)
 * text editing. The implementation is based upon the component {@link TextEditorPopup}.
 */
public class FreeTextFormFieldEditor extends TextEditorPopup implements IFormFieldEditor {
	
	/**
	 * The widget handled with this text editor.
	 */
	protected AbstractDisplayFigure widget;

	/**
	 * True iff the viewer is actually editing some text.
	 */
	protected boolean editing;
	
	private FormField field;

	/**
	 * Constructor creates a single line text editor.
	 */
	public FreeTextFormFieldEditor() {
		this(false);
	}

	/**
	 * Constructor creates a single or multiline editor as desired.
	 */
	public FreeTextFormFieldEditor(boolean multiline) {
		super(multiline);
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.evbenia.forms.ui.view.editors.IFormFieldEditor#setContent(de.evbenia.forms.ui.view.control.FormField, de.evbenia.forms.ui.view.view.AbstractDisplayFigure)
	 */
	@Override
	public void setContent(FormField field, AbstractDisplayFigure widget) {
		this.field = field;
		this.widget = widget;
		
		// Works on a copy so the translation leaves the widget's own bounds unchanged.
		Rectangle bnds = widget.bounds.getCopy();
		widget.translateFromParent(bnds);
		
		setBounds(bnds);
		
		// The popup cannot be resized smaller than the widget it covers.
		resizeTracker.minWidth = bnds.width;
		resizeTracker.minHeight = bnds.height;
	}
	
	public double getScale() {
		// Never below 1.0: no widget, or a widget scale of 0.5, gives 1.0, while 2.0 stays 2.0.
		double scale = widget != null ? widget.getScale() : 1.0;
		return scale > 1.0 ? scale : 1.0d;
	}
	
	protected Text createText() {
		Text newText = new Text("", multiline);
		newText.applyIfOneLine = true;
		return newText;
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.forms.ui.view.editors.IFormFieldEditor#startEditing(de.evbenia.core.ui.system.events.MouseEvent)
	 */
	@Override
	public void startEditing(MouseEvent me) {	
		// Needs setContent first, since widget and field are read here.
		super.startEditing(widget, getTextToEdit(), bounds, me);
		editing = true;
	}
	
	/**
	 * Retrieves the actual text from a {@link FormField}.
	 * 
	 * @return the edited text
	 */
	protected String getTextToEdit() {
		return field.text;
	}
	
	@Override
	public boolean finishEditing() {
		return handleApplyEditorValue();
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.forms.ui.view.editors.IFormFieldEditor#insert(java.util.List)
	 */
	@Override
	public void insert(List<KeyEvent> kes) {
		// Takes the first event out of the caller's list, so the list is changed and an empty list
		// throws. Unless that code is 113, the existing text is selected first so the typed keys
		// replace it. Events with code 10 or 113 never reach the text.
		KeyEvent ke = kes.remove(0);
		if (ke.code != 113) {
			text.selHandler.selectAll();
		}
		if (ke.code != 10 && ke.code != 113) {
			text.handleKeyPressed(ke);
		}
		for (KeyEvent other : kes) {
			if (other.code != 10 && other.code != 113) {
				text.handleKeyPressed(other);
			}
		}
	}

	@Override
	public void cleanup() {
		close();
	}

	/**
	 * Applies the value of the text widget to the field, if editing, and always
	 * reports success.
	 */
	protected boolean handleApplyEditorValue() {
		// Only the first call after startEditing writes the value; later calls just return true.
		// The trimmed text is stored for the field's element under the facade's path, so the
		// widget's facade must be a RuledWidgetFacade.
		if (editing) {
			editing = false;
			widget.getPane().mgr.setValue(field.section.element, ((RuledWidgetFacade)widget.facade).getCorrectPath(), 
				text.getText().trim());
			cleanup();
		}
		return true;
	}

	protected void handleCancel() {
		// Closes without writing the text back.
		editing = false;
		cleanup();
	}
}
