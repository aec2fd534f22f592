package de.evbenia.core.bindings;

import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;

import java.util.List;
import java.util.function.Function;

import javafx.beans.Observable;
import javafx.beans.binding.StringBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;

/**
 * Converts the value of a property into a label. The label is either produced by a formatter or
 * looked up in a list of labels, using the index of the value in the values list, the integer value
 * itself or 1/0 for true/false.
 *
 * @param <T>
 */
public class FixValueConverter<T> extends StringBinding {
	public final ObservableValue<T> prop;
	private List<T> values;
	private II18nMsg[] labels;
	private Function<T, Object> formatter;
	private boolean bound;
	
	/**
	 * It is also possible to supply a formatting function. If the formatter returns a message, the binding is bound to its text once.
	 * 
	 * @param prop
	 * @param values
	 * @param formatter
	 */
	public FixValueConverter(Property<T> prop, List<T> values, Function<T,Object> formatter) {
		// The delegating constructor has already bound prop.
		this(prop, values);
		this.formatter = formatter;
	}

	/**
	 * 
	 * @param prop
	 * @param values must not be null
	 */
	public FixValueConverter(Property<T> prop, List<T> values) {
		// This check applies with or without a formatter.
		if(values==null) {
			throw new IllegalArgumentException("Values must be provided when using a formatter.");
		}
		
		this.prop = prop;
		this.bind(prop);
		this.values = values;
		
		// Default labels are created from the values.
		this.labels = new II18nMsg[values.size()];
		for(int i=0; i < values.size(); i++) {
			T e = values.get(i);
			this.labels[i] = new I18NWrapper(e!=null ? e.toString() : "");
		}
	}
	
	/**
	 * If no labels are given, labels are created from the values. In case of integer or boolean properties the values can be omitted, since the value is used as index into the labels.
	 * 
	 * @param prop
	 * @param values
	 * @param labels
	 */
	public FixValueConverter(ObservableValue<T> prop, List<T> values, II18nMsg ...labels) {
		// Integer and Boolean properties may omit values; the value itself then indexes the
		// labels.
		if(values==null && !(prop instanceof IntegerProperty) && !(prop instanceof BooleanProperty)) {
			throw new IllegalArgumentException("Values must be provided if not type Integer or Boolean");
		}
		
		this.prop = prop;
		this.bind(prop);
		this.values = values;
		this.labels = labels;
		
		// labels is null only if null is passed explicitly. An empty varargs call gives an empty
		// array.
		if(labels==null) {
			/*
			 * check for correct configuration 
			 */
			if(values==null) {
				throw new IllegalArgumentException("If no labels are provided, at least values must be provided.");
			} 
			
			/*
			 * create default values based on values list
			 */
			this.labels = new II18nMsg[values.size()]; 
			for(int i=0; i < values.size(); i++) {
				T e = values.get(i);
				// A null value gets an empty label.
				this.labels[i] = new I18NWrapper(e!=null ? e.toString() : "");
			}
		} else {			
			/*
			 * bind to the texts of the translatable labels so the value is recomputed when the shown label's text changes
			 */
			for(II18nMsg msg : labels) {
				// I18NWrapper labels are skipped.
				if(!(msg instanceof I18NWrapper)) {
					this.bind(msg.text());
				}
			}
		}
	}
	
	@Override
	protected String computeValue() {
		T t = this.prop.getValue();
		
		// String values are returned as they are, bypassing the formatter and the labels.
		if(t instanceof String) {
			return (String) t;
		}
		
		try {
			if(this.formatter!=null) {
				Object s = t!=null ? this.formatter.apply(t) : null;
				
				if(s instanceof StringExpression) {
					return ((StringExpression) s).get();
				} else if(s instanceof II18nMsg) {
					// Only the text of the first message returned is bound. Later messages are
					// read but not observed.
					if(!this.bound) {
						this.bind(((II18nMsg) s).text());
						 this.bound = true;
					}
					
					return ((II18nMsg) s).getText();
				}
	
				return s!=null ? s.toString() : "";
			} else {
				// i stays -1 when the value is missing or of another type. Example: values [A, B]
				// with value C gives -1, the index fails and the binding yields null. For
				// Booleans, true selects labels[1] and false selects labels[0].
				int i = -1;
							
				if(this.values!=null) {
					i = this.values.indexOf(t);
				} else if(t instanceof Number) {
					i = ((Number) t).intValue();
				} else if(t instanceof Boolean) {
					i = ((Boolean) t) ? 1 : 0;
				} 
				
				return this.labels[i].getText();
			} 
		} catch(Exception e) {
			return null;
		}
	}
	
	public T getElement() {
		return this.prop.getValue();
	}
	
	public void setElement(T value) {
		// Read-only values ignore setElement.
		if(this.prop instanceof WritableValue) {
			((WritableValue<T>) this.prop).setValue(value);
		}		
	}
	
}
