package de.evbenia.model.metamodel.entities;

import de.evbenia.core.accessControl.IProtectedUnit;
import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IPrimitiveElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * This class represents single property definitions in the meta model for a
 * {@link TypeDefinition}. It distinguishes between properties and relations in
 * that a relation is defined by a property which type is not a base type
 * (eg. Boolean, String, Integer, ...) but another user defined type.
 *
 */
public class PropertyDefinition extends ManagedElement implements
		IProtectedUnit, Comparable<PropertyDefinition> {
	
	/**
	 * The index equals copyMode: 0 is the default, 1 is "no", 2 is "yes".
	 */
	private static String TO_COPY[] = {"", "no", "yes"};
	/**
	 * The index is history+1. Index 0 ("") stands for whatever the global capture setting implies.
	 */
	private static String TO_HISTORY[] = {"", "no", "yes", "lastOnly"};
	public static final int HIST_NO = 0;
	public static final int HIST_YES = 1;
	public static final int HIST_LAST = 2;
	
	
	private static final String UNIQUE_TEXTS[] ={ "", "optional", "mandatory"};
	public static final int NOT_UNIQUE = 0;
	public static final int UNIQUE_OPTIONAL = 1;
	public static final int UNIQUE_MANDATORY = 2;
	public static final II18nMsg[] UNIQUE_KEYS ={null, I18NKeys.uniqueOptional, I18NKeys.uniqueMandatory};
	
	public int id;
	/**
	 * The name of the property.
	 */
	public StringProperty nameProperty = new SimpleStringProperty();

	/**
	 * The name of the type of the property, used while no type is set.
	 */
	public String typeRef;
	/**
	 * The {@link TypeDefinition type definition} of the
	 * {@link TypeDefinition type} this property belongs to.
	 */
	private TypeDefinition owner;

	/**
	 * The {@link TypeDefinition type definition} this property represents both,
	 * if it is a property (base type) or a relation (user defined
	 * type).
	 */
	private TypeDefinition type;

	/**
	 * The reverse property definition (in the case of a relation).
	 */
	public PropertyDefinition reverse;
	/**
	 * Is this more than one relation? Always {@code false} for simple
	 * properties.
	 */
	private boolean toMany;

	/**
	 * Whether the value of this property is copied. Derived from the type and
	 * {@link #copyMode} in {@link #setType(TypeDefinition)}.
	 */
	public boolean copy;

	/**
	 * The starting value follows the global captureHistory flag at construction time.
	 */
	public int history = ModelHistoryManager.captureHistory ? HIST_YES :HIST_NO; 
	public int unique;
	/**
	 * The enumeration of possible values, restricting the user input to a list.
	 * Kept as a string, based on a csv list: comma separated values, in quotes
	 * if they contain a comma.
	 */
	private String values;
	
	/**
	 * The possible values isolated and kept in a list.
	 */
	private List<String> valueList;
	
	/** The default format pattern used to show one element. */
	public String defltFormat;

	public String defltHeadline;
		
	
	/** The optional default value of a property, kept as rule text. */
	public String dfltValue;
	
	/**
	 * Some informational text for this property.
	 */
	public String info;

	/**
	 * Contact of the responsible person.
	 */
	public String responsible;

	/** Is this property a primary key? */
	public boolean primary;

	/**
	 * The formatter that is associated with this property. This is generally
	 * never {@code null} unless {@link #values} are used.
	 */
	private IEvalResultFormatter formatter;
	private IProtector protector;
	/** Copy mode set by {@link #setCopy(String)}: 0 default, 1 no, 2 yes. */
	public int copyMode;


	/**
	 * Empty constructor. Cannot be removed due to database integration.
	 */
	public PropertyDefinition() {
	}

	/**
	 * This constructor take just the owner type definition as parameter.
	 *
	 * @param owner
	 *            The type definition this property belongs to.
	 */
	public PropertyDefinition(TypeDefinition owner) {
		this.owner = owner;
	}

	/**
	 * Creates a property definition with the given name and type.
	 * @param owner The type definition this property belongs to.
	 * @param propName The name of the property.
	 * @param type The type definition this property represents.
	 */
	public PropertyDefinition(TypeDefinition owner, String propName,TypeDefinition type) {
		this.owner = owner;
		// The property registers with its owner before its name and type are set, so owner must
		// not be null.
		owner.addPropDef(this);
		if (propName != null) {
			nameProperty.set(propName);
		}
		setType(type);
	}



	public IProtector getProtector() {
		return protector;
	}

	public void setProtector(IProtector protector) {
		this.protector = protector;
	}

	/**
	 * Get the name of this property.
	 *
	 * @return The name of this property.
	 */
	public String getName() {
		return nameProperty.get();
	}

	/**
	 * Get the property name (incl. type name prefix)
	 *
	 * @return The prefixed property name.
	 */
	public String getPropName() {
		// String.valueOf prints a null owner name as "null". A null owner still throws.
		return new StringBuilder(String.valueOf(owner.getName())).append(".").append(getName()).toString();
	}

	/**
	 * Set the name of this property.
	 *
	 * @param sp
	 *            The new name of this property.
	 */
	public void setName(String sp) {
		this.nameProperty.set(sp);
	}

	/**
	 * Get the {@link TypeDefinition type definition} this property belongs to.
	 *
	 * @return The {@link TypeDefinition type definition} this property belongs
	 *         to.
	 */
	public TypeDefinition getOwner() {
		return owner;
	}

	/**
	 * Set the {@link TypeDefinition type definition} this property belongs to.
	 *
	 * @param parent
	 *            The {@link TypeDefinition type definition} this property
	 *            belongs to.
	 */
	public void setOwner(TypeDefinition parent) {
		this.owner = parent;
	}

	/**
	 * Get the name of the type this property represents.
	 *
	 * @return The name of the type this property represents.
	 */
	public String getTypeRef() {
		return type!=null ? type.getName() : typeRef;
	}

	/**
	 * Get the {@link TypeDefinition type definition} this property represents.
	 * 
	 * @return The {@link TypeDefinition typedefinition} this property
	 *         represents.
	 */
	public TypeDefinition getType() {
		return type;
	}

	/**
	 * @param tdNew
	 *            The {@link TypeDefinition type definition} this property
	 *            represents. Also defines {@link #copy}.
	 */
	public void setType(TypeDefinition tdNew) {
		this.type = tdNew;
		// base types are copied unless set to "no", relations only if set to "yes"
		this.copy = tdNew!=null && tdNew.isBaseType() ? copyMode!=1 : copyMode==2;
	}

	public String getCopy() {
		// The result is derived from copy, not copyMode, and type must not be null. "" is returned
		// whenever copy matches the default for the kind of type: copied for base types, not
		// copied for relations.
		if (type.isBaseType()) {
			return copy ? TO_COPY[0] : TO_COPY[1];
		}else {
			return copy ? TO_COPY[2] : TO_COPY[0];
		}
	}

	/**
	 * This only stores copyMode. copy changes only when setType runs afterwards. Unknown names leave
	 * copyMode unchanged.
	 */
	public void setCopy(String name) {
		if (TO_COPY[0].equals(name)){
			copyMode = 0;
		}else if (TO_COPY[1].equals(name)){
			copyMode = 1;
		}else if (TO_COPY[2].equals(name)){
			copyMode = 2;
		}
	}

	public String getHistory(){
		if (ModelHistoryManager.captureHistory) {
			// The value equal to the global default is shown as "". With capture on, HIST_YES
			// gives "" and HIST_LAST gives "lastOnly". With capture off, HIST_NO gives "".
			return TO_HISTORY[(history==HIST_NO || history==HIST_LAST) ? history+1 : HIST_NO];
		}else {
			return TO_HISTORY[(history==HIST_YES || history==HIST_LAST) ? history+1 : HIST_NO];
		}
	}

	public void setHistory(String name) {
		// "" and unknown names leave history unchanged.
		if (TO_HISTORY[1].equals(name)){
			history = HIST_NO;
		}else if (TO_HISTORY[2].equals(name)){
			history = HIST_YES;
		}else if (TO_HISTORY[3].equals(name)){
			history = HIST_LAST;
		}
	}
	
	
	public String getUnique() {
		// Relations always report "", whatever unique holds.
		return UNIQUE_TEXTS[(type!=null && type.isBaseType()) ? unique:NOT_UNIQUE];
	}
	
	
	public void setUnique(String name) {
		// Unknown names leave unique unchanged.
		if (UNIQUE_TEXTS[0].equals(name)){
			unique = NOT_UNIQUE;
		}else if (UNIQUE_TEXTS[1].equals(name)){
			unique = UNIQUE_OPTIONAL;
		}else if (UNIQUE_TEXTS[2].equals(name)){
			unique = UNIQUE_MANDATORY;
		}
	}

	/**
	 * Is this a to-many relation? Always {@code false} for simple properties. 
	 * @return {@code true}, this a to-many relation; {@code false},  otherwise.
	 */
	public boolean isToMany() {
		return toMany;
	}

	/**
	 * Set if this is a to-many relation.
	 *
	 * @param toMany
	 *            {@code true}, if this is a to-many relation; {@code false},
	 *            otherwise.
	 */
	public void setToMany(boolean toMany) {
		this.toMany = toMany;
	}

	public boolean isPointingToADependentType() {
		// Identity check: the target type is hosted by this property's owner.
		if (type!=null && type.hostType == owner)  {
			return true;
		}else  {
			return false;
		}
	}

	public boolean isPointingToTheHostingType() {
		// Identity check: the target type is the owner's host type.
		if (owner!=null && owner.hostType == type)  {
			return true;
		}else  {
			return false;
		}
	}

	public boolean isCascading() {
		// A relation from a type to itself.
		if (owner!=null && owner == type)  {
			return true;
		}else  {
			return false;
		}
	}



			
	public IEvalResultFormatter getFormatter() {
		return formatterProperty().get();
	}

	public ChangeTrigger<IEvalResultFormatter> formatChangedTrigger = new ChangeTrigger<IEvalResultFormatter>();
	/**
	 * A listener used to listen to changes of the formatter.
	 * 
	 */
	private InvalidationListener formatChangedListener;


	private InvalidationListener getFormatChangedListener() {
		// The listener is created once, so the same instance is attached to each new formatter.
		if (formatChangedListener == null) {
			formatChangedListener = o -> formatChangedTrigger.changed(getFormatter());
		}
		return formatChangedListener;
	}
	
	/**
	 * Binding that creates the formatter matching the type of this property.
	 */
	private ObjectBinding<IEvalResultFormatter> formatterProp;

	public ObjectBinding<IEvalResultFormatter> formatterProperty() {
		if (formatterProp == null) {
			// When a value list is present, the computed formatter is null. Integer, Decimal and
			// Date get their own formatters. Every other type gets a ToStringFormatter.
			formatterProp = Bindings.createObjectBinding(() -> {
				// Only the choice and assignment of the formatter field run under the instance
				// lock. Listener registration and the trigger run outside it.
				synchronized (this) {
					IEvalResultFormatter newFormatter = null;

					if (!hasValues()) {
						if (type == BaseTypeFactory.getIntegerType()) {
							newFormatter = new NumberFormatter(defltFormat, true);
						} else if (type == BaseTypeFactory.getDecimalType()) {
							newFormatter = new NumberFormatter(defltFormat, false);
						} else if (type==BaseTypeFactory.getDateType() ) {
							newFormatter = new DateFormatter(defltFormat);
						}else {
							newFormatter = new ToStringFormatter(this);
						}
					}

					formatter = newFormatter;
				}
				if (formatter!=null) {
					formatter.addListener(getFormatChangedListener());
				}
				// Listeners are notified on every recomputation, including when the result is
				// null.
				formatChangedTrigger.changed(formatter);
				return formatter;
			});
		}
		return formatterProp;
	}

	/**
	 * Sets the default format pattern for the property.
	 *
	 * @param pattern
	 *            The new format pattern.
	 */
	public void setDefltFormat(String pattern) {
		defltFormat = pattern;
		// drop a present formatter under these type conditions
		if (formatter != null) {
			if ((type == BaseTypeFactory.getIntegerType()
					&& (!hasValues() || !(formatter instanceof ToStringFormatter))
						&& (!(formatter instanceof NumberFormatter) || !((NumberFormatter) formatter).isInteger()))
					|| (type == BaseTypeFactory.getDecimalType()
							&& (!(formatter instanceof NumberFormatter) || ((NumberFormatter) formatter).isInteger()))
					|| (type == BaseTypeFactory.getDateType()
							&& (!(formatter instanceof DateFormatter) || !((DateFormatter) formatter).isGoodFormat(defltFormat)
									)))
			{
				resetFormatter();
			}
		}
		// The pattern reaches a formatter only once a type is set. getFormatter may build the
		// binding on its first call.
		if (type != null) {
			IEvalResultFormatter f = getFormatter();
			if(f!=null) {
			f.setPattern(pattern);
			}
		}
	}

	/**
	 * Reset the formatter.
	 *
	 * @see #formatter
	 */
	public void resetFormatter() {
		formatter = null;
		// Invalidating makes the binding build a new formatter on the next get.
		formatterProperty().invalidate();
	}

	/**
	 * The rule manager for the default value.
	 */
	public NavRuleManager dfltValueRuleMgr;

	/**
	 * Initializes the default value rule manager for the property. Needed to
	 * enable correct rule writing.
	 *
	 * @param ctx
	 *            The {@link ValidationContext} for validation during rule
	 *            writing.
	 * @return {@code dfltValueRuleMgr} The rule manager for
	 *         further invocations.
	 */
	public NavRuleManager initDfltValueMgr(ValidationContext ctx) {

		// The manager is created only once. Later calls ignore ctx, and dfltValue is read only at
		// that first creation.
		if (dfltValueRuleMgr == null) {
			
			dfltValueRuleMgr = new NavRuleManager(ctx);	
			if (ctx != null) ctx.registerRuleMgr(dfltValueRuleMgr);
			dfltValueRuleMgr.setBaseType(getOwner());
			dfltValueRuleMgr.setInitialText(dfltValue);
		}
		return dfltValueRuleMgr;
	}


	/**
	 * Get the possible values as they were set.
	 * 
	 * @return The {@link #values} text or {@code null} if not present
	 */
	public String getValues() {
		return values;
	}
	
	public boolean hasValues() {
		// A blank or whitespace-only text counts as no values.
		if (values == null || values.isBlank()) return false;
		return true;
	}

	/**
	 * Sets the possible values.
	 */
	public void setValues(String s) {
		// Null is stored as "". The cached list is dropped so getValuesList parses the text again.
		this.values = (s == null) ? "" : s.trim();
		this.valueList = null;
	}

	/**
	 * Get a list of possible values. Certain values contain commas. This is
	 * why, we need to be able to parse against "," and "\",\"".
	 *
	 * @return The {@link #values} split at the comma character or {@code null}.
	 *         A value is bounded by "" if it contains a comma.
	 */
	public List<String> getValuesList() {
		if (values != null && !"".equals(values.trim())) {
			if (valueList == null) {
				// Values are separated by commas or by StringUtil.CRLF. A quoted value is put back
				// together across the comma splits. For a, "b,c", d the parts are a, "b, c" and d,
				// giving [a, b,c, d].
				String[] parts = values.split(new StringBuilder(",|").append(StringUtil.CRLF).toString());
				valueList = new ArrayList<>();
				String cache = "";
				for (int i = 0; i < parts.length; i++) {
					String val = parts[i].trim();
					if (cache.isEmpty() && val.startsWith("\"")) {
						// The cache is filled with the text after the opening quote. If a closing
						// quote is in the same part, as in "x", the value is complete at once.
						cache += parts[i].substring(parts[i].indexOf("\"") + 1);
						int pos = cache.lastIndexOf("\"");
						if (pos >= 0) {
							valueList.add(cache.substring(0, pos));
							cache = "";
						}
					} else if (!cache.isEmpty()) {
						if (val.contains("\"")) {
							// Later parts are added back with their comma until a part holding the
							// closing quote ends the value.
							cache += "," + parts[i].substring(0, parts[i].indexOf("\""));
							valueList.add(cache);
							cache = "";
						} else {
							cache += "," + parts[i];
						}
					} else {
						valueList.add(val);
					}
				}
				// String.split drops trailing empty strings, so a trailing comma would lose its
				// empty entry. "a,b," gives [a, b, ""].
				if (values.trim().endsWith(",") && !valueList.get(valueList.size() - 1).isEmpty()) {
					valueList.add("");
				}
				// A Boolean list always has index 1 (true), even when only one value is given.
				if (type==BaseTypeFactory.getBooleanType() && valueList.size()==1) {
					valueList.add("");
				}
			}
		}
		// This returns null when no values are set. Otherwise it returns the cached list until
		// setValues clears it.
		return valueList;
	}

	/**
	 * Adapts value according to the value list behaviour at first and then
	 * for the base type behaviour.
	 *
	 * @param value
	 *            The value to adapt.
	 *
	 * @return The adapted value.
	 */
	public IFieldEntry adaptValue(Object value) {
		List<String> values = getValuesList();
		// Controlled paths skip value-list handling and go straight to the type adaptation.
		if (values != null && !values.isEmpty() && !(type instanceof ControlledPathTypeDefinition)) {
			if (type == BaseTypeFactory.getIntegerType()) {
				IFieldEntry entry = null;
				if (value instanceof IPrimitiveElement) {
					entry = (IFieldEntry) value;
					value = ((IPrimitiveElement) value).getValue();
				}
				if (value instanceof Boolean) {
					// Booleans become list indexes, with true as 1.
					value = ((boolean) value) ? 1 : 0;
				}
				if (value instanceof Integer) {
					// An out-of-range index becomes 0 for a new element. With 3 values, 5 becomes
					// 0.
					if ((int) value < 0 || (int) value >= values.size()) {
						value = 0;
					}
					return (entry != null) ? entry : type.createEntryElement(value);
				} else {
					// Text is matched against the list entries. Unlisted text maps to index 0.
					int pos = values.indexOf(value);
					if (pos < 0)
						pos = 0;
					return type.createEntryElement(pos);
				}
			} else if (type == BaseTypeFactory.getBooleanType()) {
				if (value instanceof Boolean) {
					return type.createEntryElement(value);
				} else if (value instanceof BooleanElement) {
					return (BooleanElement) value;
				} else if (values.contains(value)) {
					// Only the second list entry means true. Unlisted text falls through to the
					// type adaptation below.
					return type.createEntryElement(values.indexOf(value) == 1);
				}
			} else if (type == BaseTypeFactory.getStringType()) {
				if (value instanceof IPrimitiveElement) {
					value = ((IPrimitiveElement) value).getValue();
				}
				// An index outside the list is swallowed, and the value is kept as it was.
				try {
					if (value instanceof Boolean) {
						value = values.get(((boolean) value) ? 1 : 0);
					} else if (value instanceof Integer) {
						value = values.get((int) value);
					}
				} catch (Exception e) {
				}
				String text = null;
				if (value instanceof IPrimitiveElement) {
					text = ((IPrimitiveElement) value).getValue().toString();
				} else if (value != null) {
					text = value.toString();
				} else {
					text = "";
				}
				// keep only the part before '|'
				int pos = text.indexOf('|');
				// "a|b" becomes "a". Without '|' the value is left as it was.
				if (pos >= 0)
					value = text.substring(0, pos);
			}
		} else {
			// Text for non-String types is parsed by the formatter first. Without a formatter the
			// raw text is passed on.
			if (type != BaseTypeFactory.getStringType() && (value instanceof String || value instanceof StringElement)) { 
				// parse textual input with the property's formatter
				if (value instanceof StringElement) {
					value = ((StringElement) value).getStringValue();
				}
				IEvalResultFormatter resultFormatter = getFormatter();
				if (resultFormatter!=null) {
					value = resultFormatter.parse( value.toString());
				}
			}
		}
		// type must be set. Every path that does not return earlier ends in the type's own
		// adaptation.
		return type.adaptValue(value);
	}

	/**
	 * Get the element value according to the value list definitions. E.g.: base
	 * type is integer and the values are dry (0), wet (1).
	 *
	 * @param value
	 *            The value to find out the value.
	 *
	 * @return The adapted value.
	 */
	public String getAdaptedValue(Object value) {
		List<String> values = getValuesList();

		if (values != null) {
			String txt = (value instanceof IElement) ? ((IElement) value).getStringValue() : Objects.toString(value, "");
			if (values.contains(txt)) {
				return txt;
			} else if (type == BaseTypeFactory.getIntegerType()) {
				// An index outside the list is returned as its number. With 2 values, 5 gives "5".
				int index = ((IElement) type.adaptValue(value)).getNumberValue().intValue();
				try {
					return values.get(index);
				} catch (IndexOutOfBoundsException e) {
					return "" + index;
				}
			} else if (type == BaseTypeFactory.getBooleanType()) {
				// This relies on index 1 existing, which getValuesList adds for one-entry Boolean
				// lists.
				return values.get(((boolean) type.adaptValue(value).getValue()) ? 1 : 0);
			}
		}

		if (value instanceof IElement) {
			return ((IElement) value).getStringValue();
		}

		return value != null ? value.toString() : "";
	}

	/**
	 * Check if the value list is set and the base type is integer or decimal.
	 *
	 * @return {@code true} if this is a numbered list; {@code false} if not.
	 */
	public boolean isNumberedListValue() {
		List<String> values = getValuesList();
		// This is true as soon as a non-blank value list exists on a numeric type, regardless of
		// the value.
		if (values != null && (type == BaseTypeFactory.getIntegerType() || type == BaseTypeFactory.getDecimalType())) {
			return true;
		}
		return false;
	}

	/**
	 * Combines value and its adapted value in the form
	 * {@code value (adapted value)} if this is a numbered list. Otherwise
	 * returns the value as string.
	 *
	 * @param value
	 *            The value to check.
	 *
	 * @return The fully detailed combined string.
	 */
	public String getPureValue(Object value) {
		// value must not be null. For an Integer property with values dry, wet, the value 1 gives
		// "1 (wet)".
		return isNumberedListValue() ? new StringBuilder(value.toString()).append(" (").append(getAdaptedValue(value)).append(")").toString() : value.toString();
	}

	@Override
	public int compareTo(PropertyDefinition o) {
		// Null sorts first. Both types must be set, otherwise isBaseType throws.
		if (o == null) {
			return 1;
		}

		// relations sort before base type properties
		if (type.isBaseType()) {
			if (o.type.isBaseType()) {
				return this.getName().compareTo(o.getName());
			} else {
				return 1;
			}
		} else {
			return (o.type.isBaseType()) ? -1 : this.getName().compareTo(o.getName());
		}
	}

	public II18nMsg getMsg() {
		List<String> paras = new LinkedList<>();
		// Base-type properties are named with the owner prefix. Relations use the bare name,
		// followed by the reverse name if one exists.
		if (type != null && type.isBaseType()) {
			paras.add(getPropName());
		} else {
			paras.add(getName());
		}
		if (reverse!=null) {
			paras.add(reverse.getName());
		}

		// The whole parameter list is passed as one array element. Without a type no message is
		// built.
		return (type!=null) ? new I18NMessage(
				(type.isBaseType()) ? I18NKeys.property : I18NKeys.relation,
						new Object[] {paras}) : null;
	}

	@Override
	public String toString() {
		return type==null ? "noTypeYet: " : I18NMessages.getMessage(getMsg());
	}

}
