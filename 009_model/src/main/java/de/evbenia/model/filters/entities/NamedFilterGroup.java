package de.evbenia.model.filters.entities;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Represents a named set of {@link TypeFilter} elements. The
 * list of {@link TypeFilter}s must not contain two objects that relate to the
 * same type definitions.
 *
 */
public class NamedFilterGroup extends ManagedElement implements IParameterValue {
	/**
	 * Starts as an empty string, so getName and toString never see null unless a caller assigns
	 * it.
	 */
	public String name = "";
	
	/**
	 * Returns this filter group's name.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * The type filters of this group.
	 */
	@SuppressWarnings( "unchecked" )
	public final TransactionalList<TypeFilter> typeFilters = new TransactionalList<TypeFilter>();
	
	/**
	 * Returns a new array, so changes to the array do not touch the list. equalsContent uses only
	 * its length.
	 */
	public TypeFilter[] getTypeFilters() {
		return typeFilters.toArray(new TypeFilter[typeFilters.size()]);
	}
	
	/**
	 * Returns all {@link TypeDefinition}s affected by this named filter.
	 * @return A list supplying all types in the order of occurrence within the
	 * {@link #typeFilters} list.
	 */
	public List<TypeDefinition> getAffected() {
		// Has one entry per filter, in list order. Filters whose td is not set add null.
		List<TypeDefinition> tds = new ArrayList<TypeDefinition>(typeFilters.size());
		for ( int i = 0; i < typeFilters.size(); i++ )
			tds.add(typeFilters.get(i).td);
		return tds;
	}
	
	/**
	 * Convenience method.
	 * @param td
	 * @return The condition set for the provided type; may be <code>null</code>.
	 */
	public IOperand getFilterCondition( TypeDefinition td ) {
		TypeFilter filter = getTypeFilter(td);
		return filter != null ? filter.getCondition() : null;
	}
	
	/**
	 * Removes this object's filter for the given type. Removal
	 * is done in a synchronized context.
	 * @return Was removal successful?
	 */
	public synchronized boolean clearFilter( TypeDefinition td ) {
		// Removes only the first filter whose td is this exact instance. The lookup is not
		// synchronized, so the lock only orders this against the other synchronized methods.
		return typeFilters.remove(getTypeFilter(td));
	}
	
	/**
	 * Clears all asserted type filter objects.
	 */
	public synchronized void clearAllFilters() {
		typeFilters.clear();
	}
	
	/**
	 * Provides safe access to members of {@link NamedFilterGroup#typeFilters}.
	 * @param td The type {@link TypeFilter} objects should be returned for.
	 * @return The {@link TypeFilter} object existing for the provided type.
	 * <code>null</code> if no element for the type is existent.
	 */
	public TypeFilter getTypeFilter( TypeDefinition td ) {
		// Compares by identity, so a different TypeDefinition object with the same name is not
		// found. A null td matches filters whose td was never set.
		for ( TypeFilter f : typeFilters )
			if ( f.td == td )
				return f;
		return null;
	}
	
	/**
	 * Convenience method.
	 * @return Does this instance contain no asserted type filters?
	 */
	public boolean isEmpty() {
		return typeFilters.isEmpty();
	}
	
	/**
	 * Updates all type names and path strings of assigned {@link TypeFilter}
	 * instances.
	 * @return Has any type filter been changed so that it needs to be saved?
	 */
	public boolean updateRules() {
		// Uses |= rather than ||, so every filter is updated even after one has already reported a
		// change.
		boolean needSave = false;
		for ( TypeFilter filter : typeFilters )
			needSave |= filter.updateRules();
		return needSave;
	}
	
	@Override
	public String toString() {
		// Yields e.g. "NamedFilterGroup[main, 2 filter(s)]".
		return new StringBuilder().append("NamedFilterGroup[").append(name)
				.append(", ").append(typeFilters.size())
				.append(" filter(s)]").toString();
	}

	/**
	 * Compares the contents of this instance against another. This includes
	 * all asserted instances of {@link TypeFilter}. This does <b>not</b> take
	 * the name of this element into account.
	 * @param other The other {@link NamedFilterGroup} to be compared against.
	 * @return If this instance's content is considered equal to the other
	 * instance's.
	 */
	public boolean equalsContent( NamedFilterGroup other ) {
		// Checks sizes first so the lookup loop only has to go one way. This relies on the rule
		// that no two filters share a type.
		if ( typeFilters.size() != other.getTypeFilters().length )
			return false;
		for ( TypeFilter filter : typeFilters ) {
			TypeFilter oFilter = other.getTypeFilter(filter.td);
			if ( oFilter == null )
				return false;
			// Only path and cascade type are compared. Conditions and the type name string are
			// not.
			if ( !filter.path.equals(oFilter.path) 
					|| filter.cascadeType != oFilter.cascadeType )
				return false;
		}
		
		return true;
	}
	
}
