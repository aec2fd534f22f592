/*
 * Makes a ComboBox display its options through a caller supplied function, which may return a
 * StringExpression or any other object. In the drop-down list cells a StringExpression is bound
 * through FxWrapper, so the text follows later changes, while other results are shown via
 * toString. The box converter, used for the selected value, reads only the expression's current
 * value. fromString yields null for any text.
 */
package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.bindings.FxWrapper;

import java.util.function.Function;

import javafx.beans.binding.StringExpression;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.util.StringConverter;

/**
 * Integrates a <code>ComboBox</code>.
 */
public class ComboBoxSupport {

	/**
	 * Prepares the options of a <code>ComboBox</code> and initialises the wrapping with <code>FxWrapper</code>.
	 * 
	 * @param box combo box
	 * @param converter converter
	 * @param <T> option type
	 */
	public static <T> void prepareOptionsCells(ComboBox<T> box, Function<T, Object> converter) {
		box.setCellFactory(view -> {
			return new ListCell<T>() {
				@Override
                protected void updateItem(T item, boolean empty) {
                    // The base call comes first so the cell's item and empty state are updated
                    // before the text is set.
                    super.updateItem(item, empty);
                    
                    Object text = item != null ? converter.apply(item) : null;
                    if(text instanceof StringExpression) {
                    	if(item != null && !empty) {
                    		// Binding ties the cell text to the expression for as long as this
                    		// cell holds the item.
                    		textProperty().bind(new FxWrapper((StringExpression) text));
                    	} else {
                    		textProperty().unbind();
                    		setText(null);
                    	}
                    } else {
                    	if(item != null && !empty) {
                    		// A reused cell may still be bound from an earlier expression item,
                    		// and setting a bound property fails, so it is unbound first.
                    		textProperty().unbind();
                    		// A null converter result shows an empty string, while an empty cell
                    		// gets null text.
                    		setText(text != null ? text.toString() : "");
                    	} else {
                    		textProperty().unbind();
                    		setText(null);
                    	}
                    }
                }
			};
		});
		
		box.setConverter(new StringConverter<T>() {
			public String toString(T item) {
				Object text = item != null ? converter.apply(item) : null;
               	if(text instanceof StringExpression) {
                   	// Returns a snapshot of the current value, which does not follow later
                   	// changes.
                   	return ((StringExpression) text).get();
                } else {
                   	return text != null ? text.toString() : "";
                }
			}

			public T fromString(String string) {
				return null;
			}
		});
	}
	
}
