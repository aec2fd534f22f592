/*
 * Hosts the navigation path editing window. It creates a NavigationPathEditController around a
 * NavRuleManager, taken either from a facade on the anchor node or built fresh with an editable
 * base-type field, and binds the controller's text, error, root chain and proposal outputs to the
 * widgets. Root chain changes are debounced into RootRefresher, which rebuilds the top workspace
 * line with refresh(...). Sections can open animated sublines below that line, tracked in parallel
 * lists. dispose unhooks the controller; it runs before a replacement controller is created and on
 * close.
 */
package de.evbenia.model.ui.rule.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.table.ListViewSupport;
import de.evbenia.core.ui.controls.table.TreeViewSupport;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.Animations;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.MMComponentProposal;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.rule.control.NavigationPathEditController;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The dialog for navigation paths edition. Domain logic is implemented in  {@link de.evbenia.model.ui.rule.control.NavigationPathEditController}
 * and {@link de.evbenia.model.ruleparsing.process.NavRuleManager}. NavigationPathDashboard is responsible for UI hosting.
 * 
 */
public class NavigationPathDashboard extends WorkbenchWindow {

	/**
	 * Toggled by select on the currently selected node so that CSS can style it.
	 */
	private static final PseudoClass	SELECTED_STATE	= PseudoClass.getPseudoClass("selected");
	public static final PseudoClass		HIGHLIGHT_STATE	= PseudoClass.getPseudoClass("highlight");

	public static final boolean isSingle = true;

	/**
	 * Shared by all instances and split from this class's FXML on the first refresh; the keys used
	 * here are root, addFilter, addFixValue, addOptionalParam, tokensLine and addOperation.
	 */
	static Map<String,FxmlLoadHelper.SubTree> templates;
	
	NavigationPathEditController		controller;
	@FXML private Label					baseTypeLabel;
	private Pane						baseTypeParent;		//we need a direct link, because baseTypeLabel may be destroyed
	@FXML private TextField				baseTypeField;
	@FXML private StackPane				pureTextPane;
	/**
	 * Both text widgets are looked up inside pureTextPane; only the single-line field is shown,
	 * and the area is hidden and unmanaged.
	 */
	private TextField					singlePureText;
	private TextArea					multiPureText;
	@FXML private Node					errorMarker;
	@FXML private ScrollPane			workspaceScrollPane;
	@FXML Pane							workspace;
	@FXML public TextField				proposalFilterText;
	@FXML private Hyperlink				functionListSwitcher;
	@FXML private ListView<MMComponentProposal>	leftProposalList;
	@FXML private ListView<MMComponentProposal>	middleProposalList;
	@FXML private ListView<MMComponentProposal>	rightProposalList;
	@FXML private TreeView<MMComponentProposal> rightProposalTree;
	@FXML private VBox					tokensArea;
	
	private Button			filterButton;
	private Button			fixValueButton;
	private Button			optParamButton;
	
	public final StringProperty titleBaseType = new SimpleStringProperty();
	public final StringProperty proposalBaseType = new SimpleStringProperty();
	
	/**
	 * True while a subline expands, which suppresses scroller; the end of the expand animation
	 * clears it and then runs scroller.
	 */
	private boolean				expanding = false;
	private Node				selected;
	SegmentChainSection			selectedChain;
	/**
	 * Parallel to owners: index i holds a subline, and owners at index i holds the node it expands
	 * from and collapses back to. Both are added together in addSubline and removed together in
	 * closeSublines.
	 */
	private LinkedList<NavPathSectionBase>	subAreas = new LinkedList<>();
	private LinkedList<Parent>				owners = new LinkedList<>();
	
	private IRuleFacade facade;
	
	/**
	 * Compares the scene bounds of the selected node and the scroll pane. origX is captured before
	 * fitInto, and the animation runs from that x to the x left afterwards over 400 ms whenever
	 * fitInto returns true.
	 */
	private Runnable scroller = () -> {
		if (expanding || selected == null)
			return;
		Rectangle	viewBounds = new Rectangle(workspaceScrollPane.localToScene(workspaceScrollPane.getBoundsInLocal()));
		Rectangle	nodeBounds = new Rectangle(selected.localToScene(selected.getBoundsInLocal()));
		int			origX = nodeBounds.x;
		if (nodeBounds.fitInto(viewBounds)) {
			Animations.makeVisible(workspaceScrollPane, origX, nodeBounds.x, 400);
		}
	};

	private EditSupport.TextFieldBinding	singleTextBinding;
	private EditSupport.TextAreaBinding		multiTextBinding;
	
	/**
	 * Without an error the marker is hidden and also takes no layout space.
	 */
	ChangeListener<Boolean>		errorListener = (o,old,error) -> {
		errorMarker.setManaged(error);
		errorMarker.setVisible(error);
	};
	
	public NavPathSectionBase	rootLine = null; //is set by RootRefresher

	public NavigationPathEditController getController() {
		return controller;
	}

	private void registerUndoManager() {
		// Whenever the stage gains focus, this controller becomes the undo target again, so undo
		// acts on the focused dashboard.
		BindUtils.addAndRunListener(stage.focusedProperty(), (o,old,is) -> {
			if (is)
				UndoService.getDefault().registerUndoManager(controller);
		});
	}

	protected void initializeContent() {
		prepareProposalTables();
		EditSupport.addBGClickListener(getNode());
		singlePureText = (TextField)pureTextPane.lookup("TextField");
		multiPureText = (TextArea)pureTextPane.lookup("TextArea");
		multiPureText.setManaged(false);
		multiPureText.setVisible(false);
		// A press in the workspace gives it the focus, so that its contributed keys (Ctrl+Right and
		// Ctrl+Left select the next or previous segment) reach it; the segments consume the press.
		workspace.addEventFilter(MouseEvent.MOUSE_PRESSED, ev -> workspace.requestFocus());
		// A press to the right of the workspace content, inside the scroll pane, selects the last
		// segment of the root line; the press is consumed in all cases.
		workspaceScrollPane.setOnMousePressed(ev -> {
			if (ev.getX() > workspace.getWidth()) {
				NavPathSectionBase last = rootLine.getLastSegment();
				if (last != null) {
					last.select();
				}
			}
			ev.consume();
		});
		
		// Panning and the move cursor are enabled only while the workspace is wider than the
		// viewport.
		workspace.widthProperty().addListener((o,old,width) -> {
			//here we may have 0 value
			double	targetW = workspaceScrollPane.getWidth();
			if (width.doubleValue() > targetW) { //we have horizontal scroll
				workspaceScrollPane.setPannable(true);
				workspace.setCursor(Cursor.MOVE);
			}
			else {
				workspaceScrollPane.setPannable(false);
				workspace.setCursor(null);
			}
		});
	}
	
	/**
	 * The facade comes from the anchor's properties under ELEMENT_KEY, where NavRuleField stores
	 * it. Before the root node exists, the facade is kept for opened(); otherwise the controller
	 * is rebuilt now. The method returns false only when the facade has an enablement that is
	 * currently false.
	 */
	public boolean reconnect(JobContext ctx) {
		IRuleFacade facade = null;
		Object object = ctx.getAnchor().getProperties().get(DynamicJobContext.ELEMENT_KEY);
		if (object instanceof IRuleFacade)
			facade = (IRuleFacade)object;
		if (root == null)
			this.facade = facade;
		else
			initializeController(facade);
		if (facade != null && facade.enablement() != null && !facade.enablement().get()) {
			return false; //reconnection obsolete => dashboard needs not to be opened
		}
		return true;
	}
	
	@Override
	public void refresh() {
		if (templates == null) {
			URL url = FxmlLoadHelper.getFxmlUrl(getClass());
			templates = FxmlLoadHelper.splitTemplates(url);
		}
		createRootNode(templates.get("root"));
		super.refresh();
	}
	
	@Override
	protected void opened() {
		// Builds a controller when a facade is pending or none exists yet, and otherwise keeps the
		// current one. The pending facade is then dropped so a later open does not rebuild.
		if (facade != null || controller == null)
			initializeController(facade);
		facade = null;
		super.opened();
		registerUndoManager();
	}

	@Override
	protected void aboutToClose() {
		// Passes null, so no line matches as the stop segment, and then disposes the controller.
		closeSublines(null);
		dispose();
	}
	
	/**
	 * With a facade, its manager is used and the base-type row is hidden; the row's pane is
	 * remembered while the field is still attached. Without one, the row is shown and a standalone
	 * manager is built on a ValidationContext created from the global variables context, with
	 * baseTypeField editing mgr.baseTd, offering the user types and displaying their names.
	 */
	private void initializeController(IRuleFacade facade) {
		NavRuleManager mgr = null;
		if (facade != null) {
			mgr = facade.getRuleManager();
			if (baseTypeField.getParent() != null)
				baseTypeParent = (Pane)baseTypeLabel.getParent();
			baseTypeParent.setManaged(false);
			baseTypeParent.setVisible(false);
		}
		else {
			if (baseTypeParent != null) {
				baseTypeParent.setManaged(true);
				baseTypeParent.setVisible(true);
			}
			Environment env = StartUpManager.getDefault().getEnv();
			VariablesManager	varMgr = (VariablesManager) env.getComponent("VariablesManager");
			ValidationContext	ctx = new ValidationContext(varMgr.globalContext.validationCtx);
			mgr = new NavRuleManager(ctx);
			MetaModelManager	mmm = (MetaModelManager) env.getComponent("MetaModelManager");
			EditSupport.connect(baseTypeField, this, mgr.baseTd, mmm.getUserTypes(), null, td -> (td != null ? td.getName() : ""));
		}
		// The old controller is disposed first so its bindings and undo registration do not stay
		// on this window.
		if (controller != null) {
			dispose();
		}
		controller = new NavigationPathEditController(mgr);
		getNode().getProperties().put(IElementManager.class, controller);
		// Both text widgets edit the same controller text property.
		singleTextBinding = EditSupport.connect(singlePureText, controller.getTextProperty(), null, null);
		multiTextBinding = EditSupport.connect(multiPureText, controller.getTextProperty(), null, null);
		
		controller.bindErrorMarker(errorListener, true);
		controller.bindRootOperation(rootRefresher, true);
		controller.bindProposalFilterText(proposalFilterText.textProperty(), true, functionListSwitcher);
		controller.bindProposalListener(proposalRefresher, true);
		UndoService.getDefault().registerUndoManager(controller);
		
		// The base-type names and proposal lists are bound later through FXRunner.runLater; a
		// NullPointerException raised there is caught and ignored.
		FXRunner.runLater(() -> {
			try {
				titleBaseType.bind(controller.titleBaseTypeName);
				proposalBaseType.bind(controller.proposalBaseTypeName);
				leftProposalList.setItems(controller.typeRelsProposalList);
				middleProposalList.setItems(controller.propertiesProposalList);
				rightProposalList.setItems(controller.functionsProposalList);
				rightProposalTree.setRoot(controller.functionsProposalRoot);
			} 
			catch (NullPointerException ex) {
			}
		});
	}

	/**
	 * Unregisters undo, lets the controller apply and close, and then releases every binding made
	 * in initializeController; controller ends up null even if it was already null.
	 */
	private void dispose() {
		if (controller != null) {
			UndoService.getDefault().unregisterUndoManager(controller);
			controller.applyAndClose();
			controller.bindRootOperation(rootRefresher, false);
			controller.bindErrorMarker(errorListener, false);
			singleTextBinding.unconnect();
			multiTextBinding.unconnect();
			controller.bindProposalFilterText(proposalFilterText.textProperty(), false, null);
			controller.bindProposalListener(proposalRefresher, false);
		}
		controller = null;
	}
	
	public Node getSelected() {
		// Falls back to the workspace when nothing is selected.
		return selected != null ? selected : workspace;
	}
	
	public SegmentChainSection getSelectedChain() {
		return selectedChain;
	}
	
	public void select(Node n, SegmentChainSection chain, RuleElement element) {
		// Only a change of node moves the pseudo-class, unselects the previous chain and schedules
		// scroller through runCollectively with 150 ms. The controller is told the element even
		// when the node is unchanged.
		if (selected != n) {
			if (selected != null) {
				selected.pseudoClassStateChanged(SELECTED_STATE, false);
				selectedChain.unselect();
			}
			selected = n;
			selectedChain = chain;
			if (n != null) {
				n.pseudoClassStateChanged(SELECTED_STATE, true);
			}
			ExecutionEngine.runCollectively(150L, scroller);
		}
		// Read once into a local, so the null check and the call use the same controller.
		NavigationPathEditController	currentController = controller;
		if (currentController != null)
			currentController.setSelected(element);
	}
	
	public void unselect() {
		select(null, null, null);
	}
	
	/**
	 * Latest chain handed over by rootRefresher; RootRefresher clears it once a rebuild for that
	 * same chain has finished.
	 */
	private RuleChain	chain;
	private class RootRefresher implements Runnable {
		
		@Override
		public void run() {
			// Snapshots the chain and controller. If the field still holds the same chain after
			// the rebuild, the pending chain is cleared, the root is selected when nothing else
			// is, sublines close for a null chain, the root node goes to workspace index 0, and
			// the controller is told. Otherwise the method runs again with the newer chain.
			RuleChain		chain = NavigationPathDashboard.this.chain;
			NavigationPathEditController	controller = NavigationPathDashboard.this.controller;
			if (controller != null) {
				synchronized (this) {
					rootLine = refresh(rootLine, chain != null ? chain.operation : null);
					if (chain == NavigationPathDashboard.this.chain) {
						NavigationPathDashboard.this.chain = null;
						if (selectedChain == null)
							rootLine.select();
						if (chain == null)
							closeSublines(null);
						Region		rootNode = rootLine.node;
						FXRunner.runLater(() -> {
							List<Node>	workSpaceLines = workspace.getChildren();
							if (workSpaceLines.isEmpty())
								workSpaceLines.add(rootNode);
							else
								workSpaceLines.set(0, rootNode);
						});
						controller.refreshingFinished(chain);
					}
					else	//the chain was changed meanwhile, refresh again
						run();
				}
			}
			else
				NavigationPathDashboard.this.chain = null;
		}
	}
	
	private final Consumer<RuleChain>	rootRefresher = chain -> {
		// Chains are compared by text, so a new chain object with the same toString keeps the
		// field updated but schedules no rebuild; null on either side always counts as a change.
		// Rebuilds are debounced through runCollectively with 200 ms.
		boolean		changed = this.chain == null || chain == null || !this.chain.toString().equals(chain.toString());
		this.chain = chain;
		if (changed)
			ExecutionEngine.runCollectively(200L, this.rootRefreshTask);
	};
	
	RootRefresher		rootRefreshTask = new RootRefresher();
	
	/**
	 * Resubmits the controller's current root chain; a rebuild follows only when its text differs
	 * or either chain is null.
	 */
	public void refreshAll() {
		NavigationPathEditController	currentController = controller;
		if (currentController != null)
			rootRefresher.accept(currentController.getRootChain());
	}
	
	/**
	 * Refreshes a section of the navigation path in {@link NavigationPathDashboard#workspace}
	 * @param	section		the current section, can be null and will be created if null or not fitting
	 * @param	operation	the current operation element from the controller
	 * @return	the current section.
	 */
	public NavPathSectionBase refresh(NavPathSectionBase section, IRuleElement operation) {
		// Null, a plain element or a SINGLE_ITEM operation becomes a segment chain, descending
		// through first entries until a non-operation remains. EQUATION becomes an
		// EquationSection, and any other priority in allOperations becomes an OperationSection. An
		// existing section is reused only if its type fits; any other priority returns the section
		// unchanged, which may be null.
		if (operation == null || operation instanceof RuleElement || ((RuleOperation)operation).priority == OperationPriorities.SINGLE_ITEM) {
			while (operation instanceof RuleOperation) {
				operation = ((RuleOperation)operation).entries.get(0);
			}			
			if (section == null || !(section instanceof SegmentChainSection))
				section = new SegmentChainSection(this);
			((SegmentChainSection)section).refresh((RuleElement)operation);
		}
		else {
			OperationPriorities	prio = ((RuleOperation)operation).priority;
			if (prio == OperationPriorities.EQUATION) {
				if (section == null || !(section instanceof EquationSection))
					section = new EquationSection(this);
				((EquationSection)section).refresh((RuleOperation) operation);
			}
			else if (OperationPriorities.allOperations.contains(prio)) {
				if (section == null || !(section instanceof OperationSection))
					section = new OperationSection(this);
				((OperationSection)section).refresh((RuleOperation) operation);
			}
		}
		return section;
	}

	/**
	 * Starts the new line collapsed at scaleX 0 below the bottom of the last subline, or of the
	 * root line if there is none. While its width is still 0 the expansion waits for the first
	 * height change and then removes that listener; otherwise it runs at once. The 300 ms
	 * expansion ends with wasExpanded, clears expanding and scrolls.
	 */
	public void addSubline(NavPathSectionBase expanded, Parent owner) {
		expanding = true;
		Rectangle	start = new Rectangle(getBoundsInWorkspace(owner));
		Region		node = expanded.node;
		node.setScaleX(0);
		double		y = (subAreas.isEmpty() ? rootLine : subAreas.getLast()).node.getBoundsInParent().getMaxY();
		workspace.getChildren().add(node);
		subAreas.add(expanded);
		owners.add(owner);
		InvalidationListener listener = new InvalidationListener() {
			@Override
			public void invalidated(Observable o) {
				if (o != null)
					o.removeListener(this);
				Animations.expand(true, node, start, y, 300, v -> {
					expanded.wasExpanded();
					expanding = false;
					scroller.run();
				});
			}
		};
		if (node.getWidth() == 0) {
			node.heightProperty().addListener(listener);
		}
		else {
			listener.invalidated(null);
		}
	}
	
	private Bounds getBoundsInWorkspace(Parent node) {
		// Applies each local-to-parent transform while walking up to the workspace; a node outside
		// the workspace yields bounds in its top-level coordinates.
		Bounds	bnds = node.getBoundsInLocal();
		while (node != null && node != workspace) {	//we should reach the workspace node
			bnds = node.getLocalToParentTransform().transform(bnds);
			node = node.getParent();
		}
		return bnds;
	}
	
	/**
	 * Walks from the last subline upwards and calls closeSubLine on each line passed. It stops at
	 * the segment's own line, which is removed and collapsed, or at the first line that contains
	 * the segment.
	 */
	public void closeSublines(NavPathSectionBase segment) {
		//last subline closes first
		for (int i = subAreas.size()-1; i >= 0; --i) {
			NavPathSectionBase line = subAreas.get(i);
			if (line == segment) {
				subAreas.remove(i);
				closeSubArea(line.node, owners.remove(i));
				break;
			}
			if (line.containsSegment(segment)) {
				break;
			}
			line.closeSubLine();
		}
	}
	
	private void closeSubArea(Region node, Parent owner) {
		Rectangle	start = new Rectangle(getBoundsInWorkspace(owner));
		// Runs after the list removal, so y is the bottom of the line that is now last; the node
		// collapses toward its owner over 200 ms and then leaves the workspace.
		double		y = (subAreas.isEmpty() ? rootLine : subAreas.getLast()).node.getBoundsInParent().getMaxY();
		Animations.expand(false, node, start, y, 200, v -> workspace.getChildren().remove(node));		
	}

	/**
	 * The filter, fix-value and optional-param buttons are loaded once, reused, and put together
	 * in a first row. Each opsButtons line becomes its own row of fresh buttons that carry their
	 * token as user data, with the tooltip bound to the description or removed.
	 */
	private ChangeTrigger.Listener<Void>	proposalRefresher = v -> {
		NavigationPathEditController currentController = controller;
		if (currentController == null)
			return;
		List<Node>	buttonRows = new LinkedList<>();
		List<Node>	tokens = new LinkedList<>();
		if (currentController.showFilterButton) {
			if (filterButton == null)
				filterButton = (Button) FxmlLoadHelper.loadFxml(templates.get("addFilter"), this);
			tokens.add(filterButton);
		}
		if (currentController.showFixValueButton) {
			if (fixValueButton == null)
				fixValueButton = (Button) FxmlLoadHelper.loadFxml(templates.get("addFixValue"), this);
			tokens.add(fixValueButton);
		}
		if (currentController.showOptionalParamButton) {
			if (optParamButton == null)
				optParamButton = (Button) FxmlLoadHelper.loadFxml(templates.get("addOptionalParam"), this);
			tokens.add(optParamButton);
		}
		FXRunner.runLater(() -> {
			if (!tokens.isEmpty()) {
				Pane		row = (Pane) FxmlLoadHelper.loadFxml(templates.get("tokensLine"), this);
				row.getChildren().setAll(tokens);
				buttonRows.add(row);
			}
			CollectionsUtil.loop(currentController.opsButtons, line -> {
				Pane row = (Pane) FxmlLoadHelper.loadFxml(templates.get("tokensLine"), this);
				CollectionsUtil.loop(line, token -> {
					Button button = (Button) FxmlLoadHelper.loadFxml(templates.get("addOperation"), this);
					button.setText(token.getText());
					button.setUserData(token);
					II18nMsg desc = token.getDesc();
					if (desc != null) {
						button.getTooltip().textProperty().bind(desc.text());
					}
					else
						button.setTooltip(null);
					row.getChildren().add(button);
				});
				buttonRows.add(row);
			});
			// All rows are replaced at once, and then the contribution adapter processes the new
			// buttons.
			tokensArea.getChildren().setAll(buttonRows);
			getContributionAdapter().walkThroughTheTree(tokensArea);
		});
	};
	
	private void prepareProposalTables() {
		ListViewSupport.prepareCellFactory(leftProposalList, p -> p.label(), null);
		ListViewSupport.prepareCellFactory(middleProposalList, p -> p.label(), null);
		ListViewSupport.prepareCellFactory(rightProposalList, p -> p.label(), null);
		rightProposalTree.setCellFactory(TreeViewSupport.forFormatter(p -> p.label(), null));
		// With the root hidden, its children show as top-level function entries.
		rightProposalTree.setShowRoot(false);
	}
	
}
