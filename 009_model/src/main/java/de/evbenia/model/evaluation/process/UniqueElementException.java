package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Message;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.List;

/**
 * Reports that a value of a unique property is already held by other elements. For an optionally
 * unique property the message tells that the change may continue.
 */
public class UniqueElementException extends CompositeProblemException {

	/**
	 * @param pd the unique property
	 * @param same the elements already holding the value
	 * @param value the value to set
	 */
	public UniqueElementException(PropertyDefinition pd, List<TypedElement> same, IFieldEntry value) {
		super(createMessage(pd, same, value));
	}

	private static Message createMessage(PropertyDefinition pd, List<TypedElement> same, IFieldEntry value) {
		EvaluationMessage key = pd.unique == PropertyDefinition.UNIQUE_MANDATORY ? EvaluationMessage.uniqueElements
				: EvaluationMessage.uniqueElementsContinue;
		return Message.createErrorMessage(null, new I18NMessage(key, pd.getName(), value, same), false, null);
	}
}
