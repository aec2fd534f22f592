/*
 * Contract for turning evaluation results into text and parsing text back, with an editable
 * pattern possibly inherited from a parent formatter; Observable lets callers listen for pattern
 * changes.
 */
package de.evbenia.model.evaluation.formatting;

import de.evbenia.model.elements.entities.IElement;

import javafx.beans.Observable;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;

public interface IEvalResultFormatter extends Observable {
	
	public String format(IElement element);
	public String format(Object value);
	public String getPattern();
	public void setPattern(String pattern);
	/**
	 * Pattern as shown for editing, which may differ from getPattern.
	 */
	public String getVisiblePattern();
	public void editPattern(String pattern);
	public boolean isDefaultPattern();
	public void setParent(ObjectBinding<IEvalResultFormatter> parent);
	public Object parse(String text);
	public IEvalResultFormatter getCopy(boolean temporary);
	public BooleanExpression enablement();
	
}
