package de.evbenia.model.evaluation.formatting;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.IEventListener;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Formatter for numeric values (integer or decimals).
 * A ui editor control needs to call getCopy in order to don't affecting
 * other instances (when changing the formatter pattern und locale).
 *
 */
public class NumberFormatter implements IEvalResultFormatter {

	private static final String DEFAULT_INTEGER_PATTERN = "#0";
	private static final String DEFAULT_DECIMAL_PATTERN = "#,##0.00";
	private static final String[] LOCALE_TEXTS = {"SYSTEM", "DE","EN","FR"};

	private static DecimalFormat intDeflt;
	private static DecimalFormat deflt;


	private static final IEventListener languageListener = (data) -> {
		// The shared decimal default is rebuilt for the new language that the event carries.
		deflt = (DecimalFormat) DecimalFormat.getInstance( new Locale((String)data.getData()));
		deflt.applyPattern(DEFAULT_DECIMAL_PATTERN);
	};


	private final IEventListener adaptLocaleListener = (data) ->  {adaptLocale();};


	// could contain a individual format
	private final ObjectProperty<DecimalFormat> formatProp = new SimpleObjectProperty<>();
	// pattern between the class-wide default and this individual format
	// may the user select a new pattern after resetting to the class-wide default, reset this individual format to use then (again) the class-wide default
	public StringProperty patternProperty = new SimpleStringProperty() {
		// we're only interested in changes to format (ignoring parent changes)
		{formatProp.addListener((InvalidationListener) (ev) -> fireValueChangedEvent() );  }
		@Override
		public String get() {
			// The value from super.get() is discarded; the call only marks the base property valid
			// again, so later invalidations keep reaching listeners.
			super.get();
			DecimalFormat format = formatProp.get();
			if (format != null) {
				return format.toLocalizedPattern();
			} else {
				// With a parent but no own format, an empty string is returned, not the parent's
				// pattern.
				if (parent!=null) {return "";}
				else { return getDefaultFormat().toLocalizedPattern();
				}
			}
		}
		@Override
		public void set(String pattern) {
			if (pattern != null && !pattern.isBlank()) {
				pattern = pattern.trim();
				IEvalResultFormatter parent = getParentFormatter();
				// equals a pattern of the parent formatter?
				// Than don't set an individual format.
				if (!(parent!=null && pattern.equals(parent.getVisiblePattern())) && !pattern.equals(getDefaultFormat().toLocalizedPattern())) {
					//fine... new individual format
					DecimalFormat format = formatProp.get();
					if (format==null) {
						format = createFormat();
					}
					try {
						// A pattern that is not valid is reported to the user. The format then
						// keeps its earlier pattern, and the range check below still decides
						// whether it is kept.
						format.applyLocalizedPattern(pattern);
					} catch (IllegalArgumentException e) {
						Logger.showMessage(new I18NWrapper(e.getLocalizedMessage()));
					}
					if (format.getMinimumIntegerDigits() > 0 && format.getMaximumFractionDigits() <= 20
							&& format.getMinimumFractionDigits() >= 0) {
						formatProp.set(format);
					} else {	// seems to be a invalid pattern
						formatProp.set(null);
					}

				} else {
					formatProp.set(null);
				}
			} else {
				formatProp.set(null);
			}

			// The stored string is never read back, since get() rebuilds the pattern from
			// formatProp. This call only records the change and notifies listeners, and it may
			// store null.
			super.set(pattern);
		}
	};


	// used for language-independent comparisons / storage (instead the local-specific decimal signs eg. "#.###,00")
	private Locale locale;
	/**
	 * Holds only the individual, unsaved locale. An empty string deletes this individual locale.
	 * (Otherwise it should return the language for the current/default locale.)
	 */
	public StringProperty localeProperty = new SimpleStringProperty() {
		@Override
		public String get() {
			super.get();
			// may the default locale, not being set... - is used for comparing data
			return (locale!=null) ? locale.getLanguage().toUpperCase() : LOCALE_TEXTS[0];
		}
		@Override
		public void set(String locale) {
			// don't set an unchanged locale
			if (!(formatProp.get() != null && NumberFormatter.this.locale != null && (""
					.equals(locale) && Locale.getDefault().equals(NumberFormatter.this.locale) || NumberFormatter.this.locale
							.getLanguage().equalsIgnoreCase(locale))
					)) {
				// An empty string clears the own locale, so createFormat falls back to the I18N
				// language.
				NumberFormatter.this.locale = !"".equals(locale) ? new Locale(locale) : null;
				adaptLocale();
				super.set(locale);
			}
		}
	};
	// adapting the locale for the current format (dropped if equal to the default format)
	private synchronized void adaptLocale() {
		DecimalFormat format = formatProp.get();
		String pattern = null;
		if (format!=null) {
			// The non-localized pattern is taken so that it can be reapplied under the new
			// locale's symbols. For example, "#,##0.00" shows as "#.##0,00" for DE.
			pattern = format.toPattern();
		}
		format = createFormat();
		if (pattern==null) {
			pattern = (isInteger) ? DEFAULT_INTEGER_PATTERN : DEFAULT_DECIMAL_PATTERN;
		}
		format.applyPattern(pattern);
		pattern = format.toLocalizedPattern();
		String defpattern = getDefaultFormat().toLocalizedPattern();
		// A result equal to the default is dropped, so the formatter follows the shared default
		// again.
		formatProp.set((pattern.equals(defpattern)) ? null : format);
	}

	private DecimalFormat createFormat() {
		return (DecimalFormat)DecimalFormat.getInstance(locale != null ? locale
				: new Locale(I18NMessages.getLanguage()));
	}

	/**
	 * @return an identifiable list of possible locales for this formatter
	 */
	public List<String> getLocales() {
		// The list is a fixed-size view of the shared array.
		return Arrays.asList(LOCALE_TEXTS);
	}



	/**
	 * Option for removing 0-values.
	 */
	public final BooleanProperty no0Values = new SimpleBooleanProperty();

	private boolean isInteger;



	/**
	 * parent formatter to get the pattern from
	 *
	 * <p>- has this formatter no own individual format, it takes the pattern from the parent formatter (if there is one)
	 * - setting a pattern equal to the pattern of the parent formatter, deletes the individual format then
	 */
	private ObjectBinding<IEvalResultFormatter> parent;



	public NumberFormatter(String pattern, boolean isInteger) {
		this(pattern, isInteger, false);
	}


	/**
	 * @param temporary - if true, it is not added to the I18NMessages.languageListeners
	 */
	public NumberFormatter(String pattern, boolean isInteger, boolean temporary) {
		this.isInteger = isInteger;
		setPattern(pattern);
		// considering language changes (changes the default locale)
		if (!temporary) {I18NMessages.languageListeners.addListener(adaptLocaleListener);};
	}


	public NumberFormatter(String pattern, boolean isInteger, BooleanExpression enablement) {
		this.isInteger = isInteger;
		this.enablement = enablement;
		setPattern(pattern);
	}


	@Override
	public NumberFormatter getCopy(boolean temporary) {
		// The copy gets only the pattern and locale, not the parent, enablement or no0Values.
		NumberFormatter nf = new NumberFormatter(getPattern(), isInteger, temporary);
		nf.setLocale(locale != null ? getLocale() : "");
		return nf;
	}


	private IEvalResultFormatter getParentFormatter() {
		return (parent != null) ? parent.get() : null;
	}

	@Override
	public void setParent(ObjectBinding<IEvalResultFormatter> parent) {
		this.parent = parent;
		defaultFormat.invalidate();
	}


	@Override
	public boolean isDefaultPattern() {
		if (formatProp.get()==null) {return true;}
		return false;
	}


	/**
	 * @return - the default pattern independent of this formatter (used when reseting this format to the default)
	 * - it is shared between NumberFormatter instances (caused by static variables intDeflt and deflt and it changes with changing the language)
	 */
	private DecimalFormat getDefaultFormat() {
		if (isInteger) {
			if (intDeflt==null) {
				// The integer default uses the JVM default locale, not the I18N language, and no
				// language listener updates it.
				intDeflt = (DecimalFormat) DecimalFormat.getInstance();
				intDeflt.applyPattern(DEFAULT_INTEGER_PATTERN);
			}
			return intDeflt;
		} else {
			if (deflt==null) {
				deflt = (DecimalFormat) DecimalFormat.getInstance(new Locale(I18NMessages.getLanguage()));
				deflt.applyPattern(DEFAULT_DECIMAL_PATTERN);
				I18NMessages.languageListeners.addListener(languageListener);
			}
			return deflt;
		}
	}

	/**
	 * This binding depends only on localeProperty, so setParent and setInteger must invalidate it
	 * by hand.
	 */
	public final StringBinding defaultFormat = Bindings.createStringBinding(() -> {
		IEvalResultFormatter parent = NumberFormatter.this.getParentFormatter();
		return (parent!=null) ? parent.getVisiblePattern() : getDefaultFormat().toLocalizedPattern();}
	,localeProperty	);

	private BooleanExpression enablement;

	/**
	 * @return the pattern including parent pattern or default value (if no individual or parent pattern)
	 */
	@Override
	public String getVisiblePattern() {
		return patternProperty.get();
	}

	public boolean isInteger() {
		return isInteger;
	}
	public void setInteger(boolean isInteger) {
		this.isInteger = isInteger;
		defaultFormat.invalidate();
	}


	String getLocale() {
		return localeProperty.get();
	}

	@Override
	public String getPattern() {
		DecimalFormat format = formatProp.get();
		// This is the storage form. It is "" without an own format, the localized pattern plus '|'
		// plus the language when a locale is set (e.g. "#.##0,00|DE"), and otherwise the
		// non-localized pattern.
		return (format==null) ? "" : (locale!=null) ? format.toLocalizedPattern()+'|'+locale.getLanguage().toUpperCase() : format.toPattern();
	}

	@Override
	public void setPattern(String pattern) {
		if (pattern!=null && !"".equals(pattern.trim())) {
			DecimalFormat format = null;
			String[] split = pattern.split("\\|");
			if (split.length > 1) {
				// The locale is set first so that the localized pattern below is read with that
				// locale's symbols.
				setLocale(split[1]);
				format = formatProp.get();
				if (format==null) {
					format = createFormat();
				}
				format.applyLocalizedPattern(split[0]);
			} else {
				setLocale("");
				format = formatProp.get();
				if (format==null) {
					format = createFormat();
				}
				format.applyPattern(split[0]);
			}
			// The pattern is passed on in localized form, so patternProperty.set can compare it
			// with the parent's and the default's localized patterns and drop it if equal.
			pattern = format.toLocalizedPattern();
		} else {
			formatProp.set(null);
		}
		patternProperty.set(pattern);
	}


	@Override
	public void editPattern(String pattern) {
		patternProperty.set(pattern);
	}

	void setLocale(String locale) {
		localeProperty.set(locale);
	}

	public void setNo0Values(boolean doit) {
		no0Values.set(doit);
	}


	@Override
	public void addListener(InvalidationListener listener) {
		patternProperty.addListener(listener);
		localeProperty.addListener(listener);
		no0Values.addListener(listener);
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		patternProperty.removeListener(listener);
		localeProperty.removeListener(listener);
		no0Values.removeListener(listener);
	}


	@Override
	public BooleanExpression enablement() {
		return enablement;
	}


	@Override
	public String format(IElement element) {
		Number value = (element != null) ? element.getNumberValue() : null;
		return format(value);
	}

	@Override
	public String format(Object value) {
		// Null is formatted as 0, and other non-numbers are converted through DecimalElement.
		if (value==null) value = 0;
		if (!(value instanceof Number)) {
			value = (new DecimalElement(value)).getNumberValue();
		}
		DecimalFormat numberFormat = getFormat();
		// avoiding changes of the format during formatting (may caused by the UI)
		synchronized (numberFormat) {
			// With no0Values set, both 0 and -0.0 give an empty string.
			if (no0Values.get() && ((Number)value).doubleValue() == 0.0) {
				return "";
			}
			return numberFormat.format(value);
		}
	}

	/**
	 * @return the format to use. If this has an formatter
	 * individual format, it is returned, if there is a parent formatter, the format
	 * of the parent formatter is returned. Else the default format for the isInteger case is returned.
	 */
	private DecimalFormat getFormat() {
		if (formatProp.get()!=null) {
			return formatProp.get();
		}
		IEvalResultFormatter parent = getParentFormatter();
		if (parent instanceof NumberFormatter) {
			return ((NumberFormatter)parent).getFormat();
		} else {
			return getDefaultFormat();
		}
	}



	@Override
	public synchronized Object parse(String txt) {
			if (txt == null) {
				txt = "0";
			} else {
				txt = txt.trim();
			}
			try {
				// If the dot comes at or after the comma, or neither is present,
				// Double.parseDouble reads the text. Otherwise the locale format parses it, e.g.
				// "1.234,5" or "12,5".
				int dot = txt.indexOf('.');
				int comma = txt.indexOf(',');
				Number number;
				if (dot >= comma) {     // no comma-dot decimal point -> (Double) from text
					number = Double.parseDouble(txt);
				} else {  // comma-dot decimal point -> format is expecting a double pointed value
					number = getFormat().parse(txt);
				}
				if (isInteger) {
					// Integer results are truncated, e.g. 2.7 gives 2.
					return number.longValue();
				} else {
					return number.doubleValue();
				}
			} catch (ParseException | NumberFormatException e) {
				try {
					// On text that could not be read above, the current format parses it.
					return getFormat().parse(txt);
				} catch (ParseException pe) {
					if (getFormat().getMinimumFractionDigits() == 0) {
						// Every dot becomes a comma, and then the last comma is taken as the
						// decimal point. For example, "1.234,5" becomes "1,234,5", then "1234.5",
						// and is rounded to 1235.
						txt = txt.replaceAll("\\.",",");
						int pos = txt.lastIndexOf(",");
						if (pos >= 0) {
							txt = txt.substring(0, pos).replaceAll(",", "") + "." + txt.substring(pos+1);
						}
						try {
							return (int) Math.round(Double.parseDouble(txt));
						} catch (NumberFormatException nfe) {
							return 0;
						}
					} else {
						return txt;
					}
				}
		}
	}


	public synchronized Number parseNumber(Object txt) throws ParseException {
		// A null argument becomes the text "null" and fails to parse.
		return getFormat().parse(Objects.toString(txt));
	}

	/**
	 * Resets the shared decimal default format.
	 */
	public static void resetDefault() {
		deflt = null;
	}



	/**
	 * Imports old patterns.
	 * Samples: "2", "2,1", "2,not grouped", "2,de_de,not grouped", "2,1,de_de"
	 *
	 * @param pattern the old pattern
	 * @return true if it was an old pattern, false if not
	 */
	public boolean setOldPattern(String pattern) {
		if (pattern == null) {pattern = "";}
		// Empty input, "0", and anything containing '#' or '|' count as the current format, not an
		// old pattern.
		if (pattern.isEmpty() || pattern.contains("#") || pattern.contains("|") || pattern.equals("0")) {return false;}
			String NOT_GROUPED = "not grouped";
			try {
				int digits = -1; boolean grp = true;
				locale = null;
				for (String part : pattern.split(",")) {
					if (digits<0) {
						try {
							// Only the first numeric part is read as fraction digits. Later parts
							// are matched against "not grouped" or a locale name, e.g. "2,not
							// grouped" or "2,1,de_de".
							digits = Integer.parseInt(part); // decimal digits
							continue;
						} catch (NumberFormatException e) {
							// doesn't matter... maybe not set (then use the default | later norm the format)
						}
					}
					if (part.equals(NOT_GROUPED)) {
						grp = false;
					} else {
						// compared with the locale names
						try {
							for(Locale l: Locale.getAvailableLocales()) {
								if (part.equalsIgnoreCase(l.toString())) {
									locale = l;
									break;
								}
							}
						} catch (Exception e) {
							// doesn't matter... maybe the default is o.k.
						}
					}
				}
				DecimalFormat format = (locale != null) ? (DecimalFormat) DecimalFormat.getInstance(locale) : (DecimalFormat) DecimalFormat.getInstance();
				if (digits<0 && isInteger) {digits = 0;}
				if (digits>=0) {
					format.setMinimumFractionDigits(digits);
					format.setMaximumFractionDigits(digits);
				}
				format.setGroupingUsed(grp);
				// An ungrouped pattern without fraction digits is collapsed to "#0", the default
				// integer pattern.
				if ("###0".equals(format.toLocalizedPattern())) {
					format.applyPattern("#0");
				}
				// The format is set directly, without the parent and default comparison done in
				// patternProperty.set, so it stays even if it equals the default.
				formatProp.set(format);
				return true;

			}
			catch (Exception e) {
				// may some strange pattern
				return false;
			}
	}
}
