package de.evbenia.forms.ui.view.editors;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EditabilityTester;

import java.util.List;

/**
 * Manages all {@link IFormFieldEditor} instances for all kinds of {@link FormField}s.
 */
public class FormFieldEditorFactory {

	private FreeTextFormFieldEditor textTemplate;

	/**
	 * Creates the instance and its editor templates.
	 */
	public FormFieldEditorFactory() {
		createEditorTemplates();
	}

	private void createEditorTemplates() {
		textTemplate = new FreeTextFormFieldEditor(true);
	}

	/**
	 * Looks up the right {@link IFormFieldEditor} instance for a certain element. The
	 * return value can be <code>null</code>, iff the element should not be editable.
	 * 
	 * @param eeElement the element (type info) to provide the editor 
	 * @param eClause the clause to test
	 * @param defElements the list of defined elements of this class
	 * @param ctx the current evaluation context
	 * @return the {@link IFormFieldEditor} or <code>null</code>, if no editor is needed
	 */
	public IFormFieldEditor getEditorTemplate(IOperand eeElement, 
		EvaluationResultSegment eClause, List<IElement> defElements, EvaluationContext ctx) {
		// Editability is tested first, so a non-editable operand never gets an editor, whatever
		// its type.
		EditabilityCheckResult record = EditabilityTester.testPropertyEditability(eeElement, true);
		if (!record.isEditable()) {
			return null;
		}
		// Only type 5 maps to an editor and every other type yields null. All such elements share
		// the one multiline template, so callers reuse it rather than own it.
		switch(record.type) {
		case 5:
			return textTemplate;
		default: 
			return null;
		}
	}

	/**
	 * Releases the factory; nothing to clean up at present.
	 */
	public void dispose() {
	}

}
