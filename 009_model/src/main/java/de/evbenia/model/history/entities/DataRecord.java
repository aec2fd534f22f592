package de.evbenia.model.history.entities;

import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

/** A DataRecord represents a single record in the data history.
 * Its change type determines the description that is produced for it.
 */
public class DataRecord implements Comparable<DataRecord> {
	/** The (user) entry associated to this record.
	 * Notice, that this may be 'null', when no modifier could be associated.
	 */
	public final ModifierRecord modifier;

	/** The change type of the record. */
	public final int changeType;

	/** required for later formatting. */
	public TypeDefinition td;

	/** the element's pk that is involved in this change. */
	public int pk;

	/** the changed property (if there is one). */
	public PropertyDefinition pd;

	/** the deleted property, if the changed property no longer exists. */
	public DeletedProperty dpd;

	/** position of the entry if dependent on it (to many elements, for example), -1 otherwise.
	 */
	public int refNo = -1;

	/** The value of the modified property as generic value type. */
	public Object value;

	/** The formatted value, produced by {@link #format()}.
	 */
	private String formatted;

	/** Whether this DataRecord has been archived.
	 */
	public boolean isArchived;

	/** Create a new DataRecord with modifier and changeType only.
	 * @param modifier the modifier of the change
	 * @param changeType the change type
	 */
	public DataRecord(ModifierRecord modifier, int changeType) {
		// Change types used here are 21 created, 22 deleted, 23 set, 24/27/28 linked and 26 cut,
		// as mapped by isChangeType.
		this.modifier = modifier;
		this.changeType = changeType;
	}

	/** Create a new regular DataRecord by passing all data to the constructor as parameters.
	 * @param modifier {@link ModifierRecord}
	 * @param changeType the change type
	 * @param td {@link de.evbenia.model.metamodel.entities.TypeDefinition}
	 * @param pk the pk of the changed element
	 * @param pd the changed property
	 * @param value the value of the change
	 */
	public DataRecord(ModifierRecord modifier, int changeType, TypeDefinition td, int pk, PropertyDefinition pd, Object value) {
		this(modifier, changeType);
		this.td = td;
		this.pk = pk;
		this.pd = pd;
		this.value = value;
	}

	/** Apply formatting to the modified value.
	 */
	public void format() {
		// Requires pd to be non-null. Only base types are formatted; for other types formatted
		// stays null and getFormattedValue falls back to value.toString().
		if (this.pd.getType().isBaseType()) {
			// The raw text is captured before formatting. A null value shows as "null" in the
			// suffix.
			String txt = this.value != null ? this.value.toString() : "null" ;
			this.formatted = FormatterFactory.getFormatter(this.pd).format(this.value);
			// For example, a non-string property with a value list and value 3 formatted as "High"
			// becomes "High (3)".
			if (!( this.pd.getType() instanceof StringTypeDefinition ) && this.pd.hasValues()) { // non-string values with value lists also show the raw value
				this.formatted += " (" + txt +")";
			}
		}
	}

	/** After formatting, get the nicely displayable formatted content.
	 * @return the formatted value, or the plain value if there is no formatted one
	 */
	public String getFormattedValue() {
		// Blank or whitespace-only formatted text counts as missing. A null value then gives "".
		return this.formatted != null && !"".equals(this.formatted.trim()) ? this.formatted : this.value != null ? this.value.toString() : "" ;
	}

	/** Creates a description of this entry dependent on the changeType and the existing data.
	 * @param pathname the name of the modified property, may be null
	 * @return the message describing the change
	 */
	public II18nMsg getChangeDescription(String pathname) {
		// Fallback order: the live property's type, then the deleted property's type name, then a
		// placeholder.
		String propertyType = this.pd != null ? this.pd.getType().getName() : dpd != null ? this.dpd.typeName : "unknown_propType" ;

		switch ( this.changeType ) {
		case 23:
			if (pathname == null) {
				// Without a path, a property whose history setting is HIST_LAST yields the fixed
				// setCurrent message without the value.
				return this.pd != null && this.pd.history == PropertyDefinition.HIST_LAST ?
						I18NKeys.setCurrent :
							new I18NMessage(I18NKeys.histReplace, new Object[]{this.getFormattedValue()});
			}
			return new I18NMessage(I18NKeys.histReplaceWProp, new Object[]{pathname, this.getFormattedValue()});

		case 24:
			if (pathname == null) {
				return new I18NMessage(I18NKeys.histLink, new Object[]{propertyType, this.value});
			}
			return new I18NMessage(I18NKeys.histLinkWProp, new Object[]{pathname, propertyType, this.value});

		case 26:
			if (pathname == null) {
				return new I18NMessage(I18NKeys.histRemove, new Object[]{propertyType, this.value});
			}
			return new I18NMessage(I18NKeys.histRemoveWProp, new Object[]{pathname, propertyType, this.value});

		// Types 27 (insert before) and 28 (insert after) with refNo -1 fall back to the plain link
		// messages used by 24. Otherwise the position is included.
		case 27:
			if (this.refNo == -1) {
				if (pathname == null) {
					return new I18NMessage(I18NKeys.histLink, new Object[]{propertyType, this.value});
				}
				return new I18NMessage(I18NKeys.histLinkWProp, new Object[]{pathname, propertyType, this.value});
			}
			if (pathname == null) {
				return new I18NMessage(I18NKeys.histInsertBefore, new Object[]{propertyType, this.value, this.refNo});
			}
			return new I18NMessage(I18NKeys.histInsertBeforeWProp, new Object[]{pathname, propertyType, this.value, this.refNo});

		case 28:
			if (this.refNo == -1) {
				if (pathname == null) {
					return new I18NMessage(I18NKeys.histLink, new Object[]{propertyType, this.value});
				}
				return new I18NMessage(I18NKeys.histLinkWProp, new Object[]{pathname, propertyType, this.value});
			}
			if (pathname == null) {
				return new I18NMessage(I18NKeys.histInsertAfter, new Object[]{propertyType, this.value, this.refNo});
			}
			return new I18NMessage(I18NKeys.histInsertAfterWProp, new Object[]{pathname, propertyType, this.value, this.refNo});
		}

		// Codes 21, 22 and any unknown code end here with untranslated text; ElementDataRecord
		// covers 21 and 22.
		return new I18NWrapper("undefined Global History Entry");
	}

	/** Map from internal int to the corresponding I18NKey.
	 * @param key {@link I18NKeys}
	 * @return whether the given Key is the change type of this DataRecord
	 */
	public boolean isChangeType(I18NKeys key) {
		switch ( this.changeType ) {
		case 23:
			return key == I18NKeys.chTypeSet;

		// Insert-before, insert-after and plain link all count as linked.
		case 28:
		case 27:
		case 24:
			return key == I18NKeys.chTypeLinked;

		case 26:
			return key == I18NKeys.chTypeCut;

		case 21:
			return key == I18NKeys.chTypeCreated;

		case 22:
			return key == I18NKeys.chTypeDeleted;
		}

		return false;
	}

	/** Compares by modifier; a record without modifier is considered greater.
	 * @param o DataRecord
	 * @return -1 (if smaller), 0 (if equal), 1 (if greater)
	 */
	@Override
	public int compareTo(DataRecord o) {
		// A record without a modifier sorts after one with a modifier; two such records are equal.
		if (this.modifier == null) {
			return o.modifier == null ? 0 : 1;
		}
		if (o.modifier == null) {
			return -1;
		}
		return this.modifier.compareTo(o.modifier);
	}

	@Override
	public String toString() {
		String tdName = this.td != null ? this.td.getName() : "unknown_Type" ;
		String pdName = this.pd != null ? this.pd.getName() : this.dpd != null ? this.dpd.name : "unknown_DeletedProperty" ;
		// A path such as "Order(42).status" is always passed, so the WProp message variants are
		// used.
		return this.getChangeDescription(tdName + '(' + this.pk + ")." + pdName).getText();
	}
}
