/*
 * Shows one column container: its type name and a rule field per visible column, kept in sync with
 * the container's column list by ListBinding through the factory, mapper and filter below. Rule
 * fields come from a pool that a background thread refills, so adding columns need not load FXML
 * each time. Building the area, and any mouse press inside it, makes this container the current
 * rule scope.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.ui.GeneralRuleObservables;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

public class ColumnsPerTypeArea extends AbstractPresenter {
	
	@FXML private Label typeName;
	@FXML public Pane columnConfigCells;
	private ColumnsContainerFacade facade;
	private LinkedList<ColumnRuleField> fieldPool = new LinkedList<>();
	private boolean creatingFieldCache;

	public ColumnsPerTypeArea(ColumnsContainerFacade facade) {
		super("fxml/tableview/config/columns-per-type-area.fxml");
		this.facade = facade;
	}
	
	protected void initializeContent() {
		getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);
		typeName.textProperty().bind(new FxWrapper<>(facade.typeName()));
		ListBinding.bindFx(facade.columns,columnConfigCells.getChildren(),factory,mapper,filter);
		getNode().addEventFilter(MouseEvent.MOUSE_PRESSED,
				e -> GeneralRuleObservables.ruleScopeArea.set(facade));
		GeneralRuleObservables.ruleScopeArea.set(facade);
	}
	
	private Function<ColumnFacade,Node> factory = cFacade -> {
		ColumnRuleField ruleField = null;
		// An empty pool throws NoSuchElementException, which leaves ruleField null and falls back
		// to building a new field.
		try {
			synchronized(fieldPool) { ruleField = fieldPool.removeFirst(); }
		} catch(NoSuchElementException e) { }
		if(ruleField == null)
			ruleField = new ColumnRuleField();
		Node field = ruleField.getNode();
		if(cFacade != null)
			ruleField.setItem(cFacade);
		// When fewer than five fields are pooled, one refill of twenty is started; the flag keeps
		// a second refill from starting while one runs.
		if(fieldPool.size() < 5 && !creatingFieldCache) {
			creatingFieldCache = true;
			ExecutionEngine.runInNewThread( () -> createFieldCache() );
		}
		return field;
	};
	
	private BiFunction<ColumnFacade,Node,Boolean> mapper =
		(f,n) -> f == n.getProperties().get(DynamicJobContext.ELEMENT_KEY);

	private Predicate<ColumnFacade> filter = column -> {
		HeadlineFacade hl = column.getHl();
		// Columns without a headline, or with a hidden one, get no field.
		if(hl != null && hl.visible.get())
			return true;
		else
			return false;
	};
	
	private void createFieldCache() {
		for(int i=0; i<20; i++) {
			ColumnRuleField ruleField = new ColumnRuleField();
			ruleField.getNode();
			synchronized(fieldPool) { fieldPool.add(ruleField); }
		}
		creatingFieldCache = false;
	}

}
