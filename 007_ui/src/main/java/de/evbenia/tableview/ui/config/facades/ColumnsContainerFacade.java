/*
 * Keeps, for one type definition, a map from headline facades to column facades and an ordered
 * list of the columns currently shown. A listener on the controller's headlines rebuilds that list
 * whenever the headlines change, creating any missing column facade on the way, while
 * adaptColumnVisibility inserts or removes a single column when its headline's visibility changes.
 * refresh fills the map from the stored column descriptions through the refresh helper, and
 * commitChanges writes the columns back in headline order.
 */
package de.evbenia.tableview.ui.config.facades;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.facades.IFacade;
import de.evbenia.core.facades.MapRefreshHelper;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.GeneralRuleObservables;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.StringExpression;
import javafx.scene.paint.Color;

public class ColumnsContainerFacade
	implements IFacade<ColumnContainer>, 
	GeneralRuleObservables.IRuleScopeArea {

	private ColumnContainer container;
	
	public final TableConfigController controller;
	
	private final TypeDefinition td;
	
	public final Map<HeadlineFacade,ColumnFacade> columnsMap = new HashMap<>();
	
	public final TransactionalList<ColumnFacade> columns = new TransactionalList<>();
	
	public ColumnsContainerFacade(ColumnContainer cont, TableConfigController controller, TypeDefinition td) {
		this.container = cont;
		this.controller = controller;
		this.td = td;
		controller.headlines.addListener(hlListener);
	}

	public TypeDefinition getTd() {
		return td;
	}

	public StringExpression typeName() {
		return td.name;
	}
	
	@Override
	public ColumnContainer getElement() {
		return container;
	}

	public ColumnFacade getColumn(HeadlineFacade headline) {
		return columnsMap.get(headline);
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor registers it on the headlines.
	 */
	private InvalidationListener hlListener = (o) -> adaptColumnSequence();

	private void adaptColumnSequence() {
		// A column is ensured for every headline before the lookup, so the map lookup never
		// misses; hidden headlines map to null instead of their column.
		columns.setAll(CollectionsUtil.map(controller.headlines, hl -> {
			assureColumn(hl);
			ColumnFacade column = columnsMap.get(hl);
			return hl.visible.get() ? column : null;
		}));
	}

	/**
	 * The insert position counts the shown columns whose headline comes earlier. Example:
	 * headlines A, B, C with A and C shown; when B becomes visible at position 1, only A lies
	 * before it, so B goes in at index 1 between A and C. A hidden headline, or one no longer in
	 * the list, removes the column.
	 */
	public void adaptColumnVisibility(ColumnFacade column) {
		HeadlineFacade hl = column.getHl();
		int pos = controller.headlines.indexOf(hl);
		if (pos >= 0 && hl.visible.get()) {
			if (pos >= 0 && !columns.contains(column)) {
				int insertAt = 0;
				for (ColumnFacade c : columns) {
					if (controller.headlines.indexOf(c.getHl()) < pos) {
						insertAt++;
					}
				}
				// An insert position equal to the list size means the column belongs at the end.
				if (insertAt < columns.size()) {
					columns.add(insertAt, column);
				} else {
					columns.add(column);
				}
			}
		} else {
			columns.remove(column);
		}
	}

	private void assureColumn(HeadlineFacade hl) {
		if (!columnsMap.containsKey(hl)) {
			// The new column has no description, so its refresh turns editing off.
			ColumnFacade column = columnsRefresher.createNewFacade(null, hl);
			column.refresh();
			columnsMap.put(hl, column);
		}
	}
	
	public Color getBGColor() {
		return controller.colorsByType.get(getTd());
	}
	
	public void refresh() {
		columnsRefresher.refresh(container != null ? container.columns : null, 
								controller.headlines, 
								columnsMap);
	}
	
	private MapRefreshHelper<ColumnDescription, HeadlineFacade, ColumnFacade> columnsRefresher = 
			new MapRefreshHelper<>() {
		@Override
		public ColumnFacade createNewFacade(ColumnDescription desc, HeadlineFacade hl) {
			// The new facade is linked to its headline before it is returned.
			ColumnFacade facade = new ColumnFacade(desc, ColumnsContainerFacade.this);
			facade.hl.set(hl);
			return facade;
		}
	};

	public ColumnContainer commitChanges() {
		if (container == null) {
			container = new ColumnContainer();
		}
		container.typeName = td.getName();
		container.columns.clear();
		// Temporary headlines yield null; every other headline must already have a column in the
		// map, whose description is committed and collected.
		container.columns.addAll(CollectionsUtil.map(controller.headlines, hl -> {
			if (!hl.isTemporary) {
				ColumnFacade facade = columnsMap.get(hl);
				facade.commitChanges();
				return facade.getElement();
			}
			return null;
		}));
		return container;
	}

	/**
	 * Each column is pointed at its new headline and the map entry is replaced before the shown
	 * list is rebuilt in headline order.
	 */
	public void setColumnSequence(Map<HeadlineFacade, ColumnFacade> newMap) {
		for (Map.Entry<HeadlineFacade, ColumnFacade> entry : newMap.entrySet()) {
			entry.getValue().hl.set(entry.getKey());
			columnsMap.put(entry.getKey(), entry.getValue());
		}
		adaptColumnSequence();
	}
	
}
