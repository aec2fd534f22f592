package de.evbenia.tableview.ui.view.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.I18NKeys;
import de.evbenia.core.ui.find.IFindController;
import de.evbenia.core.ui.treetable.TreeItemIterator;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTablePosition;

/**
 * This class is in charge of the find functionality. Therefore it operates on top of single table trees / tables.
 */
public class FindController implements IFindController {

	/** Reference to table / tree */
	private final TreeStructure tree;
	
	/** Name of the client using the find functionality, e.g. the name of a table associated with an evaluation. */
	private StringProperty tableName;
	
	/** Text pattern used for searching hits. */
	private Pattern pattern;
	
	/** Search string entered by the user. */
	private String searchString = "";
	
	/** Search direction, <code>true</code> for searching downwards. */
	private boolean down = true;
	
	/** Indicates whether search is case sensitive or not. */
	private boolean caseSensitive;
	
	/** Contains found cells. */
	private final TransactionalList<TreeStructure.FoundCell> foundCells = new TransactionalList<TreeStructure.FoundCell>();
	
	/** Index for foundCells. Used to address active cell within that list. */
	private int index;
	
	/** Indicates that a search or an adjustment of the index is running. */
	private boolean searching;
	
	/** Describes (i18n-key) the state of the find functionality. Used by UI elements refreshing themselves to the state of the find functionality to 
	 * represent that state at individual components of the UI. */
	private final ObjectProperty<II18nMsg> messageKey = new SimpleObjectProperty<II18nMsg>() {
		
		@Override
		public void set(II18nMsg msg) {
			// Detach from the old message's text first, or a replaced message would still
			// overwrite the text when it changes.
			II18nMsg old = get();
			if (old != null) {
				old.text().removeListener(msgListener);
			}
			super.set(msg);
			if (msg != null) {
				BindUtils.addAndRunListener(msg.text(), msgListener); // we keep the msg listener for "future" changes on the related value, but auto strip it if any(!) new value is set
			} else {
				// With no message the listener still runs once, so the text is reset from the null
				// key.
				msgListener.invalidated(null);
			}
		}
	};
	
	/** Describes (UTF-8) the state of the find functionality. Used by UI elements refreshing themselves to the state of the find functionality to 
	 * represent that state at individual components of the UI. */
	public final StringProperty message = new SimpleStringProperty("");
	
	/** Listener related to {@link FindController#message}. Triggered by the message key (i18n key) and by changes of its text. */
	private InvalidationListener msgListener = o -> setMessageTxt(I18NMessages.getMessage(messageKey.get()));
	
	/** State of table after last recalculation. */
	private int refreshState;
	
	/** State of table after last refresh. */
	private int tableState;
	
	/** The cell currently being the next one for a search operation. Found hits will be ordered by their position within all visible cells. */
	private TreeTablePosition<LineElement, CellElement> focusCell;
	
	/** Used to adjust search index according to that focused element instead of the focused cell. */
	private CellElement focusElement;
	
	/** Task to be executed as soon as search is finished. This allows concurrent enqueuing of tasks e.g. from ui threads, done right after every search event. */
	private Runnable pendingTask;
	
	/** State of the find functionality. */
	private boolean active;

	/**
	 * Constructor.
	 * @param tree
	 * @param tableName
	 */
	public FindController(TreeStructure tree, StringProperty tableName) {
		this.tree = tree;
		this.tableName = tableName;
		
		// Every refresh of the tree records its state count and, while active, searches again.
		tree.refreshState.addWeakListener(updater);
	}
	
	/**
	 * Adjusts search to the search string as entered by user.
	 * 
	 * @param text
	 */
	public void setSearchString(final String text) {
		// Null is ignored and an unchanged string starts no new search.
		if (text != null && !text.equals(searchString)) {
			searchString = text;
			findResults();
		}
	}
	
	/**
	 * Used to adjust search by information entered to view controls of the presentation layer.
	 * 
	 * @param down
	 * @param caseSensitive
	 * @param searchString
	 */
	public void reset(final boolean down, final boolean caseSensitive, final String searchString) {
		// Set first: setDirection, findResults and adjustIndex all do nothing while inactive.
		active = true; // we have to be active for the next statements!
		boolean again = setDirection(down);
		if (this.caseSensitive != caseSensitive) {
			this.caseSensitive = caseSensitive;
			again = true;
		}
		if (searchString != null && !searchString.equals(this.searchString)) {
			this.searchString = searchString;
			again = true;
		}
		// refreshState only catches up with tableState at the end of a search, so a difference
		// means the table changed since the last hits were collected.
		if (again || refreshState != tableState) { // non-thread safe, yet ;-) !
			findResults();
		} else {
			adjustIndex();
		}
	}
	
	/**
	 * Called when search windows disappears or the client has lost focus of the global find functionality. 
	 */
	public void setInactive() {
		active = false;
	}

	/**
	 * Sets cell to focus.
	 * @param focusCell
	 */
	public void setFocusCell(TreeTablePosition<LineElement, CellElement> focusCell, CellElement cell) {
		this.focusCell = focusCell;
		this.focusElement = cell;
		adjustIndex();
	}
	
	/**
	 * Returns the currently searched table.
	 * @return the name of the table.
	 */
	public StringProperty getClientName() {
		return tableName;
	}
	
	/** Observable property to signal that the search didn't yield any findings. */
	public BooleanExpression noMatchesProperty() {
		return foundCells.empty();
	}
	
	/**
	 * Returns the (UTF-8!) message that informs the user about the current state of the find functionality.
	 * @return a UTF-8 message.
	 */
	public StringExpression getMessage() {
		return message;
	}
	
	/**
	 * Sets the messages text value.
	 * @param string
	 */
	private void setMessageTxt(String string) {
		// Searches run on worker threads, so the property is only written on the FX thread.
		FXRunner.runLater(() -> message.set(string));
	}
	
	/** Listener to be triggered in case of changes to received notification events. */
	private ChangeTrigger.Listener<Void> updater = t -> {
		tableState = t.getCount();
		recalculate();
	};
	
	/** Executed after an update of the received modification events target. */
	private void recalculate() {
		// Refresh events raised while a filter is being applied or restored must not restart the
		// search.
		if (!active || applyingFilter) {
			return;
		}
		final boolean hadFilter = hasFilter.get();
		if (hadFilter) {
			// With a hit filter in place, the filtered lines are applied before searching so the
			// hits match what is shown.
			tree.applyFilteredLines(); // filter first, then search
		}
		findResults();
		if (hadFilter) {
			synchronized (this) {
				// A switch-off by filterHits meanwhile is kept.
				if (!hasFilter.get()) {
					return;
				}
				// Cleared before filterHitsTask runs, because that task does nothing while
				// hasFilter is true.
				hasFilter.set(!hadFilter);
				if (searching) {
					// The search started above is still running, so the filter is rebuilt from the
					// new hits once it ends.
					pendingTask = filterHitsTask;
				} else { 
					filterHitsTask.run(); // table is idle, so we can control apply filter, too
				}
			}
		}
	}
	
	/** Runs the next pending task, if any. */
	private void runPendingTask() {
		synchronized (this) {
			if (active && pendingTask != null) {
				// Cleared before running, so a task that enqueues another is not overwritten.
				// There is one slot only; a later enqueue replaces an earlier one.
				Runnable task = pendingTask;
				pendingTask = null;
				task.run();
			}
		}
	}
	
	/**
	 * Returns true if search is retrieving hits matching the search string, otherwise false.
	 * @return <code>true</code> or <code>false</code>.
	 */
	public boolean isSearching() {
		return searching;
	}
	
	/**
	 * Returns the count of found results.
	 * @return a count.
	 */
	public int getResultCount() {
		return foundCells.size();
	}
	
	/**
	 * Produces a list of search results derived from the actual search string.
	 */
	public void findResults() {
		// searching is set before the thread starts, so a second call cannot start a parallel
		// search.
		if (active && !searching && tree != null && !tree.checkRefreshing(findTask)) {
			searching = true;
			ExecutionEngine.runInNewThread(findTask);
		}
	}
	
	/** Contains the search process, executed in a separate thread. */
	private Runnable findTask = new Runnable() {
		
		public void run() {
			final int startState = tableState;
			try {
				// An empty search string or a table without columns yields no hits and index -1.
				if (!searchString.isEmpty() && !tree.config.headlines.isEmpty()) {
					searching = true;
					messageKey.set(I18NKeys.findSearching);
					
					final long total = tree.statistics.getTotalLines();
					int count = 0;
					
					String regex = !"".equals(searchString) ? convertToRegex(searchString) : "^$";
					pattern = Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
					int columnCtr = 0;
					HeadlineFacade activeColumn = tree.config.headlines.get(columnCtr);
					
					synchronized (foundCells) {
						foundCells.clear();
						// Cells are visited line by line and, within a line, column by column, so
						// hits are ordered by their position in the visible table.
						TreeItemIterator<LineElement> it = new TreeItemIterator<LineElement>(tree.getRoot());
						it.next(); // skip hidden root
						if (it.hasNext()) {
							TreeLine activeLine = (TreeLine) it.next();
							index = 0;
							// Bounded by the line count, which also ends the walk if the iterator
							// yields more lines than counted.
							while (count <= total) {
								final CellElement nextCell = activeLine.getValue().getCell(activeColumn);
								if (nextCell != null && pattern.matcher(nextCell.toString()).find()) {
									TreeStructure.FoundCell cell = new TreeStructure.FoundCell(activeLine, nextCell, count, columnCtr);
									foundCells.add(cell);
								}
								columnCtr++;
								if (columnCtr == tree.config.headlines.size()) { // zero based counter, so first run up to size() minus 1
				        			columnCtr = 0; // reset to start column
				        			activeLine = (TreeLine) it.next();
				        			if (activeLine != null) {
				        				count++;
				        				// A dot every total / 10 + 1 lines: with 95 lines every
				        				// 10th line, so at most 9 dots.
				        				if (total != 0 && count % (total / 10 + 1) == 0) {
				        					setMessageTxt(message.get() + ".");
				        				}
				        			} else {
				        				break;
				        			}
				        		}
				        		activeColumn = tree.config.headlines.get(columnCtr);
							}
						} else {
							// Only the hidden root exists, so there is no hit to point at.
							index = -1;
						}
					}
				} else {
					foundCells.clear();
					index = -1;
				}
				// Marks the hits as current for the table state seen when the search started.
				refreshState = startState;
			} finally {
				// Cleared before adjustIndex, which returns at once while searching is true.
				searching = false;
				messageKey.set(null);
				adjustIndex();
			}
			// Also covers the case where adjustIndex returned early without running the pending
			// task.
			runPendingTask();
		}
	};
	
	/**
	 * Converts user entered special characters to their respective regex representations so that regular expression operation can be called successfully.
	 * 
	 * @param pattern
	 * @return patterns converted to their native regexp strings
	 */
	static String convertToRegex(String pattern) {
		// Letters and digits are kept, '?' matches one character, '*' any run (lazily), and every
		// other character is escaped. Example: "a.b*" gives "a\.b.*?". The result is used with
		// find(), so it matches anywhere in a cell.
		StringBuilder sb = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
				sb.append(c);
			} else {
				if (c == '?') {
					sb.append('.');
				} else {
					if (c == '*') {
						sb.append(".*?");
					} else {
						sb.append('\\').append(c);
					}
				}
			}
		}
		return sb.toString();
	}
	
	/** Indicates if update of the focus cell is running. */
	private boolean isSettingFocus;
	
	/**
	 * Updates index to the hit related to the cell which is focused by the user.
	 * If no focused element or no hit exists, sets index to -1.
	 */
	private void adjustIndex() {
		// searching doubles as a lock here. isSettingFocus keeps the focus change made by
		// markNextTask from moving the index.
		if (active && !searching && !isSettingFocus) {
			try {
				searching = true;
				if (focusElement != null && !foundCells.isEmpty()) {
					synchronized (foundCells) {
						int i = 0;
						for (TreeStructure.FoundCell found : foundCells) {
							// Hits are matched by identity with the focused cell object.
							if (found.cell == this.focusElement) { // TODO CHK still valid for updated cols values?
								index = i;
								messageKey.set(new I18NMessage(I18NKeys.findFoundHit, index + 1, foundCells.size()));
								return;
							}
							i++;
						}
						
						// The focused cell is no hit: walk forward cell by cell from it, wrapping
						// to the first line, until a hit is reached.
						final long total = tree.statistics.getTotalLines();
						int count = 0;
						messageKey.set(I18NKeys.findUpdating);
						
						CellElement nextCell = null;
						HeadlineFacade activeColumn = focusElement.getColumn();
						int columnCtr = tree.config.headlines.indexOf(activeColumn);
						TreeLine activeLine = (TreeLine) focusCell.getTreeItem();
						TreeItemIterator<LineElement> it = new TreeItemIterator<LineElement>(tree.getRoot());
						it.walkTo(activeLine); // walk iterator to active line
						try {
							search: while (nextCell != this.focusElement && count <= total) {
				        		columnCtr++;
				        		if (columnCtr == tree.config.headlines.size()) { // zero based counter, so first run up to size() minus 1
				        			columnCtr = 0; // reset to start column
				        			activeLine = (TreeLine) it.next();
				        			if (activeLine == null) {
				        				// End of table reached: continue from the first visible
				        				// line.
				        				it = new TreeItemIterator<LineElement>(tree.getRoot());
				        				it.next(); // hidden root node
				        				activeLine = (TreeLine) it.next(); // first visible line
				        			}
				        			if (activeLine == null) { // line could not be found anymore!
				        				messageKey.set(searchString.isEmpty() ? null : I18NKeys.findCouldNotFind);
				        				return;
				        			}
				        			count++;
				        			if (total != 0 && count % (total / 10 + 1) == 0) {
				        				setMessageTxt(message.get() + ".");
				        			}
				        		}
				        		activeColumn = tree.config.headlines.get(columnCtr);
				        		nextCell = activeLine.getValue().getCell(activeColumn);
				        		if (nextCell == null) {
				        			// Lines without a cell for this column are skipped.
				        			continue;
				        		}
				        		int pos = 0;
				        		for (TreeStructure.FoundCell found : foundCells) {
				        			if (found.cell == nextCell) {
				        				// Downwards the index stops one before the next hit,
				        				// upwards on it, so the next markNextHit step lands on the
				        				// first hit after, or the last hit before, the focus.
				        				// Example: next hit at 3 gives index 2 downwards (step to
				        				// 3) and 3 upwards (step to 2).
				        				this.index = pos - 1;
				        				if (!down) {
				                   			this.index++;
				                   		}
				        				break search;
				        			}
				        			pos++;
				        		}
				        	}
						} catch (final OutOfMemoryError e) {
							
						}
						messageKey.set(new I18NMessage(I18NKeys.findHitsFound, foundCells.size()));
						return;
					}
				}
				// Reached when nothing is focused or there are no hits.
				index = -1;
				if (foundCells.isEmpty()) {
					messageKey.set(searchString.isEmpty() ? null : I18NKeys.findCouldNotFind);
					return;
				}
				messageKey.set(new I18NMessage(I18NKeys.findHitsFound, foundCells.size()));
			} finally {
				searching = false;
				runPendingTask();
			}
		}
	}
	
	/**
	 * Sets new index to next hit when consecutively searching through the table.
	 * High number of found hits will slow down this operation.
	 */
	public void markNextHit() {
		if (active) {
			synchronized (this) {
				// A stale table starts a new search; this task then waits as the pending task
				// until it ends.
				if (refreshState != tableState) {
					findResults();
				}
				if (searching) {
					pendingTask = markNextTask;
				} else { 
					ExecutionEngine.runInNewThread(markNextTask);
				}
			}
		}
	}
	
	/** Contains process for {@link FindController#markNextHit()} to be executed in a separate thread event. */
	private Runnable markNextTask = new Runnable() {
		
		@Override
		public void run() {
			synchronized (foundCells) {
				if (foundCells.isEmpty()) {
					messageKey.set(searchString.isEmpty() ? null : I18NKeys.findCouldNotFind);
					return;
				}
				
				if (down) {
					index++;
				} else {
					index--;
				}
				
				// Wraps at both ends: with 5 hits, index 4 downwards goes to 0 and index 0 upwards
				// to 4.
				if (index >= foundCells.size()) {
					index = 0;
				} else {
					if (index < 0) {
						index = foundCells.size() - 1;
					}
				}
				messageKey.set(new I18NMessage(I18NKeys.findFoundHit, index + 1, foundCells.size()));
				
				isSettingFocus = true;
		        TreeStructure.FoundCell foundCell = foundCells.get(index);
		        // tree has internally listeners registered, so reset the model once more!
		        if (tree.foundCell.get() == foundCell) { // model still set?
		        	tree.foundCell.set(null); // force update by resetting non-null value by a null value...
		        }
		        tree.foundCell.set(foundCell);
				isSettingFocus = false;
			}
		}
	};
	
	/**
	 * Sets the search direction. Returns true if direction has been changed and search has to be reset in the new direction.
	 * @param down
	 * @return <code>true</code> if direction has been switched
	 */
	public boolean setDirection(final boolean down) {
		if (this.down != down) {
			synchronized (foundCells) {
		        // Unless the index sits on the focused hit, it follows adjustIndex's convention
		        // for the old direction; shifting by one keeps the next step on the same hit.
		        // Example: index 3 upwards becomes 2 downwards, and both steps reach 3.
		        if (index < 0 || index >= foundCells.size() || foundCells.get(index).cell != this.focusElement) { // if cell doesn't match our index...
		        	if (down) { // index must be set technically correct
		        		index--;
                    } else {
                    	index++;
                    }
        		}
				this.down = down;
			}
			// A changed direction makes reset() search again.
			return true;
		}
		return false;
	}
	
	/** Sets new case sensitive value.
	 * 
	 * @param caseSensitive
	 */
	public void setCaseSensitive(boolean caseSensitive) {
		// Starts no search; the value applies to the next one.
		this.caseSensitive = caseSensitive;
	}
	
	/** Indicates if the current found results contain a filter. */
	public final BooleanProperty hasFilter = new SimpleBooleanProperty();
	
	/** State of filter related filter work. */
	private boolean applyingFilter;
	
	/**
	 * @return <code>true</code> if found results are filtered
	 */
	public boolean hasFilter() {
		// A refresh re-filtering after its search clears hasFilter until then; the filter is on.
		return hasFilter.get() || pendingTask == filterHitsTask;
	}
	
	/**
	 * Filters the table by the found hits or, if already filtered, restores the regular filter.
	 */
	public void filterHits() {
		if (active) {
			boolean restore;
			synchronized (this) {
				restore = hasFilter();
				if (!restore) {
					if (refreshState != tableState) {
						findResults();
					}
					if (searching) {
						pendingTask = filterHitsTask;
					} else { 
						ExecutionEngine.runInNewThread(filterHitsTask);
					}
				} else {
					// Switching off restores the regular filter. applyingFilter keeps recalculate
					// from searching during that.
					pendingTask = null;
					hasFilter.set(false);
					applyingFilter = true;
				}
			}
			// Restored outside the lock: applying the filter waits for the FX thread, which takes
			// the lock when the focus moves (setFocusCell), e.g. to a new element made meanwhile.
			if (restore) {
				try { 
					tree.filterer.applyFilter();
				} finally {
					applyingFilter = false;
				}
			}
		}
	}

	/** Task to be executed with search process in case of "filter search results". */
	private Runnable filterHitsTask = new Runnable() {
			
		public void run() {
			if (foundCells.isEmpty()) {
				return;
			}
			if (!hasFilter()) {
				applyingFilter = true;
				try {
					Set<LineElement> valids = new HashSet<LineElement>();
	
					synchronized (foundCells) {					
						LineElement line = null;
						for (TreeStructure.FoundCell cell : foundCells) {
							// Hits of one line are adjacent, so comparing with the previous line
							// skips most repeats; the set takes care of the rest.
							if (line == cell.line.getValue()) {
								continue;
							}
							valids.add(line = cell.line.getValue());
						}
					}
					
					filter(tree.getRoot(), valids);
					hasFilter.set(true);
					
					// applying the filtered lines runs in a separate thread
					ExecutionEngine.runInNewThread(() -> {
						try {
							tree.applyFilteredLines();
							refreshState = tableState;
						} finally {
							applyingFilter = false;
						}
					});
				} catch (final Throwable e) {
					// Any failure before the thread starts releases the flag, or recalculate would
					// stay blocked.
					applyingFilter = false;
				}
			}
		}
	};
	
	/**
	 * Filters recursively all visible children of the passed parent.
	 * @param parent the parent line with child filter definitions.
	 * @param valids the valid values for filtering.
	 */
	private void filter(TreeLine parent, Set<LineElement> valids) {
		@SuppressWarnings("unchecked")
		List<TreeItem<LineElement>> lines = parent.getAllChildren();
		// Lines without children keep their filteredChildren as they are.
		if (lines.isEmpty()) {
			return;
		}
		parent.fillAllChildren();
		parent.filteredChildren = null;
		TreeLine line;
		TreeLine child;
		for (Iterator<TreeItem<LineElement>> it = lines.iterator(); it.hasNext(); ) {
			line = (TreeLine) it.next();
			if (valids.contains(line.getValue())) {
				child = line;
				TreeLine stepper = parent;
				// A matching line is added to its parent's filteredChildren, and each ancestor to
				// its own parent's, so the path to every hit stays visible. An ancestor added for an
				// earlier hit is there already, and so is the rest of the path above it.
				while (stepper != null) {
					if (stepper.filteredChildren == null) {
						stepper.filteredChildren = new LinkedList<>();
					}
					if (stepper.filteredChildren.contains(child)) {
						break;
					}
					stepper.filteredChildren.add(child);
					child = stepper;
					stepper = (TreeLine) stepper.getParent();
				}
			}
			filter(line, valids);
		}
	}
	
}
