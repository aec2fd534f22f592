package de.evbenia.tableview.ui.table;

import de.evbenia.core.collections.MapOfSets;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javafx.scene.control.TreeItem;

/**
 * Managing the cell creation in a TreeTableView. Cells are described by the columns of a table
 * and they describe the content of a line.
 * This class handles the cell recreation and decides when to do this. It handles a queue of elements
 * that should update their cells and creates up to 5 threads to handle these tasks.
 */
public class TreeCellCreator {
	public static final boolean CELL_PEFORMANCE_TEST = false;
	private static final boolean CELL_PEFORMANCE_DETAIL = false;
	
	private final TreeStructure tree;
	
	// tasklist for filling in content
	private Set<Runnable> tasks = new HashSet<>();
	
	Iterator<TreeLine> it;
	private int counter = 0;
	private int index = 0;
	private List<TreeItem<LineElement>> fifo;
	private Set<TreeItem<LineElement>> fifoSet;
	
	private long start;
	private MapOfSets<TypeDefinition, HeadlineFacade> columnsToRefresh;
	
	public TreeCellCreator(final TreeStructure tree) {
		this.tree = tree;
		
		hookListeners();
	}
	
	/**
	 * Refresh column contents, when the column function was updated or inserted.
	 */
	private ChangeTrigger.Listener<ColumnFacade> columnRefresher = trigger -> {
		final ColumnFacade cf = trigger.getData();
		synchronized(tasks) {
			// The first change refreshes at once and opens an 800 ms window that collects later
			// changes. After the window the collected map is refreshed again, because a later change
			// may hit a column that was already handled.
			boolean firstTime = columnsToRefresh == null;
			if (firstTime) {
				columnsToRefresh = new MapOfSets<>();
				ExecutionEngine.runCollectively(800 /* allow quick multiple updates */, () -> {
					
					MapOfSets<TypeDefinition, HeadlineFacade> toBeUsed;
					synchronized(tasks) {
						toBeUsed = columnsToRefresh;
						columnsToRefresh = null;
					}
					if (!toBeUsed.isEmpty())
						refreshCells(toBeUsed);
				});
			}
			columnsToRefresh.addElement(cf.getTd(), cf.getHl());
			
			if (firstTime)
				refreshCells(columnsToRefresh);
		}
	};
	
	private void hookListeners() {
		tree.config.columnContentChanged.addListener(columnRefresher);
	}
	
	public void dispose() {
		tree.config.columnContentChanged.removeListener(columnRefresher);
	}
	
	/**
	 * Manually triggered refresh of all child element columns
	 */
	public void refreshChildFunctions() {
		MapOfSets<TypeDefinition, HeadlineFacade> m = tree.config.childElementsColumns;
		if (m != null && !m.isEmpty())
			refreshCells(m);
	}
	
	/**
	 * Queues all lines that have cells of the given columns to refresh.
	 */
	public void refreshCells(MapOfSets<TypeDefinition, HeadlineFacade> m) {
		List<TreeItem<LineElement>> lines = new ArrayList<>();
		TreeLineIterator itr = new TreeLineIterator(tree.getRoot());
		// Skips the root, which is not a table line.
		itr.next();
		while (itr.hasNext()) {
			TreeLine tl = (TreeLine) itr.next();
			
			// Read into a local, since the last worker sets fifoSet to null without taking this
			// class's lock.
			Set<TreeItem<LineElement>> ff = fifoSet;
			// Columns get registered even on lines that are already queued. Such a line is not
			// added twice, but its pending worker picks up the extra columns.
			if (prepareColumnsToRefresh(tl, m))
				if (ff == null || !ff.contains(tl))
					lines.add(tl);
		}
		
		queueRefreshCells(lines);
	}
	
	public void refreshCells(TreeItem<LineElement> i) {
		Set<TreeItem<LineElement>> ff = fifoSet;
		if (ff != null)
			synchronized(ff) {
				// Taking the line out of fifoSet makes a worker skip it later, because a worker
				// only refreshes lines it can still find there.
				ff.remove(i);
			}
		// Under the line's lock, as a worker refreshes it: an edit's refresh and a worker's refresh
		// of the same line both set the elements of its cells, and an observable list changed by
		// two threads at once fails ("Called endChange before beginChange").
		synchronized(i) {
			doRefreshCells(i);
		}
	}
	
	public void refreshAllCells(List<TreeItem<LineElement>> lines) {
		if (lines.isEmpty())
			return;
		
		// The children lists can change during iteration, so the whole subtree is requeued from
		// the start. Lines queued twice are skipped by the worker the second time.
		while (true) {
			try {
				queueRefreshCells(lines);
				/* refresh even more deep elements */
				for (TreeItem<LineElement> l : lines)
					refreshAllCells(l.getChildren());
				break;
			} catch (ConcurrentModificationException | NoSuchElementException e) {
				// concurrency conflict, start over
			}
		}
	}
	
	public void queueRefreshCells(List<TreeItem<LineElement>> lines) {
		if (lines.isEmpty())
			return;
						
		// Reset below when no worker got started. Otherwise the last worker resets it.
		tree.setCellUpdating(true);
		
		synchronized(tree) {
			if (fifo == null) {
				fifo = new ArrayList<>();
				fifoSet = new HashSet<>();
				// A fresh queue starts reading at 0. While workers run, the queue only grows and
				// index only increases.
				index = 0;
			}
					
			synchronized(fifoSet) {
				fifoSet.addAll(lines);
				fifo.addAll(lines);
			}
			
			if (tasks.isEmpty()) {
				counter = 0;
				checkStartingNewTask();
			} else {
				// Wakes workers that wait at tree.wait() while the tree refreshes.
				tree.notifyAll();
			}
			
			if (tasks.isEmpty()) {
				tree.setCellUpdating(false);
				return;
			}
		}
	}
	
	/**
	 * Must be called while holding the lock on tree, because it calls tree.notifyAll() and reads
	 * tasks and fifoSet, which the workers change under that lock.
	 */
	private void checkStartingNewTask() {
		/*
		 *  Broadly done - only if there are more than 1000 * tasks^2 lines queued AND fewer than 5 tasks running.
		 */
		if (fifoSet.size() > 1000 * tasks.size() * tasks.size() && tasks.size() < 5) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					start = System.currentTimeMillis();
					long avg = 0;
					try {
						while (true) {
							TreeItem<LineElement> i = null;
							
							synchronized(tree) {
								checkStartingNewTask(); // maybe an additional task is required
								
								if (index >= fifo.size()) {
									if (tree.isRefreshing()) {
										// do not work, while the whole tree refreshes
										tree.wait();
									}
									
									if (index >= fifo.size()) { // check again
										// Only the last worker clears the queue, so the next
										// queueRefreshCells() builds a new one and resets index.
										if (tasks.size() <= 1) {
											tree.refreshState.changed();
											tree.setCellUpdating(false);
											fifo = null;
											fifoSet = null;
										}
										tasks.remove(this);
										return;
									}
								}
								
								// Incremented under the tree lock, so each queue position goes to
								// exactly one worker.
								i = fifo.get(index++);
							}
							
							if (tree.isDisposed())
								return;
							
							long time = System.currentTimeMillis();
							/*
							 * Because UI thread might concurrently call refreshCells() on
							 * an already refreshed element.
							 */
							synchronized(i) {
								// A line can appear in fifo more than once, but only the worker
								// that removes it from fifoSet refreshes it.
								synchronized (fifoSet) {
									if (!fifoSet.remove(i))
										continue; /* nope, meanwhile the element has been refreshed by the UI thread */
								}
								doRefreshCells(i);
							}
							time = System.currentTimeMillis() - time;
							avg += time;
						}
					} catch (Exception e) {
						e.printStackTrace();
						synchronized(tree) {
							tasks.remove(this);
							checkStartingNewTask();
							if (tasks.isEmpty()) {
								tree.refreshState.changed();
								tree.setCellUpdating(false);
								fifo = null;
								fifoSet = null;
							}
						}
						return;
					}
				}
			};
			
			tasks.add(task);
			tree.notifyAll();
			ExecutionEngine.runInNewThread(task);
		}
	}
	
	/*
	 * prepare and recieve the list of columns to refresh for the
	 * given line
	 */
	private boolean prepareColumnsToRefresh(final TreeItem<LineElement> i, MapOfSets<TypeDefinition, HeadlineFacade> columnsToRefresh) {
		try {
			final LineElement le = i.getValue();
			// The new line always counts as needing a refresh.
			if (le == tree.getNewLine()) // manually handled; there is always a new line
				return true;
						
			final TypeDefinition td = le.getTd();
			final Set<HeadlineFacade> hlfs = columnsToRefresh.getElements(td);
			if (hlfs.isEmpty())
				return false;
			
			return le.registerColumnsToRefresh(hlfs);
			
		} catch (NullPointerException e) {
			// ok, line not filled
			return false;
		}
	}
	
	public void doRefreshCells(final TreeItem<LineElement> i) {
		if (i == null)
			return;
		
		// Columns registered for the line: with none, every current table column is recreated.
		// Otherwise existing cells are updated in place and removed from the set.
		final LineElement le = i.getValue();
		final Set<HeadlineFacade> hlfs = new HashSet<>();
		// A copy, so a concurrent change to the headlines cannot break the contains() checks
		// below.
		final List<HeadlineFacade> tableColumns = CollectionsUtil.getArrayListCopy(tree.config.headlines);
		
		Set<HeadlineFacade> columns = le.getColumnToRefresh();
		if (columns == null || columns.isEmpty()) {
			hlfs.addAll(tableColumns);
		} else {
			restart:
			while (true) {
				Iterator<HeadlineFacade> it = columns.iterator();
				while (it.hasNext()) {
					HeadlineFacade hlf = null;
					try {
						hlf = it.next();
					} catch (ConcurrentModificationException | NoSuchElementException e) {
						// restart
						continue restart;
					}
					if (!tableColumns.contains(hlf)) {
						/* not in the table any longer -> delete from list */
						le.removeCell(hlf);
						continue;
					} else {
						final CellElement ce = le.getCell(hlf);
						if (ce != null) { /* should always be */
							tree.connector.updateCellContent(le, ce);
							try {
								it.remove();
							} catch (ConcurrentModificationException | NoSuchElementException f) {
								// ups; fix at least this one and restart
								columns.remove(hlf);
								continue restart;
							}
						}
					}
				}
				/* when everything went fine */
				hlfs.addAll(columns);
				hlfs.retainAll(tableColumns);
				break;
			}
		}
		
		while (true) {
			try {
				for (HeadlineFacade hlf : hlfs)
					createNewCell(i, hlf);
				
				// Pending columns are cleared only after all cells were created, so a retry still
				// knows them.
				if (columns != null)
					columns.clear();
				
				break;
			} catch (ConcurrentModificationException | NoSuchElementException e) {
				// ups; try again
			}
		}
	}
	
	public void createNewCell(TreeItem<LineElement> i, HeadlineFacade hlf) {
		final LineElement le = i.getValue();
		final CellElement ce = le.createCell(hlf);
		tree.connector.updateCellContent(le, ce);
	}
}
