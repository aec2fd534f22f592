package de.evbenia.model.history.entities;

import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashSet;
import java.util.Set;

/** The model parts touched by the change records loaded in one pass.
 */
public class ChangeRecordChanges {
	/** Types with created or deleted elements. */
	public final Set<TypeDefinition> types = new HashSet<>();

	/** Changed properties. */
	public final Set<PropertyDefinition> props = new HashSet<>();

	/** Changed relations as pairs of property and related element. */
	public final Set<Object[]> rels = new HashSet<>();

	/** @return whether nothing was changed */
	public boolean isEmpty() {
		return this.types.isEmpty() && this.props.isEmpty() && this.rels.isEmpty();
	}
}
