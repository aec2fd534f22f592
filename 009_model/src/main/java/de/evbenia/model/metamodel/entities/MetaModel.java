package de.evbenia.model.metamodel.entities;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.Iterator;
import java.util.List;

/**
 * The central meta model data structure. It holds the user defined types and
 * the base types of the model.
 */
public class MetaModel {
	public int version=0;
	/**
	 * All types defined by the user of the model.
	 */
	public final TransactionalList<TypeDefinition> types = new TransactionalList<>();

	/**
	 * All base types of the model (determined by
	 * {@link de.evbenia.model.metamodel.process.BaseTypeFactory}).
	 */
	private transient List<TypeDefinition> baseTypes = BaseTypeFactory
			.getBaseTypes();

	/**
	 * Get the start type of the model. It is the first base type at the
	 * {@link #baseTypes}.
	 *
	 * @return The start type.
	 */
	public TypeDefinition getStartType() {
		// The start type is the first base type. It is null when there are no base types.
		return (baseTypes == null || baseTypes.isEmpty()) ? null : baseTypes
				.get(0);
	}

	/**
	 * Get a type by name. Searches both, user defined types and base types and
	 * retrieves the matching {@link TypeDefinition} or {@code null}.
	 *
	 * @param name
	 *            The name of the type.
	 *
	 * @return The found {@link TypeDefinition} or {@code null}.
	 */
	public TypeDefinition getType(String name) {
		// User types are searched first. A user type with the same name as a base type hides that
		// base type.
		for (TypeDefinition type : types) {
			if (type.getName().equals(name)) {
				return type;
			}
		}

		if (baseTypes != null) {
			for (TypeDefinition baseType : baseTypes) {
				if (baseType.getName().equals(name)) {
					return baseType;
				}
			}
		}

		return null;
	}

	/**
	 * Check if there exists any user defined type at all.
	 *
	 * @return {@code true} if the user has defined any type, {@code false}
	 *         otherwise.
	 */
	public boolean hasUserTypes() {
		return !types.isEmpty();
	}

	/**
	 * Get a user defined type by name.
	 *
	 * @param name
	 *            The name of the type.
	 *
	 * @return The user defined type or {@code null}.
	 */
	public TypeDefinition getUserType(String name) {
		for (TypeDefinition type : types) {
			if (type.getName().equals(name)) {
				return type;
			}
		}

		return null;
	}
	
	public TypeDefinition getUserType(int id) {
		for (TypeDefinition td : types) {
			// This compares by id and returns the first match.
			if (td.id==id) {
				return td;
			}
		}
		return null;
	}


	/**
	 * Get a user defined type by its index.
	 *
	 * @param index
	 *            The index of the type.
	 *
	 * @return The user defined type or {@code null} if the index is out of
	 *         bounds.
	 */
	public TypeDefinition getUserTypeByIndex(int index) {
		if (index >= 0 && index < types.size()) {
			return types.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Add a {@link TypeDefinition} to the {@link #types}.
	 *
	 * @param td
	 *            The {@link TypeDefinition} to add.
	 */
	public void addType(TypeDefinition td) {
		// Duplicates, as decided by contains, are ignored, so a type appears only once.
		if (!types.contains(td)) {
			types.add(td);
		}
	}

	/**
	 * Remove a {@link TypeDefinition} from the model.
	 *
	 * @param td
	 *            The {@link TypeDefinition} to remove.
	 */
	public void removeUserType(TypeDefinition td) {
		// The property definitions are cleared even if td is not in the list.
		td.propDefs.clear();
		types.remove(td);
	}

	/**
	 * Move a {@link TypeDefinition} in the {@link #types} after the given
	 * {@code targetType}.
	 *
	 * @param td
	 *            The {@link TypeDefinition} to move.
	 * @param targetType
	 *            The {@link TypeDefinition} acting as target marker.
	 */
	public void moveType(TypeDefinition td, TypeDefinition targetType) {
		if (td == null)
			return;
		// The type is removed before the target index is taken, so the index refers to the
		// shortened list. If targetType is missing, or is td itself, indexOf gives -1 and td is
		// inserted at the front.
		types.remove(td);
		int targetIndex = types.indexOf(targetType);
		types.add(targetIndex + 1, td);
	}
}
