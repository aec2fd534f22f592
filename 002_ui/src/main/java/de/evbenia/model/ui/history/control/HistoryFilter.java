package de.evbenia.model.ui.history.control;

import de.evbenia.core.commands.elements.IRelatable;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.history.entities.DataRecord;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Filter class.
 */
public class HistoryFilter implements IRelatable {

	// properties
	public final ObjectProperty<TypeDefinition> type = new SimpleObjectProperty<>();
	public final StringProperty elementId = new SimpleStringProperty("");
	public final ObjectProperty<PropertyDefinition> property = new SimpleObjectProperty<>();
	public final ObjectProperty<I18NKeys> changeType = new SimpleObjectProperty<>();

	/**
	 * Get name.
	 * 
	 * @return name
	 */
	String getType() {
		TypeDefinition td = type.get();
		return td != null ? td.getName() : "";
	}

	/**
	 * Get id.
	 * 
	 * @return id
	 */
	private String getElementId() {
		return elementId.get();
	}

	/**
	 * Get property.
	 * 
	 * @return property
	 */
	private String getProperty() {
		PropertyDefinition pd = property.get();
		return pd != null ? pd.getName() : "";
	}

	/**
	 * Get change type.
	 * 
	 * @return type
	 */
	private I18NKeys getChangeType() {
		return changeType.get();
	}

	/**
	 * Check whether the given record matches the given filter.
	 * 
	 * @param d
	 * @return true in case of match
	 */
	public boolean checkDataRecord(DataRecord d) {

		// A record matches if any of the three checks succeeds.
		if (matchsEmptyType(d)) {
			return true;
		}
		if (matchesType(d)) {
			return true;
		}

		if (matchesRelation(d)) {
			return true;
		}

		return false;
	}

	/**
	 * Checks whether we do have an empty type and do match either an
	 * empty/matching id and an empty/matching change type.
	 * 
	 * @param d
	 * @return true in case of match
	 */
	private boolean matchsEmptyType(DataRecord d) {

		// With no type set, the property field is ignored. An empty id or a null change type acts
		// as a wildcard.
		if (getType().equals("") && (getElementId().equals("") || getElementId().equals(String.valueOf(d.pk)))
				&& (getChangeType() == null || d.isChangeType(getChangeType()))) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether we do have a non-empty type matching that in the data record
	 * and do match either an empty/matching id, empty/matching property and an
	 * empty/matching change type.
	 * 
	 * @param d
	 * @return true in case of match
	 */
	private boolean matchesType(DataRecord d) {

		// The type name must equal the record's. A set property only matches records whose pd has
		// that name, so records with a null pd are excluded.
		if (getType().equals(d.td.getName()) && (getElementId().equals("") || getElementId().equals(String.valueOf(d.pk)))
				&& (getProperty().equals("") || d.pd != null && getProperty().equals(d.pd.getName()))
				&& (getChangeType() == null || d.isChangeType(getChangeType()))) {
			return true;
		}
		return false;
	}


	/**
	 * Checks whether the type matches a relation's target and the id the value of the relation in the data record.
	 * 
	 * @param d
	 * @return true in case of match
	 */
	private boolean matchesRelation(DataRecord d) {
		// This check applies only when type and id are both set and the record carries a property
		// and a value.
		if (d.pd == null || getType().equals("") || getElementId().equals("") || d.value == null) {
			return false;
		}

		TypeDefinition relType = d.pd.getType();

		// Only non-base properties with no reverse are followed as relations.
		if (relType == null || relType.isBaseType() || d.pd.reverse != null) {
			return false;
		}
		
		// For example, type T with id "42" matches a record whose non-base property points to T
		// with value 42.
		if (!getType().equals(relType.getName()) || !getElementId().equals(String.valueOf(d.value))) {
			return false;
		}
		
		return true;
	}


	/**
	 * Check on empty filter.
	 * 
	 * @return true in case of empty filter
	 */
	public boolean isEmpty() {
		// A filter is empty when no field is set. elementId starts as "".
		if ("".equals(getType()) && "".equals(getElementId()) && "".equals(getProperty()) && getChangeType() == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof HistoryFilter)) {
			return false;
		}
		HistoryFilter o = (HistoryFilter) other;

		if (o.getType().equals(this.getType()) && o.getElementId().equals(this.getElementId())
				&& o.property.equals(property) && o.changeType == changeType) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return getType() + "," + getElementId() + "," + property + "," + changeType;
	}
}
