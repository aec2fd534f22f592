/*
 * Builds a JavaFX tree of meta-model proposals for the rule editor. When a type is known, it lists
 * that type and every type reachable from it through readable properties that are not base types,
 * each with its simple properties and dotted paths. When no type is known, it lists all readable
 * types with their readable properties instead. The current type comes from the rule scope area
 * observable and that area's type property. Each recalculation goes through
 * ExecutionEngine.runCollectively, and results reach proposalRoot on the FX thread through
 * FXRunner.
 */
package de.evbenia.model.ui.rule.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.MMComponentProposal;
import de.evbenia.model.ui.GeneralRuleObservables;
import de.evbenia.startup.StartUpManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TreeItem;

public class MMComponentsProvider {

	public final TreeItem<MMComponentProposal> proposalRoot = new TreeItem<>();
	
	private MetaModelManager  mmm;
	private MetaModelManager getMmm()
	{
		// Looks the manager up in the start-up environment on first use, then reuses the cached
		// instance.
		if(mmm == null) mmm = (MetaModelManager) StartUpManager.getDefault().getEnv().getComponent("MetaModelManager");
		return mmm;
	}
	
	
	public MMComponentsProvider(TypeDefinition td) {
		// Assigned before the listeners are added, because the scope listener compares the area's
		// type with this field.
		this.td = td;
		addChangeListeners();
	}

	
	private void addChangeListeners()
	{
		BindUtils.addAndRunListener(GeneralRuleObservables.ruleScopeArea, (ChangeListener<GeneralRuleObservables.IRuleScopeArea>) (observable, old, area) ->
		{
			// Detaches the type-property listener from the area being replaced; if no new area
			// follows, td is cleared so the all-types list is shown.
			if( old != null )
			{
				ObjectExpression<TypeDefinition>  obs = old.getTypeProperty();
				if(obs != null) obs.removeListener(listener);
				if(area == null)
				{
					td = null;
					calculateProposals();
				}
			}
			
			// On the first call (old is null) proposals are always calculated, even with a null
			// area, using the constructor's type; later, only an area whose type differs by
			// identity from td triggers a recalculation.
			if( old == null || area != null )
			{
				ObjectExpression<TypeDefinition>  obs = area != null ? area.getTypeProperty() : null;
				if(obs != null) obs.addListener(listener);
								
				boolean doit = false;
				if(area != null)
				{
					TypeDefinition td2 = area.getTd();
					doit = td2 != td;
					td = td2;
				}
				
				if(doit || old == null) calculateProposals();
			}
		});
		
		getMmm().getMetaModel().types.addListener(typeListener);
	}
	
	
	
	
	public TreeItem<MMComponentProposal> getUpdatedProposalRoot() { return null; };

	/**
	 * Follows type changes inside the current area; setting the same instance again triggers
	 * nothing.
	 */
	private ChangeListener<TypeDefinition> listener = (observable, old, td) ->
	{
		if(this.td != td)
		{
			this.td = td;
			calculateProposals();
		}
	};
	private TypeDefinition td;
	
	private void calculateProposals() {
		ExecutionEngine.runCollectively(300l,calculator);
	}
	
	/**
	 * Reads the td field when it runs, not when it is scheduled, so the latest type is used.
	 */
	private Runnable calculator = () -> {
		collectAllTypesWithProperties(td);
	};
	
	
	/**
	 * Example: Order has a property customer of type Customer, and Customer has a simple property
	 * name. This gives an Order section with path "" and a Customer section with path "customer."
	 * whose child has the path "customer.name".
	 */
	private void collectAllTypesWithProperties(TypeDefinition td)
	{
		ListSortedMap<TypeDefinition,String> collected = new ListSortedMap<TypeDefinition,String>();
		if(td != null)
		{
			collected.put(td, "");
			collectRelatedPaths( td,"", collected);

			List<TreeItem<MMComponentProposal>> sections= new LinkedList<>();
			for(TypeDefinition td1 : collected.keyList() )
			{
				String path = collected.get(td1);
				TreeItem<MMComponentProposal> typeSection = new TreeItem<MMComponentProposal>(new MMComponentProposal(td1,path));
				for( PropertyDefinition pd : td1.getSimpleProperties() )
				{
					if(pd.getProtector() != null && !pd.getProtector().isReadEnabled()) continue;
					typeSection.getChildren().add( new TreeItem<>( new MMComponentProposal(pd,path+pd.getName())) );
				}
				typeSection.setExpanded(true);
				sections.add( typeSection );
			}
			
			// Sections are built off the FX thread and replace the root's children in one call.
			FXRunner.run( () -> proposalRoot.getChildren().setAll(sections));
		}
		else collectTypes();
	}
	

	
	
	/**
	 * Walks depth-first; the containsKey check stops cycles and keeps the first path found for
	 * each type. Properties whose protector forbids reading are not followed.
	 */
	private void collectRelatedPaths(TypeDefinition td,String path,Map<TypeDefinition,String> container)
	{
		if(td == null || td.isBaseType()) return;
		for( PropertyDefinition pd : td.propDefs)
		{
			TypeDefinition td1 = pd.getType();
			if(td1.isBaseType() || container.containsKey(td1) || ( pd.getProtector() != null && !pd.getProtector().isReadEnabled() ) ) continue;
			String path1 = path+pd.getName()+".";
			container.put(td1,path1);
			collectRelatedPaths(td1,path1,container);
		}
		
	}
	
	
	
	
	
	private final List<TreeItem<MMComponentProposal>> types = new LinkedList<>(); 
	/**
	 * Clears the cache under the same lock collectTypes uses, so the next collectTypes call
	 * rebuilds it from the current meta-model.
	 */
	private InvalidationListener typeListener = (observable) -> {
		synchronized (types) {
			types.clear();
			collectTypes();
		}
	};
	private void collectTypes()
	{
		synchronized (types) {
		// The cached list is only rebuilt when empty; otherwise the previous result is published
		// again.
		if(types.isEmpty())
		{
			for(TypeDefinition td : getMmm().getMetaModel().types)
			{
				if(td.getProtector() != null && !td.getProtector().isReadEnabled()) continue;
				TreeItem<MMComponentProposal> type = new TreeItem<MMComponentProposal>(new MMComponentProposal(td, td.getName(), td.toString()));
				types.add(type);
				
				for(PropertyDefinition pd : td.propDefs)
				{
					if(pd.getProtector() != null && !pd.getProtector().isReadEnabled()) continue;
					String path = td.getName()+"."+pd.getName();
					type.getChildren().add( new TreeItem<>( new MMComponentProposal(pd, path, pd.toString())) );
				}
				
				// Only types that have listed properties are shown expanded.
				if(!(type.getChildren().isEmpty())) type.setExpanded(true);
			}
		}
		System.out.println("set "+types.size()+" types.");
		// The copy is needed because the listener may clear types before the FX runnable executes.
		List<TreeItem<MMComponentProposal>> snapshot = new LinkedList<>(types);
		FXRunner.run( () -> proposalRoot.getChildren().setAll(snapshot));
		}
	}

	
}
