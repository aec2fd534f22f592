/*
 * Holds the state of a table shown as a tree of TreeLine rows and ties together the helpers that
 * build, refresh, sort, filter, search and colour it, each of which gets a reference back to this
 * object. After construction, initialize must run with a ParametricFilterCollector before
 * createStructure, because the evaluation context and the title both come from it. Refreshing and
 * cell updates are tracked with flags. A task that arrives during either is parked as the single
 * pending task and started on a new thread when they end. The view can be re-rooted at an inner
 * line, which is detached from its original parent and index and put back when the view moves up
 * again.
 */
package de.evbenia.tableview.ui.table;

import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.explorer.IParameterHandler;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.tabbedviews.process.ParametricViewKey;
import de.evbenia.core.ui.treetable.TreeItemIterator;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.filter.control.ViewFilterController;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.FindController;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.control.TableStatistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;

public class TreeStructure {

	public final TableConfigController config;
	public final ModelContentProvider connector;
	public final TreeStructureAnalyser analyser;
	public final TreeStructureCreator structureCreator;
	public final ElementRefresher refresher;
	public final TreeCellCreator cellCreator;
	
	public final TreeStructureSorter sorter;
	public final ChangeHandler changer;
	public final ViewFilterController filterer;
	public final FindController findController;
	public final CellColorHandler cellColorHandler;
	
	/**
	 * Set by initialize from the parameter handler; adaptParameters does nothing while it is still
	 * null.
	 */
	public ParametricFilterCollector paramFilterCollector;
	
	/**
	 * Created lazily by getRoot and used as the parent of the shown top lines;
	 * getAllUndrilledLines reads the field directly, so getRoot must have run before it.
	 */
	private TreeLine root;
	public StringProperty title = new SimpleStringProperty();
	private ParametricViewKey key;
	public TableStatistics statistics = new TableStatistics();	
	
	public boolean initialized;
	public boolean isEditing;
	/**
	 * Together with refreshing, decides whether checkRefreshing parks a task instead of letting
	 * the caller go on.
	 */
	private boolean cellUpdating;
	/**
	 * True while root shows its normal top lines, false after setRootLine has made one inner line
	 * the single top of the view.
	 */
	public final BooleanProperty rootLevel = new SimpleBooleanProperty(true);
	
	public EvaluationContext ctx;
	
	/** Currently delivering data updates */
	public final BooleanProperty refreshing = new SimpleBooleanProperty();
	/**
	 * Fired when line creation finishes and after re-rooting; markElements hooks a one-shot
	 * listener onto it.
	 */
	public final ChangeTrigger<Void> refreshState = new ChangeTrigger<>();
	public final BooleanProperty notDisposed = new SimpleBooleanProperty(true);
	/**
	 * Set by stopRefreshing; once true, checkRefreshing never parks a task again.
	 */
	public boolean stopped;
	/**
	 * True while either the view filter or the find filter is active; joinLineTree drops filtered
	 * child lists when it is false.
	 */
	public final BooleanBinding hasFilters;
	
	/**
	 * Holds at most one task: a later checkRefreshing call overwrites a task parked earlier.
	 */
	private Runnable pendingTask;	
	
	/** New element handling */
	public final ObjectProperty<LineElement> newElement = new SimpleObjectProperty<>();
	private InvalidationListener newElementEnabledListener;
	private InvalidationListener editableListener;
	/**
	 * Set only while the line rules other than the new rule number exactly one; that rule's
	 * editable flag then decides whether a new line is offered.
	 */
	private LineFacade singleFacade;
	
	/**
	 * Created together with root; getTreeLine and updateStatistics index and count through it.
	 */
	private TreeItemIterator<LineElement> iterator;
	private Runnable updater = () -> updateStatistics();
	private final InvalidationListener nameListener = p -> adaptTitle();
	private EventHandler<TreeItem.TreeModificationEvent<LineElement>> treeItemListener = (event) -> onTreeModified(event);
	
	/** If set a cell has to be marked as found */
	public final ObjectProperty<FoundCell> foundCell = new SimpleObjectProperty<>();
	
	/**
	 * Each helper is built with this object as its back reference. newElementHandling is called
	 * last, after every helper and hasFilters exist.
	 */
	public TreeStructure(TableConfigController config) {
		this.config = config;
		connector = new ModelContentProvider(this);
		structureCreator = new TreeStructureCreator(this);
		sorter = new TreeStructureSorter();
		analyser = new TreeStructureAnalyser(this);
		cellCreator = new TreeCellCreator(this);
		changer = new ChangeHandler(this);
        refresher = new ElementRefresher(this);
        
        filterer = new ViewFilterController(this);
        findController = new FindController(this, config.desc.getNameProperty());
        cellColorHandler = new CellColorHandler(this);
        hasFilters = Bindings.or(filterer.hasFilter, findController.hasFilter);
        
        newElementHandling();
	}

	/**
	 * The handler is cast to ParametricFilterCollector, so any other implementation fails here
	 * with a ClassCastException. The context is read from it before the change handler and the
	 * refresher are initialized.
	 */
	public void initialize(IParameterHandler parameterHandler) {
		paramFilterCollector = (ParametricFilterCollector)parameterHandler;
		ctx = paramFilterCollector.ctx;
		
		changer.initialize();
		refresher.initialize();
		BindUtils.addAndRunListener(config.desc.getNameProperty(), nameListener);
	}
	
	/**
	 * Statistics are counted after the structure is built, so they cover the new lines, and the
	 * search then runs over those same lines.
	 */
	public void createStructure() {
		structureCreator.createStructure();
		updateStatistics();
		findController.findResults();
	}
	
	/**
	 * Clears the context's calculatingLinesBelow flag and notifies refreshState listeners,
	 * including a pending one-shot listener from markElements.
	 */
	public void fireLineCreationFinished() {
		ctx.calculatingLinesBelow = false;
		refreshState.changed();
	}
	
	public boolean isDisposed() {
		return !notDisposed.get();
	}
	
	/**
	 * Built once, on the first call, from the description and the filter collector; every later
	 * call returns that same key.
	 */
	public ParametricViewKey getViewKey() {
		if(key == null) {
			key =  new ParametricViewKey(config.desc, paramFilterCollector);
		}
		return key;
	}
	
	@SuppressWarnings("nls")
	private void adaptTitle() {
		String cName = paramFilterCollector.getParametricCategoryString();
		title.set(config.desc.getName() + 
				(cName != null && !"".equals(cName.trim()) ? "[" + cName + "]" : ""));
	}
		
	/**
	 * Acts only when the collector exists and its reset reports true. Filter values are then
	 * requested on a new thread, and only if that request reports true are the line rules marked
	 * changed and the title rebuilt.
	 */
	public void adaptParameters() {
		if(paramFilterCollector != null && paramFilterCollector.reset()) {
			ExecutionEngine.runInNewThread(() -> {
				if(paramFilterCollector.requestFilterValues()) {
					config.lineRuleChanged.changed();
					adaptTitle();
				}
			});
		}
	}

	/**
	 * Root, its iterator and its expanded-count handler are created together on the first call and
	 * never replaced afterwards.
	 */
	public TreeLine getRoot() {
		if(root == null) {
			root = new TreeLine(null);
			iterator = new TreeItemIterator<>(root);
			root.addEventHandler(TreeItem.expandedItemCountChangeEvent(), treeItemListener);
		}
		return root;
	}
	
	@SuppressWarnings("unchecked")
	public TreeLine getTreeLine(int index) {
		return (TreeLine) iterator.getTreeLine(index+1);
	}
	
	@SuppressWarnings("unchecked")
	public TreeLine getFirstLine() {		
		// An empty tree yields null instead of an exception.
		try {
			return (TreeLine) getRoot().getChildren().get(0);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	/**
	 * Retrieves all row elements that might have been drilled into (including subelements)
	 */
	public Set<TreeItem<LineElement>> getAllUndrilledLines() {
		Set<TreeItem<LineElement>> lines = new HashSet<>();
		addChildLines(lines, root.allChildren, true);
		return lines;
	}
	
	/**
	 * A concurrent change of the lines restarts the walk from the first line. Lines already collected stay in the
	 * set, and since it is a set a restart adds no duplicates. With undrilled set, allChildren is
	 * walked when present, otherwise the visible children.
	 */
	private void addChildLines(Set<TreeItem<LineElement>> result, List<TreeItem<LineElement>> parents, boolean undrilled) {
		// retried until the lines could be walked without an exception
		while(true) {
			try {
				for (int i = 0; i < parents.size(); i++) {
					TreeItem<LineElement> line = parents.get(i);		
					if(line != null) {
						result.add(line);
						
						List<TreeItem<LineElement>> cLines;
						// With undrilled set, the full allChildren list is preferred where a line
						// has one; the cast requires every line to be a TreeLine.
						if(undrilled && ((TreeLine)line).allChildren != null) {
							cLines = ((TreeLine)line).allChildren;
						} else {
							cLines = line.getChildren();
						}
											
						addChildLines(result, cLines, undrilled);
					}
				}
				return;
			} catch (ConcurrentModificationException | IndexOutOfBoundsException e) {
			}
		}
	}
	
	/**
	 * Returns true if the calling process must wait for the end of an ongoing refreshing process.
	 */
	public boolean checkRefreshing(Runnable task) {
		// A disposed or stopped structure never parks a task, and neither does one that is not
		// busy, so the caller may go on at once.
		if(!isDisposed() && !stopped && (isRefreshing() || cellUpdating)) {
			pendingTask = task;
			return true;
		}
		return false;
	}
	
	public void setCellUpdating(boolean value) {
		cellUpdating = value;
		// Unlike setRefreshing, this starts the parked task without checking the refreshing flag.
		if(!cellUpdating && pendingTask != null) {
			runPendingTask();
		}
	}
	
	private void runPendingTask() {
		// The field is cleared before the task starts, so the two setters cannot both start the
		// same task.
		Runnable task = pendingTask;
		pendingTask = null;
		if(task != null) {
			ExecutionEngine.runInNewThread(task);
		}
	}
	
	/**
	 * The listener is created only once. On each change of the line rules it detaches the editable
	 * listener from the previously tracked rule and attaches a new one only when exactly one rule
	 * remains. It then recomputes the new line, so with two rules the new line is cleared.
	 */
	private void newElementHandling() {
		if(newElementEnabledListener == null) {
			newElementEnabledListener = o -> {
				if(editableListener != null) {
					singleFacade.editableProperty().removeListener(editableListener);
					singleFacade = null;
				}
				editableListener = null;
				
				List<LineFacade> lineFacades = config.lineRules.getElementsWithoutNew();
				if(lineFacades.size() == 1) {
					singleFacade = lineFacades.get(0);					
					editableListener = o2 -> fillNewLineElement(false);
					singleFacade.editableProperty().addListener(editableListener);
				}
				
				fillNewLineElement(false);
			};
		}
		BindUtils.addAndRunListener(config.lineRules, newElementEnabledListener);
	}
	
	/**
	 * A new line is offered only for a single, editable rule with a path whose resulting type has
	 * no protector or one that allows editing. When force is true, an existing new element is
	 * replaced. When offering is not allowed, an existing new element is removed.
	 */
	public void fillNewLineElement(boolean force) {
		boolean newElementEnabled = false;
		if(singleFacade != null) {
			IOperand path = singleFacade.getPath();
			if(path != null && singleFacade.isEditable()) {
				IProtector protector = path.getResultingType().getProtector();
				if(protector == null || protector.isEditEnabled()) {
					newElementEnabled = true;
				}
			}
		}
		
		if(newElementEnabled && (force || newElement.get() == null)) {
			newElement.set(new LineElement(null, null, config.lineRules.get(0)));
		} else if(!newElementEnabled && newElement.get() != null) {
			newElement.set(null);	
		}
	}
	
	public LineElement getNewLine() {
		return newElement.get();
	}
	
	public boolean isRefreshing() {
		return refreshing.get();
	}

	/**
	 * The parked task starts only once both refreshing and cell updating have ended.
	 */
	public void setRefreshing(boolean value) {
		refreshing.set(value);
		if(!value && !cellUpdating && pendingTask != null) {
			runPendingTask();
		}
	}

	/**
	 * The line's cells are refreshed whether or not editing was active.
	 */
	public synchronized void finishEditing(TreeItem<LineElement> line) {
		if(isEditing) {
			isEditing = false;
		}
		cellCreator.refreshCells(line);
	}
	
	public void fireAboutToRefresh(boolean chacheFocus) {
	}
	
	public void fireAfterRefresh(boolean scrollToFocusCell) {
	}
	
	/**
	 * notDisposed is cleared first, so checkRefreshing stops parking tasks before the helpers are
	 * disposed; stopRefreshing then wakes any waiters.
	 */
	public void dispose() {
		notDisposed.set(false);
		config.desc.getNameProperty().removeListener(nameListener);
		config.setInConfigMode(false);
		cellCreator.dispose();
		filterer.dispose();
		refresher.dispose();
		stopRefreshing();
	}
	
	public void stopRefreshing() {
		stopped = true;
		// notifyAll needs this object's monitor, so it is taken here; threads waiting on this
		// object wake and can see stopped.
		synchronized(this) {notifyAll();}
	}
	
	private void updateStatistics() {
		// The line for a new element sits in the tree but is not a data line, so it is left out of
		// both counts while it is shown. If the iterator counts 11 lines and a new line is shown,
		// 10 are reported.
		LineElement newLine = getNewLine();
		// Only the top-level children are checked for the new line.
		boolean has = newLine != null && getRoot().getChildren().stream().anyMatch(l -> l.getValue() == newLine);
		statistics.setTotalLines(iterator.count() - (has ? 1 : 0));
		statistics.setVisibleLines(iterator.visibleCount() - (has ? 1 : 0));
	}
	
	/**
	 * A null type collects every non-null line. Each level is walked through getAllChildren, not
	 * only through the shown children.
	 */
	public List<TreeItem<LineElement>> findLinesOfType(Object type) {
		List<TreeItem<LineElement>> result = new ArrayList<>();
		findLinesOfType(result, getRoot().getAllChildren(), type);
		return result;
	}

	private void findLinesOfType(List<TreeItem<LineElement>> result, List<TreeItem<LineElement>> lines, Object type) {
		int start = result.size();
		try {
			for (Iterator<TreeItem<LineElement>> iterator = lines.iterator(); iterator.hasNext();) {
				TreeItem<LineElement> line = iterator.next();
				if(line == null) {
					continue;
				}
				if(type == null || (line.getValue() != null && line.getValue().isOfType(type))) {
					result.add(line);
				}
				List<TreeItem<LineElement>> children = ((TreeLine)line).getAllChildren();
				findLinesOfType(result, children, type);
			}
		} catch (ConcurrentModificationException e) {
			// On concurrent modification, only the entries this call added are discarded before
			// the same list is walked again. If the result held 3 entries on entry and 2 had been
			// added, positions 3 to 5 are cleared, leaving 3.
			result.subList(start, result.size()).clear();
			findLinesOfType(result, lines, type);
		}
	}

	/**
	 * Acts only when afterNextRefresh is true. The listener removes itself on its first
	 * notification and marks only the first segment of toSelect, searching from the given line's
	 * parent; an empty list marks nothing.
	 */
	public void markElements(TreeLine line, List<EvaluationResultSegment> toSelect, boolean afterNextRefresh) {
		if(afterNextRefresh) {
			refreshState.addListener(t -> {
				t.remove();
				for (Iterator<?> iterator = toSelect.iterator(); iterator.hasNext();) {
					EvaluationResultSegment element = (EvaluationResultSegment) iterator.next();
					markElement(line != null ? (TreeLine) line.getParent() : null, element);
					break;
				}			
			});
		}
	}
	
	/**
	 * The first line whose data equals the segment becomes the found cell, with no cell and row
	 * and column 0. Lines whose value or data is null end up in the caught NullPointerException
	 * and are skipped.
	 */
	private void markElement(TreeLine line, EvaluationResultSegment element) {
		TreeItemIterator<LineElement> it = new TreeItemIterator<>(getRoot());
		if(line != null) {
			it.walkBefore(line);
		}
		while(it.hasNext()) {
			line = (TreeLine)it.next();
			try {
				if(line.getValue().getData().equals(element)) {
					FoundCell cell = new FoundCell(line, null, 0, 0);
					foundCell.set(cell);
					return;
				}
			} catch (NullPointerException e) {}
		}
	}
	
	private void markLine(TreeLine line) {
		FoundCell cell = new FoundCell(line, null, 0, 0);
		foundCell.set(cell);
	}
	
	/**
	 * The find flag is reset before the view filters, so hasFilters is false when the tree is
	 * joined.
	 */
	public void clearAllFilters() {
		findController.hasFilter.set(false);
		filterer.clearAllFilters();
		
		applyFilteredLines();
	}
	
	public void applyFilteredLines() {
		setRefreshing(true);
		fireAboutToRefresh(true);
		
		// joinLineTree ends with setRefreshing(false), which can start a task that was parked
		// while this refresh ran.
		joinLineTree();
						
		// While a single top line is shown that its original parent's filtered children no longer
		// contain, the view moves one level up. The move is queued, so the check is not repeated here.
		while(getRoot().getChildren().size() == 1) {
			TreeLine top = getFirstLine();
			TreeLine parent = top.origParent;
			if(top.isTopElement && parent != null && parent.filteredChildren != null && !parent.filteredChildren.contains(top)) {
				setNextUpRootLine();
				break;
			} else {
				break;
			}
		}
		
		// Counted at once, not collectively later: a search started by the next refresh walks as
		// many lines as counted.
		updateStatistics();
		fireAfterRefresh(true);
	}
	
	public void expandAll(Collection<TreeItem<LineElement>> list) {
		// A null or empty list means all current top lines, collected into a new set; any other
		// list is used as given.
		Collection<TreeItem<LineElement>> list2 = list == null || list.isEmpty() ? new HashSet<>() : list;
		fireAboutToRefresh(false);
		if(list2.isEmpty()) {
			CollectionsUtil.loopOnce(getRoot().getChildren(), e -> list2.add(e));
		}
		CollectionsUtil.loopOnce(list2, line -> expandAll(line));
		fireAfterRefresh(false);
	}
	
	/**
	 * On concurrent modification the same line is expanded again from the start; lines already
	 * expanded just stay expanded.
	 */
	private void expandAll(TreeItem<LineElement> line) {
		if(line == null) {return;}
		line.setExpanded(true);
		try {
			for (TreeItem<LineElement> item : line.getChildren()) {
				expandAll(item);
			}
		} catch (ConcurrentModificationException e) {
			expandAll(line);
		}
	}
	
	public void collapseAll(Collection<TreeItem<LineElement>> list) {
		Collection<TreeItem<LineElement>> list2 = list == null || list.isEmpty() ? new HashSet<>() : list;
		fireAboutToRefresh(false);
		if(list2.isEmpty()) {
			CollectionsUtil.loopOnce(getRoot().getChildren(), e -> list2.add(e));
		}
		CollectionsUtil.loopOnce(list2, line -> collapseAll(line));
		fireAfterRefresh(false);
	}
	
	private void collapseAll(TreeItem<LineElement> line) {
		line.setExpanded(false);
		try {
			for (TreeItem<LineElement> item : line.getChildren()) {
				collapseAll(item);
			}
		} catch (ConcurrentModificationException e) {
			collapseAll(line);
		}
	}

	/**
	 * Only the ancestors are expanded, up to and including the root, not the line itself.
	 */
	public void expandParents(TreeItem<LineElement> line) {
		TreeItem<LineElement> parent = line != null ? line.getParent() : null;
		while(parent != null) {
			parent.setExpanded(true);
			parent = parent.getParent();
		}		
	}
	
	public boolean isRootLevel() {
		return rootLevel.get();
	}
	
	/**
	 * A line that is already the top is ignored. The rest runs on the UI thread. At root level,
	 * the root's children are cleared after fillAllChildren; otherwise the current top line goes
	 * back into its original parent at its original index. The chosen line is then removed from
	 * its parent, its index is stored, and it is made the only child of root.
	 */
	public void setRootLine(TreeLine line) {
		if(line.isTopElement) {
			return;
		}
		
		FXRunner.runUIorLater(() -> {
			fireAboutToRefresh(true);
			
			TreeLine prnt = (TreeLine) line.getParent();
			if(isRootLevel()) {
				root.fillAllChildren();
				root.getChildren().clear();
			} else if(!root.getChildren().isEmpty()) {
				TreeLine current = (TreeLine) root.getChildren().remove(0);
				current.isTopElement = false;
				TreeLine parent = current.origParent;
				if(parent != null) {
					parent.getChildren().add(current.origIndex, current);
				}
				current.origParent = null;
			}
			
			if(prnt != null) {
				prnt.fillAllChildren();
			}
			rootLevel.set(false);
			line.isTopElement = true;
			// A line whose parent is root gets no original parent, so moving up from it later
			// returns to the original root lines.
			line.origParent = prnt != getRoot() ? prnt :null;
			if(line.origParent != null) {
				ObservableList<TreeItem<LineElement>> ch = line.origParent.getChildren();
				line.origIndex = ch.indexOf(line);
				ch.remove(line);
			}
			root.getChildren().add(line);
			line.setExpanded(true);			
			fireAfterRefresh(true);
			refreshState.changed();
		});
	}
	
	/**
	 * Moves the view one level up: the current top line goes back into its original parent, that
	 * parent becomes the new top through setRootLine, and the line that was left is marked as
	 * found. Without an original parent, the original root lines are restored.
	 */
	public void setNextUpRootLine() {
		if(!isRootLevel()) {
			final TreeLine current = getFirstLine();
			TreeLine parent = current.origParent;
			if(parent == null) {
				setOriginalRootLines();
			} else {
				fireAboutToRefresh(true);
				FXRunner.runLater(() -> {
					root.getChildren().clear();
					current.isTopElement = false;
					parent.getChildren().add(current.origIndex, current);
					current.origParent = null;
					setRootLine(parent);
					
					markLine(current);
				});
			}
		}
	}
	
	/**
	 * Puts the current top line back into its original parent at its stored index, returns to root
	 * level, refills root from its filtered or full children, and marks that line as found.
	 */
	public void setOriginalRootLines() {
		if(!isRootLevel()) {
			FXRunner.run(() -> {
				fireAboutToRefresh(true);
				
				final TreeLine current = getFirstLine();
				root.getChildren().clear();
				TreeLine parent = current.origParent;
				if(parent != null) {
					parent.getChildren().add(current.origIndex, current);
				}
				current.isTopElement = false;
				current.origParent = null;
				rootLevel.set(true);
				root.fillFromFilteredOrAllChildren();
				
				fireAfterRefresh(true);
				refreshState.changed();
				markLine(current);
			});
		}
	}
	
	/**
	 * The walk runs through FXRunner.run. Below root level, only the shown top line is joined,
	 * after the root's filtered list is dropped when no filter is active.
	 */
	public void joinLineTree() {
		FXRunner.run(() -> {
			TreeLine root = getRoot();
			if(!isRootLevel()) {
				if(!hasFilters.get() && root.filteredChildren != null) {
					root.filteredChildren = null;
				}
				for (TreeItem<LineElement> line : root.getChildren()) {
					joinLineTree((TreeLine) line);
				}
			} else {
				joinLineTree(root);
			}			
		});
		setRefreshing(false);
		fireLineCreationFinished();
	}
	
	/**
	 * Without active filters, a line's filtered child list is dropped so its full children are
	 * used; with filters, lines that have filtered children are expanded. The shown children are
	 * refilled before the walk recurses into them.
	 */
	void joinLineTree(TreeLine line) {
		if(line == null) {
			return;
		}
		if(line.filteredChildren != null) {
			if(!hasFilters.get()) {
				line.filteredChildren = null;
			} else {
				line.setExpanded(true);
			}
		}
		
		line.fillFromFilteredOrAllChildren();
		for (TreeItem<LineElement> child : line.getChildren()) {
			joinLineTree((TreeLine) child);
		}
	}
	
	/**
	 * Bursts of tree changes go to ExecutionEngine.runCollectively with the statistics updater,
	 * instead of recounting on every event.
	 */
	private void onTreeModified(TreeItem.TreeModificationEvent<?> e) {
		ExecutionEngine.runCollectively(500, updater);
	}
	
	public static class FoundCell {
		public CellElement cell;
		public TreeLine line;
		public int rowIndex;
		public int colIndex;
		
		public FoundCell(TreeLine line, CellElement cell, int index, int colIndex) {
			this.line = line;
			this.cell = cell;
			this.rowIndex = index;
			this.colIndex = colIndex;
		}
		
		/**
		 * A current line's own index takes precedence; the stored row index is used only when
		 * there is no line.
		 */
		public int getIndex() {
			return line != null ? line.getIndex() : rowIndex;
		}
	}
}
