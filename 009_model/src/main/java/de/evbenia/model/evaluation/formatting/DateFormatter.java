/*
 * Formats and parses dates with a SimpleDateFormat that is either the instance's own, inherited
 * from a parent formatter through an ObjectBinding, or taken from the shared default instance. A
 * null format means no own pattern, and getFormat then walks up the parents to the default.
 * patternProperty is the editing view: reading yields the own pattern, empty text when a parent
 * supplies it, or the default pattern string; writing blank, the parent's visible pattern or the
 * default pattern clears the own format. Instances built with the one- or two-argument
 * constructors also follow language changes.
 */
package de.evbenia.model.evaluation.formatting;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.IEventListener;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DateFormatter implements IEvalResultFormatter {
	
	/**
	 * Lazily created shared instance holding the locale default format; setPattern returns early
	 * for it.
	 */
	private static DateFormatter DEFAULT;
	
	private IEventListener languageListener = data->adaptLocale();
	public StringProperty patternProperty = new SimpleStringProperty() {
		@Override
		public String get() {
			// Calling super.get() marks the JavaFX property valid again so later sets fire
			// invalidation events, while the returned value is computed from format.
			super.get();
			if(format!=null) { 
				return DateUtil.adaptPatternForEditor(format.toPattern()); 
			} else {
				// no custom format defined: empty if a parent defines it, otherwise the default pattern
				if(getParentFormatter()!=null) {
					return ""; // indicate defined by parent
				} else {
					return DateUtil.getDefaultPatternString();
				}
			}
		}
		@Override
		public void set(String pattern) {
			if(pattern==null || pattern.isBlank()) {
				format = null;
			} else {
				pattern = pattern.trim();
				IEvalResultFormatter formatter = getParentFormatter();
				// The && binds tighter, so this clears format when a parent exists and the pattern
				// equals its visible pattern, or when it equals the default pattern string
				// regardless of parent.
				if(formatter!=null && pattern.equals(formatter.getVisiblePattern()) || pattern.equals(DateUtil.getDefaultPatternString())) {
					format = null;
				} else {
					setPattern(pattern);
				}
			}
			super.set(pattern);
		}
	};
	private ObjectBinding<IEvalResultFormatter> parent;
	private SimpleDateFormat format;
	private IEvalResultFormatter getParentFormatter() {
		return parent!=null ? parent.get() : null;
	}
	@Override
	public void setParent(ObjectBinding<IEvalResultFormatter> parent) { 
		this.parent = parent;
		// defaultFormat depends on the parent, so it is invalidated whenever the parent changes.
		defaultFormat.invalidate(); 
	}
	/**
	 * Fallback parser using the locale default pattern; replaced in adaptLocale.
	 */
	private SimpleDateFormat parseFormat = new SimpleDateFormat(DateUtil.getDefaultPattern());
	public final StringBinding defaultFormat = Bindings.createStringBinding(()->{
		IEvalResultFormatter formatter = getParentFormatter();
		return formatter!=null ? formatter.getVisiblePattern() : DateUtil.getDefaultPatternString();
	});
	private BooleanExpression enablement;

	/**
	 * Unlike the one-argument constructor, this one registers no language listener, so copies made
	 * by getCopy do not react to language changes.
	 */
	public DateFormatter(String pattern, boolean temporary) {
		setPattern(pattern);
	}
	
	public DateFormatter(String pattern) {
		setPattern(pattern);		
		I18NMessages.languageListeners.addListener(languageListener);
	}
	
	public DateFormatter(String pattern, BooleanExpression enablement) {
		this(pattern);
		this.enablement = enablement;
	}

	public static DateFormatter getDefault() {
		if(DEFAULT==null) {
			DEFAULT = new DateFormatter(null);
			// Assigned directly after construction because setPattern ignores the default
			// instance.
			DEFAULT.format = DateUtil.getDefaultFormat();
		}
		return DEFAULT;
	}

	@Override
	public DateFormatter getCopy(boolean temporary) {
		// The copy receives getPattern, which is empty when there is no own format or it equals
		// the default, leaving the copy without an own format.
		return new DateFormatter(getPattern(),temporary);
	}

	/**
	 * The default pattern string counts as good only for the default instance; otherwise blank
	 * text is good only without an own format, and any other text must equal the own pattern in
	 * editor form.
	 */
	public boolean isGoodFormat(String pattern) {
		if(DateUtil.getDefaultPatternString().equals(pattern)) {
			if(this == getDefault()) { return true; }
			return false;
		} else {
			if(format==null) {
				if(pattern==null || "".equals(pattern.trim())) {
					return true;
				} else {
					return false;
				}
			}
			return DateUtil.adaptPatternForEditor(format.toPattern()).equals(pattern);
		}		
	}
	
	@Override
	public String getPattern() {
		// Empty both without an own format and when the own pattern equals the locale default
		// pattern.
		if(format==null) {
			return "";
		} else {
			String pattern = format.toPattern();
			if(DateUtil.getDefaultPattern().equals(pattern)) {
				return "";
			} else {
				return DateUtil.adaptPatternForEditor(pattern);
			}
		}
	}

	@Override
	public void setPattern(String pattern) {
		if(this==DEFAULT) { return; }
		if(pattern==null || pattern.isBlank()) {
			format = null;
		} else {
			// SimpleDateFormat throws IllegalArgumentException on an invalid pattern; format then
			// becomes null and the inherited pattern applies.
			pattern = DateUtil.validatePattern(pattern);
			try {
				format = new SimpleDateFormat(pattern);
			} catch (IllegalArgumentException e) {
				format = null;
			}
		}
	}	

	@Override
	public boolean isDefaultPattern() {
		// True whenever there is no own format, even if a parent carries a custom pattern.
		if(format==null) { 
			return true; 
		}
		return false;
	}




	@Override
	public String getVisiblePattern() {
		return patternProperty.get();
	}

	public String getAppliedPattern() {
		return DateUtil.adaptPatternForEditor(getFormat().toPattern());
	}
	
	@Override
	public void editPattern(String pattern) {
		patternProperty.set(pattern);
	}
	
	private void adaptLocale() {
		// language has changed, check patterns
		String newDflt = DateUtil.getDefaultPattern(); 
		// A format equal to the previous default, still held by parseFormat, is switched to the
		// new default; custom patterns are kept.
		if(format!=null && format.toPattern().equals(parseFormat.toPattern())) {
			format = new SimpleDateFormat(newDflt);
		}
		parseFormat = new SimpleDateFormat(newDflt);
		defaultFormat.invalidate();
	}

	@Override
	public void addListener(InvalidationListener listener) {
		patternProperty.addListener(listener);
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		patternProperty.removeListener(listener);
	}
	
	@Override
	public BooleanExpression enablement() {
		return enablement;
	}
	
	@Override
	public String format(IElement element) {
		if(element==null) { return ""; }
		// Unwraps nested data wrappers until a plain element remains.
		while( element instanceof IDataWrapper ) {
			element = (IElement)((IDataWrapper)element).getElement();
		}
		if(element instanceof DateElement && ((DateElement)element).isDefault()) {
			return "";
		} else {
			Object value = element.getValue();
			return format(value);
		}		
	}
	
	@Override
	public String format(Object value) {
		if(value instanceof DateElement) {
			value = ((DateElement)value).getValue();
		}
		// Numbers are treated as epoch milliseconds, so 0 becomes 1 January 1970 UTC.
		if(value instanceof Number) {
			value = new Date(((Number)value).longValue());
		}
		// Other values go through their text and parse; a failed parse leaves null, which yields
		// the not-a-date text.
		if(value!=null && !(value instanceof Date)) {
			value = parse(value.toString());
		}
		if(value instanceof Date) {
			SimpleDateFormat format = getFormat(); 
			// SimpleDateFormat is not thread safe
			synchronized (format) {
				return format.format((Date)value);
			}
		} else {
			return I18NKeys.notADate.getText();
		}
	}
	
	private SimpleDateFormat getFormat() {
		if(format!=null) {
			return format;
		} else {
			// The parent must be a DateFormatter, as it is cast here.
			DateFormatter formatter = (DateFormatter)getParentFormatter();
			if(formatter!=null) {
				return formatter.getFormat();
			} else {
				return getDefault().getFormat();
			}
		}
	}
	
	@Override
	public Date parse(String text) {
		try {
			// Tries the own format first and, when that throws ParseException, the locale default
			// parser; returns null if both fail.
			return DateUtil.parse(format, text);
		} catch (ParseException e) {
			try {
				return DateUtil.parse(parseFormat,text);
			} catch (ParseException e1) {
				return null;
			}			
		}
	}

}
