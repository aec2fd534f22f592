/*
 * Slide-in configuration panel showing one ColumnsPerTypeArea per column container of the tree's
 * configuration. setTreeStructure binds those areas and may enter config mode at once; showCurtain
 * animates the panel in or out and follows the config mode flag. The node's managed state serves
 * as the open state, and every toggle passed to bindConfigToggle mirrors it.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.ui.GeneralRuleObservables;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.jobs.OpenTableConfigDialogJob;
import de.evbenia.tableview.ui.table.TreeStructure;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.animation.Transition;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class ModelTreeTableConfigurationArea extends AbstractPresenter {
	
	@FXML private VBox columnsPerTypes;
	private TreeStructure tree;
	public DoubleProperty hOffset = new SimpleDoubleProperty();
	
	private BiFunction<ColumnsContainerFacade,Node,Boolean> nodeMapper =
		(c,n) -> c == n.getProperties().get(DynamicJobContext.ELEMENT_KEY);
	
	private Function<ColumnsContainerFacade,Node> nodeFactory = container -> {
		ColumnsPerTypeArea area = new ColumnsPerTypeArea(container);
		Node node = area.getNode();
		// The listener is kept in the node's properties because hOffset only holds it weakly, so
		// it lives as long as the node; e.g. hOffset 120 gives the cells translateX -120.
		InvalidationListener offsetListener =
			h -> area.columnConfigCells.setTranslateX(-hOffset.get());
		node.getProperties().put(InvalidationListener.class, offsetListener);
		BindUtils.addAndRunListener(hOffset,(InvalidationListener)
			new WeakInvalidationListener(offsetListener));
		return node;
	};
	
	Set<BooleanProperty> toggleProps = new HashSet<>();
	private ChangeListener<Boolean> toggleListener = (o,w,is) -> {
		for(BooleanProperty toggled : toggleProps)
			toggled.set(is);
	};
	boolean request;

	public ModelTreeTableConfigurationArea() {
		super("fxml/tableview/config/column-config-area.fxml");
	}
	
	public void setTreeStructure(TreeStructure tree) {
		this.tree = tree;
		getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY,tree.config);
		getNode().getProperties().put(IElementManager.class,tree.config);
		ListBinding.bindFx(tree.config.containers, columnsPerTypes.getChildren(),
				nodeFactory, nodeMapper );
		// With no line rules besides the new one, config mode is entered and the curtain opened;
		// if no single root rule type can be set, the table config dialog is run with this node as
		// anchor.
		if(tree.config.lineRules.isEmptyExceptNew()) {
			tree.config.setInConfigMode(true);
			showCurtain(true);
			if(!tree.config.setSingleRootRuleType()) {
				JobContext ctx = new JobContext(null);
				ctx.anchor = getNode();
				OpenTableConfigDialogJob.COMMAND.execute(ctx);
			}
		}
		if(tree.config.desc.getProtector().isEditEnabled()) {
			getNode().addEventFilter(MouseEvent.MOUSE_PRESSED,e -> {
				tree.config.registerUndoManager();
			});
		}
	}
	
	public void activated(boolean active) {
		if(tree != null) {
			if(active && tree.config.isInConfigMode())
				tree.config.registerUndoManager();
			else if(!active)
				tree.config.unregisterUndoManager();
		}
	}
	
	protected void initializeContent() {
		BooleanProperty vis = getNode().managedProperty();
		vis.addListener(toggleListener);
		// The panel starts unmanaged, so the curtain is closed and every bound toggle is set
		// false.
		vis.set(false);
	}
	
	public void bindConfigToggle(BooleanProperty toggled,boolean bind) {
		if(bind) {
			toggleProps.add(toggled);
			// A newly bound toggle is synced at once to the current open state.
			toggleListener.changed(null, null, getNode().isManaged());
		} else
			toggleProps.remove(toggled);
	}
	
	public void showCurtain(boolean open) {
		// request holds the latest wish, and the finish handler replays it when it differs, so a
		// call made during an animation is not lost.
		request = open;
		if(open) {
			tree.config.inConfigModeProperty.addListener(configListener);
			if(tree.config.isInConfigMode())
				addAdditionalColumns();
		}
		Pane node = getPane();
		// Nothing to animate when the panel already has the requested managed state.
		if(node == null || node.isManaged() == open)
			return;
		if(open)
			node.setManaged(true);
		double h = node.prefHeight(-1);
		Transition t = new Transition() {
			{ setCycleDuration(Duration.millis(300.)); }
			protected void interpolate(double frac) {
				// Opening moves from -h to 0 and closing from 0 to -h, e.g. h 200 at frac 0.5
				// gives -100 either way.
				double y = open ? -h + frac*h : -frac*h;
				node.setTranslateY(y);
			}
		};
		t.setOnFinished(e -> {
			if(!open) {
				// Closing unmanages the panel only after the slide; opening makes the first
				// container the rule scope.
				node.setManaged(false);
				GeneralRuleObservables.ruleScopeArea.set(null);
				tree.adaptParameters();
			} else {
				List<? extends GeneralRuleObservables.IRuleScopeArea> list = tree.config.containers;
				if(!list.isEmpty())
					GeneralRuleObservables.ruleScopeArea.set(list.get(0));
			}
			if(request != open)
				showCurtain(request);
		});
		t.play();
	}
	
	private ChangeListener<Boolean> configListener = new ChangeListener<Boolean>() {
		@Override
		public void changed(
				javafx.beans.value.ObservableValue<? extends Boolean> o, Boolean w,
				Boolean showConfig) {
			if(showConfig)
				addAdditionalColumns();
			else {
				o.removeListener(this);
				showCurtain(false);
			}
		}
	};
	
	private void addAdditionalColumns() {
		ExecutionEngine.runInNewThread(() -> {
			// Runs off the FX thread with the parent's width truncated to int, so the node must
			// already have a parent.
			tree.config.addAdditionalColumns((int)getNode().getParent().getBoundsInLocal().getWidth());
		});
	}

}
