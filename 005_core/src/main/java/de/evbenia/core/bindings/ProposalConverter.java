/*
 * A string binding that shows a property's value as text and turns a chosen entry back into a
 * value of the property's type. String values pass through unchanged, while other values go
 * through the formatter, whose result may be a StringExpression, an II18nMsg or any other object.
 * valueSelected() builds the selection from text through the creator.
 */
package de.evbenia.core.bindings;

import de.evbenia.core.logging.II18nMsg;

import java.util.function.Function;

import javafx.beans.binding.StringBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.Property;

public class ProposalConverter<T> extends StringBinding {

    public final Property<T > prop;
    private Function<String,T> creator;
    private Function<T,Object> formatter;
    private T selected;
    private boolean bound;

    public ProposalConverter(Property<T> prop, Function<String,T> creator, Function<T,Object> formatter) {
        this.prop = prop;
        this.creator = creator;
        bind(prop);
        this.formatter = formatter;
    }



    protected String computeValue() {
        T value = prop.getValue();
        // String values skip the formatter entirely.
        if (value instanceof String) return (String)value;
        try {
            Object label = value != null ? formatter.apply(value) : null;
            // This expression's current value is read but not bound, so later changes to it do not
            // trigger a recompute.
            if (label instanceof StringExpression) {
                return ((StringExpression) label).get();
            } else if (label instanceof II18nMsg) {
                // Only the first II18nMsg label gets its text bound; the text of later labels is
                // read but not observed.
                if (!bound) {
                    bind(((II18nMsg) label).text());
                    bound = true;
                }
                return (((II18nMsg)label).getText());
            } else {
                return label != null ? label.toString() : "";
            }

        } catch (Exception e) {
            // Any failure in the formatter or the label yields an empty string.
            e.printStackTrace();
            return "";
        }

    }

    public void valueSelected(Object value) {
        try {
            if (value instanceof String) {
                selected = creator.apply((String)value);
            } else {
                // This is an unchecked cast, so a value of the wrong type shows up only where
                // getSelected()'s result is used. If the creator throws, selected keeps its
                // previous value.
                selected = (T)value;
            }
        } catch (Exception e) {

        }
    }

    public T getSelected() {
        return selected;
    }

    public T getElement() {
        return prop.getValue();
    }

    /**
     * Because prop is a dependency, this also invalidates the displayed text.
     */
    public void setElement(T value) {
        prop.setValue(value);
    }
}
