package de.evbenia.model.evaluation.formatting;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Formats values as plain text, or through the property definition's value list when it has one.
 */
public class ToStringFormatter implements IEvalResultFormatter {

	public static final String MULTILINE = "multiline";

	private final PropertyDefinition pd;


	public final BooleanProperty multiLine = new MultiLine() ;

	// multiline if this or the parent formatter is multiline
	private class MultiLine extends SimpleBooleanProperty {
		public boolean getSelf() {
			return super.get();
		}
		@Override
		public boolean get() {
			IEvalResultFormatter parent = getParentFormatter();
			boolean pmulti = (parent instanceof ToStringFormatter && ((ToStringFormatter)parent).multiLine.get());
			if (pmulti || super.get()) {
				return true;
			}
			return false;
		}
		@Override
		public void set(boolean newValue) {
			IEvalResultFormatter parent = getParentFormatter();
			boolean pmulti = (parent instanceof ToStringFormatter && ((ToStringFormatter)parent).multiLine.get());
			// The own flag stays true only while the parent is not multiline. A multiline parent
			// still makes get() return true.
			if (pmulti==newValue) newValue = false;
			super.set(newValue);
		}
		// passes a change of the parent's flag on to the listeners
		void parentChanged() {
			fireValueChangedEvent();
		}
	}


	private ChangeListener<Boolean> multiListener = (obs, o, multi) -> onMultiChanged( obs, o, multi );


	private ChangeListener<IEvalResultFormatter> parentListener = (obs, old, nParent) -> onParentChanged( obs, old, nParent);


	/**
	 * parent formatter to get the pattern from
	 *
	 * <p>- has this formatter no own individual format, it takes the pattern from the parent formatter (if there is one)
	 * - setting a pattern equal to the pattern of the parent formatter, deletes the individual format then
	 */
	private ObjectBinding<IEvalResultFormatter> parent;

	private BooleanExpression enablement;


	public ToStringFormatter(PropertyDefinition pd) {
		this.pd = pd;
	}

	public ToStringFormatter(PropertyDefinition pd, BooleanExpression enablement) {
		this.pd = pd;
		this.enablement = enablement;
	}




	@Override
	public ToStringFormatter getCopy(boolean temporary) {
		// The copy carries only the property definition, not the multiline flag, parent or
		// enablement.
		return new ToStringFormatter(pd);
	}

	private IEvalResultFormatter getParentFormatter() {
		return (parent != null) ? parent.get() : null;
	}


	@Override
	public void setParent(ObjectBinding<IEvalResultFormatter> parent) {
		// The listener is removed from the previous binding so that a replaced parent no longer
		// drives this formatter.
		if (this.parent != null) {
			this.parent.removeListener(parentListener);
		}
		this.parent = parent;
		if (parent != null) {
			parent.addListener(parentListener);
		}
	}
	public void setMultiline(boolean value) {
		multiLine.set(value);
	}



	@Override
	public String getPattern() {
		// Only the own flag is stored, so multiline inherited from the parent is never saved here.
		return ((MultiLine) multiLine).getSelf() ? MULTILINE : "";
	}

	@Override
	public void setPattern(String pattern) {
		multiLine.set(MULTILINE.equals(pattern));
	}


	@Override
	public boolean isDefaultPattern() {
		// Any parent makes the pattern count as default, whatever the own flag says.
		if (parent!=null) {return true;}
		return false;
	}

	@Override
	public String getVisiblePattern() {
		return getPattern();
	}

	@Override
	public void editPattern(String pattern) {
		setPattern(pattern);
	}


	@Override
	public void addListener(InvalidationListener listener) {
		multiLine.addListener(listener);
	}


	@Override
	public void removeListener(InvalidationListener listener) {
		multiLine.removeListener(listener);
	}


	@Override
	public BooleanExpression enablement() {
		return enablement;
	}


	@Override
	public String format(IElement element) {
		// Values from the definition's value list are returned without tab or line-break
		// adaptation.
		if (pd!=null && pd.hasValues()) {
			return pd.getAdaptedValue(element);
		}
		return adaptMultiline((element != null) ? element.getStringValue() : "");
	}

	@Override
	public String format(Object value) {
		if (pd!=null && pd.hasValues()) {
			return pd.getAdaptedValue(value);
		}
		return adaptMultiline((value != null) ? value.toString() : "");
	}

	private String adaptMultiline(String text) {
		if (text.contains("\t")) {
			text = text.replaceAll("\t", "    ");	// 4 spaces
		}
		if (!multiLine.get() && (text.contains("\n")||text.contains("\r"))) {
			// "\r\n" is matched first, so a CRLF pair becomes a single space, e.g. "a\r\nb"
			// becomes "a b".
			text = text.replaceAll("\r\n|\r|\n", " ");
		}
		return text;
	}


	@Override
	public Object parse(String txt) {
		return txt;
	}


	/**
	 * Because set() compares against the parent, relaying the parent's new value always stores
	 * false. For example, when the parent turns true, set(true) sees an equal parent value and
	 * stores false. An own flag that was false already stays unchanged, so the parent's change is
	 * passed on to the listeners directly.
	 */
	private void onMultiChanged(ObservableValue obs, Boolean o, Boolean m) {
		if (m!=null) {
			boolean self = ((MultiLine) multiLine).getSelf();
			multiLine.set(m);
			if (!self) ((MultiLine) multiLine).parentChanged();
		}
	}

	private void onParentChanged(ObservableValue obs, IEvalResultFormatter o, IEvalResultFormatter m) {
		// Detaching from the old parent first means only the current parent's multiline flag is
		// followed.
		if (o instanceof ToStringFormatter) {
			((ToStringFormatter)o).multiLine.removeListener(multiListener);
		}
		if (m instanceof ToStringFormatter) {
			BindUtils.addAndRunListener(((ToStringFormatter)m).multiLine, multiListener);
		}
	}
}
