package de.evbenia.importing.ui.control;

import de.evbenia.core.commands.TransactionsCollector;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class needed to collect MetaModel elements that are created while data based scheme processing
 * to undo creations as well as for recreation in undo-redo-situations.
 */
public class CreateMMElementsCollector extends TransactionsCollector {

	public final Set<TypeDefinition> types = new HashSet<>();
	/**
	 * Each property is paired with its index in the owner's propDefs at collection time, so redo
	 * can reinsert it at that position.
	 */
	public final List<Map.Entry<PropertyDefinition, Integer>> props= new ArrayList<>();

	public MetaModel mm;

	/** Initially false. Switched on by undo, switched off again by redo. */
	public boolean undone;
	
	public void addType(final TypeDefinition td) {
		types.add(td);
	}

	public void addProperty(final PropertyDefinition pd) {
		// Must be called after pd is already in its owner's propDefs; otherwise indexOf yields -1
		// and the add(-1, pd) in redo throws.
		int pos = pd.getOwner().propDefs.indexOf(pd);
		props.add(Map.entry(pd, pos));
	}

	@Override
	public void undo() {
		undone = true;
		
		// Reverses props in place and leaves it reversed, so redo must reverse again before
		// reinserting.
		Collections.reverse(props); // reverse the property adding order for removing
		for (final Map.Entry<PropertyDefinition, Integer> e: props) {
			PropertyDefinition pd = e.getKey();
			pd.getOwner().propDefs.remove(pd); // do not call removeProperties since more complex operations are not needed
		}

		for (final TypeDefinition td : types) {
			// Types are dropped only after their properties have been removed.
			mm.types.remove(td); // do not call removeTypes since more complex operations are not needed
		}
		
		// Collected transactions are undone after the direct metamodel edits.
		super.undo();
	}

	@Override
	public void redo() {
		undone = false;
		
		for (final TypeDefinition td : types) {
			// Types are restored before properties, so owners created here are back in mm before
			// their properties are reinserted.
			mm.types.add(td); // do not call addTypes since more complex operations are not needed
		}
		
		// This restores collection order. Ascending reinsertion rebuilds the list, e.g. positions
		// 3 then 4 end up at 3 and 4 again.
		Collections.reverse(props); // reverse the property adding order for being added in correct order
		for (final Map.Entry<PropertyDefinition, Integer> e: props) {
			PropertyDefinition pd = e.getKey();
			pd.getOwner().propDefs.add(e.getValue(), pd); // do not call addProperties since more complex operations are not needed
		}

		super.redo();
	}
}
