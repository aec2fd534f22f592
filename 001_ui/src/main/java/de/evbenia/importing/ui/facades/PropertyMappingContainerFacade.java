package de.evbenia.importing.ui.facades;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.InvalidationListener;

public class PropertyMappingContainerFacade {
	
	public final ImportController controller;
	
	private TypeMappingFacade tm;

	/**
	 * Keeps one facade per column, so reordering columns reuses existing facades instead of
	 * recreating them.
	 */
	private final Map<ColumnMappingFacade, PropertyMappingFacade> mappingsMap = new HashMap<>();
	
	/** Current column mappings for being mapped to properties of {@link TypeMappingBase#type}. */
	public final TransactionalList<PropertyMappingFacade> mappings = new TransactionalList<>();

	public PropertyMappingContainerFacade(final ImportController controller, final TypeMappingFacade tm) {
		this.controller = controller;
		this.tm = tm;
		
		// Builds the mappings once right away, then rebuilds them on every invalidation of
		// controller.columns.
		BindUtils.addAndRunListener(controller.columns, columnsListener);
	}

	private InvalidationListener columnsListener = o -> adaptColumnSequence();

	private void adaptColumnSequence() {
		// Clearing and refilling happen inside one transaction, so the rebuild is committed as a
		// single change.
		mappings.startTransaction();
		mappings.clear();

		for (final ColumnMappingFacade column : controller.columns) {
			PropertyMappingFacade pm  = mappingsMap.get(column);
			if (pm == null) {
				pm = new PropertyMappingFacade(column, tm);
				mappingsMap.put(column, pm);
				
				// Only the first new mapping whose path segment is a base type becomes champion;
				// later mappings never replace it.
				if (tm.champion == null) { // is property mapping that maps to a base type property
					IOperand path = pm.pm.getPath();
					if (path != null) {
						TypeDefinition td2 = path.getSegmentType();
						if (td2 != null && td2.isBaseType()) {
							tm.champion = pm;
						}
					}
				}
			}
			
			mappings.add(pm);
		}
		
		mappings.commitTransaction();
	}
	
	/** Disposes resources created by this instance. Must be called for freeing heap space since container is item in list binding. */
	public void dispose() {
		// The listener is removed first so no further rebuild refills the lists after they are
		// cleared.
		controller.columns.removeListener(columnsListener);
		mappingsMap.clear();
		mappings.clear();
	}
}
