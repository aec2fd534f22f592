package de.evbenia.model.history.entities;

/** The name and type name of a property that was deleted from the meta model,
 * kept for describing its history records.
 */
public class DeletedProperty {
	/** The property name. */
	public final String name;

	/** The name of the property's type. */
	public final String typeName;

	/** Create a record of a deleted property.
	 * @param name the property name
	 * @param typeName the name of the property's type
	 */
	public DeletedProperty(String name, String typeName) {
		this.name = name;
		this.typeName = typeName;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
