/*
 * Workbench window for editing a tree table area's filters through its ViewFilterController.
 * setController tags the node, starts editing and listens to the controller's facade.
 * contentRefresher then rebinds the section nodes and the name field. Each facade becomes a
 * FilterEditConditionArea, or a FilterNewConditionArea while it has no type. typeListener later
 * swaps the pending node stored in newFilter. windowExtender opens the explorer pane once saved
 * filters exist, and aboutToClose undoes these connections.
 */
package de.evbenia.tableview.ui.filter.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.table.ListViewSupport;
import de.evbenia.core.ui.jobs.OpenDialogJob;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.tableview.ui.filter.control.ViewFilterController;
import de.evbenia.tableview.ui.filter.control.ViewFilterFacade;
import de.evbenia.tableview.ui.filter.control.ViewTypeFilterFacade;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class FilterEditDialog extends WorkbenchWindow
{
	public static boolean isSingle = true;
	
	/**
	 * Static hooks that give the area property for an anchor, the target area class, and
	 * enablement that is off while the area is in configuration mode.
	 */
	public static Function<Node, ObjectProperty<IActivatable>> targetArea =
			(anchor) ->
			{
				return OpenDialogJob.getWindowDependentAreaProperty(anchor);
			};

	public static Supplier<Class<?>> targetAreaClass = () ->
		{
			return ModelTreeTableArea.class;
		};
		
	public static final Function<IActivatable, BooleanExpression> enablement =
			(unit) -> { return ((ModelTreeTableArea)unit).inConfigModeProperty().not(); };
	
	//
	// model elements
	//

	public final ObjectProperty<ViewFilterController> controller = new SimpleObjectProperty<>();

	//
	// separate FXML view
	//
	
	@FXML
	private ListView<NamedFilterGroup> explorerTable;

	@FXML
	private SplitPane splitPane;

	@FXML
	public TextField nameField;
	
	@FXML
	private VBox conditionAreas;

	/**
	 * Node of the most recent untyped section. nodeFactory overwrites it, so typeListener can only
	 * swap this last one.
	 */
	private FilterNewConditionArea newConditionArea;
	
	//
	// connections and listeners
	//
	private ListBinding<ViewTypeFilterFacade, Node> filterListBinding;
	private EditSupport.TextFieldBinding nameBinding;
	private ObservableValue<Boolean> savedFiltersPresent;
	
	private boolean firstTime = true;
	
	/**
	 * A node belongs to a facade when it carries that same facade under ELEMENT_KEY, which both
	 * condition areas set.
	 */
	private BiFunction<ViewTypeFilterFacade, Node, Boolean> nodeMapper =
		(f, n) -> { return f == n.getProperties().get(DynamicJobContext.ELEMENT_KEY); };
	/**
	 * Facades with a type definition get the full condition editor; all others get the type
	 * chooser.
	 */
	private Function<ViewTypeFilterFacade, Node> nodeFactory = 
			f ->
			{
				if (f.getTd() != null)
					return new FilterEditConditionArea(f).getNode();
				else
				{
					// Only the last new filter may be created, and with this
					// field we track it.
					newConditionArea = new FilterNewConditionArea(f);
					return newConditionArea.getNode();
				}
			};
	
	/**
	 * When the section list becomes empty and the controller needs a new section, one is added.
	 * The check is deferred through FXRunner.runLater, so it runs after the current change has
	 * been handled.
	 */
	private ChangeListener<Boolean> typeFiltersEmptyListener = (o, was, is) ->
		{
			FXRunner.runLater(() ->
			{
				ViewFilterController controller = getController();
				// The controller may have been reset to null meanwhile.
				if (is && controller != null && controller.needNewFilterSection())
					addNewFilterSection();
			});
		};

	/**
	 * Runs on each facade change. The old list and name bindings are released first, so the
	 * previous facade no longer drives the children. Then the new facade's sections and name are
	 * bound, and its emptiness is watched.
	 */
	private InvalidationListener contentRefresher = o ->
	{
		ViewFilterFacade facade = ((ObjectProperty<ViewFilterFacade>)o).get();
		if (filterListBinding != null)
			filterListBinding.unbind();
			
		if (nameBinding != null)
			nameBinding.unconnect();
		
		newFilter = null;
			
		if (facade != null)
		{
			filterListBinding = ListBinding.bindFx(
						facade.typeFilters,
						conditionAreas.getChildren(),
						nodeFactory,
						nodeMapper);
			nameBinding = EditSupport.connect(nameField,  facade.name, facade, null); 
			
			BindUtils.addAndRunListener(facade.typeFilters.empty(), typeFiltersEmptyListener);
		}
	};

	private ChangeListener<Boolean> windowExtender = (o, was, hasSavedFilters) ->
		{
			// This happens only the first time saved filters appear, and only while the explorer
			// pane is collapsed, that is, one divider below 0.01.
			if (hasSavedFilters && this.firstTime)
			{
				double[] pos = splitPane.getDividerPositions();
				if  (pos.length == 1 && pos[0] < 0.01)
				{
					Rectangle rect = getWindowBounds();
					// widen the window by a quarter, shifted to keep it centered
					double add = rect.width;
					// Example: x 400 and width 800 give add 800, so x becomes 300 and width
					// becomes 1000, which keeps the centre at 800.
					rect.x = (int)(rect.x - add * 0.125);
					rect.width = (int)(rect.width + add * 0.25);
					setWindowBounds(rect);
					
					this.firstTime = false;
				}
			}
			
			// The explorer takes a quarter of the width when saved filters exist and is collapsed
			// otherwise.
			splitPane.setDividerPositions(hasSavedFilters.booleanValue() ? 0.25 : 0.0);
		};

	//
	// Mechanism for Delayed Addition of the next FilterEditConditionArea
	//
	
	private ViewTypeFilterFacade newFilter;
	
	/**
	 * When the pending section's type changes, its chooser node is replaced in place by a full
	 * editor. If newFilter has been cleared meanwhile, the node is removed instead. A node that is
	 * no longer in the list is left alone.
	 */
	private InvalidationListener typeListener = new InvalidationListener()
	{

		@Override
		public void invalidated (Observable o)
		{
			// The listener removes itself first, so later type changes of the same section do not
			// swap the node again.
			o.removeListener(this); // only once
			if (newConditionArea != null)
			{
				ObservableList<Node> list = conditionAreas.getChildren();
				int pos = list.indexOf(newConditionArea.getNode());
				if (pos >= 0)
				{
					if (newFilter != null)
						list.set(pos, new FilterEditConditionArea(newFilter).getNode());
					else
						list.remove(pos);
				}
			}
			
			newFilter = null;
		}
		
	};
	
	//
	// General editor-window handling.
	//

	public FilterEditDialog ()
	{
		getNode();
	}
	
	@Override
	public void initializeContent ()
	{
		explorerTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		ListViewSupport.prepareCellFactory(explorerTable, group -> group.name);
	}

	public ViewFilterController getController ()
	{
		return controller.get();
	}
	
	/**
	 * Connects to the active area and reports whether it is a tree table area; ctx is not read.
	 */
	public boolean reconnect(JobContext ctx)
	{
		IActivatable area = GeneralUIObservables.activeArea.get();
		reconnect(area);
		return area instanceof ModelTreeTableArea;
	}
	
	public void reconnect(IActivatable area)
	{
		if (area instanceof ModelTreeTableArea)
			setController(((ModelTreeTableArea)area).getTree().filterer);
	}
	
	/**
	 * Expects a non-null controller, since startEditing is called on it. Passing the current
	 * controller does nothing.
	 */
	public void setController (ViewFilterController controller)
	{
		if (getController() != controller)
		{
			// The pending section is deleted from the old controller before the switch, so it does
			// not stay behind there.
			if (newFilter != null)
				getController().deleteTypeFilter(newFilter);

			ViewFilterController old = getController();
			if (old != null)
				old.facade.removeListener(contentRefresher);
			if (savedFiltersPresent != null)
				savedFiltersPresent.removeListener(windowExtender);

			this.controller.set(controller);
			getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, controller);
			controller.startEditing();
			
			BindUtils.addAndRunListener(controller.facade, contentRefresher);
			explorerTable.setItems(new FxListWrapper<>(controller.filterList));
			// Kept so that the listener can be removed from this same expression on the next
			// switch or on close.
			savedFiltersPresent = controller.filterList.notEmpty();
			BindUtils.addAndRunListener(savedFiltersPresent, windowExtender);
		}
	}
	
	@Override
	protected void aboutToClose ()
	{
		ViewFilterController controller = getController();
		if (controller != null)
		{
			controller.facade.removeListener(this.contentRefresher);
			
			if (this.filterListBinding != null)
				this.filterListBinding.unbind();
			
			if (this.nameBinding != null)
				this.nameBinding.unconnect();
			
			if (savedFiltersPresent != null)
				savedFiltersPresent.removeListener(windowExtender);
			
			if (newFilter != null)
			{
				// The listener is detached before the deletion, so it cannot act on the discarded
				// section.
				newFilter.type.removeListener(this.typeListener);
				controller.deleteTypeFilter(newFilter);
			}
			
			// With the controller cleared, a typeFiltersEmptyListener task that is still queued
			// sees null and skips.
			this.controller.set(null);
			newFilter = null;
		}
	}

	//
	// GUI-FUNCTIONS
	//

	public void addNewFilterSection ()
	{
		// At most one pending section exists at a time. A section that is created already typed
		// needs no swap and is not tracked.
		if (newFilter == null && getController() != null)
		{
			newFilter = getController().createNewTypeFilter();
			if (newFilter.getTd() == null)
				newFilter.type.addListener(this.typeListener);
			else
				newFilter = null;
		}
	}

}
