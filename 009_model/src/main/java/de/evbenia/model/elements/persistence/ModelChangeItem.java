/*
 * Records one model change of a transaction as numeric indices (type, element key, property,
 * related key), together with the stored value, a reference element and a controlled path, and
 * renders it as readable text. Type and property definitions are resolved on demand, either from
 * the metamodel by the stored type index or from the bound element's own type, so one of the two
 * constructors' arguments must be present. Change types 11 to 15 print as create, delete, set,
 * insert and cut.
 */
package de.evbenia.model.elements.persistence;

import de.evbenia.core.undo.IChangeItem;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.List;

/**
 * Class for storing a single change belonging to transactions.
 */
public class ModelChangeItem implements IChangeItem {

	private MetaModel mm;
	private TypedElement te;

	public transient HistoryEntry history;

	public int changeType;

	/**
	 * Indices stay at -1 until assigned; for an item built from an element, init fills tdNo and
	 * teNo.
	 */
	public int tdNo = -1;
	public int teNo = -1;
	public int pdNo = -1;
	public IFieldEntry entry;

	/**
	 * relNo is the key printed for a value whose type is not a base type; refNo, ref and after
	 * place an insert before or after another entry.
	 */
	public int relNo = -1;
	public boolean after;
	public TypedElement ref;
	public int refNo = -1;

	public ControlledPath cPath;

	public ModelChangeItem(MetaModel mm) {
		this.mm = mm;
	}

	public ModelChangeItem(TypedElement te) {
		this.te = te;
	}

	@Override
	public byte getType() {
		// Always returns the tag 1 for this item kind.
		return 1;
	}

	/**
	 * This constructor-method should be called directly after loading the
	 * object, so that all values of primitive types within the fields of this
	 * object are initialized.
	 */
	public void init() {
		// An item built from a metamodel has no element, so its indices keep whatever was
		// assigned.
		if (te != null) {
			tdNo = te.getType().id;
			teNo = te.pk;
		}
	}

	public TypeDefinition getTypeDef() {
		return getType(tdNo);
	}

	public PropertyDefinition getProperty() {
		TypeDefinition td = getType(tdNo);

		return td != null ? td.getPropDef(pdNo) : null;
	}

	public int getCheckSum() {
		// The checksum is a plain sum of the fields, so entry and cPath must both be non-null
		// here, and different field combinations can give the same sum.
		return changeType + tdNo + teNo + pdNo + entry.getCheckSum() + relNo + (after ? 1 : 0) + refNo + cPath.getCheckSum();
	}

	private TypeDefinition getType(int index) {
		// With a metamodel the index selects a user type; otherwise the index is ignored and the
		// element's own type is returned.
		if (mm != null) return mm.getUserType(index);
		if (te != null) return te.getType();
		throw new RuntimeException("Internal program error: Should have either MM or TE");
	}

	/*** methods for printing ***/

	public String getBaseElementString() {
		return baseToString(getType(tdNo));
	}

	public String getPropertyString() {
		return propToString(getProperty());
	}

	public String valueToString() {
		return valueToString(entry, relNo);
	}

	@Override
	public String toString() {
		TypeDefinition td = getType(tdNo);
		PropertyDefinition pd = getProperty();
		switch (changeType) {
			case 11:
				return "create " + baseToString(td);
			case 12:
				return "delete " + baseToString(td);
			case 13:
				return "set    " + propToString(pd) + ": " + valueToString();
			case 14:
				return "insert " + propToString(pd) + ": " + valueToString() + refToString();
			case 15:
				return "cut    " + propToString(pd) + ": " + valueToString();
			default:
				return "undefined change type";
		}
	}

	private String baseToString(TypeDefinition td) {
		return (td == null ? "UndefinedType[" + tdNo + "]" : td.getName()) + "(" + teNo + ")";
	}

	private String propToString(PropertyDefinition pd) {
		if (pd == null) return "Property_with_index(" + pdNo + ")";
		return baseToString(pd.getOwner()) + "." + pd.getName();
	}

	private String valueToString(Object value, int pk) {
		if (value instanceof ControlledPath) return cPathToString((ControlledPath) value);

		PropertyDefinition pd = getProperty();
		if (pd == null) return "pd(" + pdNo + ")_notFound";
		TypeDefinition td = pd.getType();
		// Base-type values are printed directly; other types show only the type name and the given
		// key, so a type named Order with key 42 prints Order(42).
		if (td.isBaseType()) return asString(value);

		return td.getName() + "(" + pk + ")";
	}

	private String asString(Object value) {
		if (value instanceof String) return "\"" + value.toString() + "\"";

		return value != null ? value.toString() : "null";
	}

	private String refToString() {
		// With no reference key and no reference element there is no position to print.
		if (refNo < 0 && ref == null) return "";
		return (after ? " after " : " before ") + valueToString(ref, refNo);
	}

	private String cPathToString(ControlledPath cPath) {
		List<Integer> loadedPath = cPath.loadedPath;
		if (loadedPath.isEmpty()) return cPath.toString();

		StringBuilder sb = new StringBuilder();

		// The path holds pairs of type index and key, so each pass reads two entries and i
		// advances twice: [3, 7, 5, 9] prints the names of types 3 and 5 with keys 7 and 9.
		for (int i = 0; i < loadedPath.size();i++){
			int index = loadedPath.get(i++);
			int pk = loadedPath.get(i);

			if (sb.length() != 0) sb.append(", ");

			sb.append(getType(index).getName() + "(" + pk + ")");
		}
		return "ControlledPath(" + sb + ")";
	}

}
