/*
 * Rebuilds the line tree after a line rule changes or a new element appears, reusing existing
 * TreeLine objects wherever their element is still present. Current lines are released into a
 * cache keyed by element and taken back into slots that line up with the connector's new element
 * lists, leaving null where nothing matched. Later passes move cached lines into null slots
 * elsewhere, break unused cached lines into their children, and then create lines for the slots
 * still empty. Requests that arrive during a refresh are merged into one rerun on a new thread.
 */
package de.evbenia.tableview.ui.table;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.scene.control.TreeItem;

public class TreeStructureRefresher {
	
	public static final boolean PEFORMANCE_TEST_REFRESH = false;
	
	private final TreeStructure tree;

	private ChangeTrigger.Listener<LineFacade> lineRefresher;

	private InvalidationListener newElementRefresher;

	/**
	 * Set when a refresh is requested while one runs; read and reset in the finally block.
	 */
	private boolean again;
	/**
	 * One-shot: keeps the cache after the current refresh and stops cached lines from being broken
	 * apart; reset to false at the end of every refresh.
	 */
	public boolean keepCache;
	long start;

	/**
	 * Lines matched below elements that got no existing line, keyed by element; createNewLines
	 * places them when it reaches those elements.
	 */
	private Map<LineElement, TreeLine> reserved = new HashMap<>();
	
	/**
	 * Fresh connector children of each element that got no existing line.
	 */
	private Map<LineElement, List<LineElement>> newChildElements = new HashMap<>();
	
	private Set<LineElement> alreadyChecked = new HashSet<>();

	/**
	 * Released lines not yet reused, keyed by their element.
	 */
	Map<LineElement, TreeLine> cache;

	public TreeStructureRefresher(TreeStructure tree) {
		this.tree = tree;
		
		hookListeners();
	}

	private void hookListeners() {
		// Rule changes also refresh the cells; new elements only refresh child functions, and only
		// once a ctx is set.
		tree.config.lineRuleChanged.addListener(lineRefresher = t -> doRefreshLines(true));

		tree.newElement.addListener(newElementRefresher = o -> {
			if (tree.ctx != null)
				doRefreshLines(false);
		});
	}

	public void dispose(){
		tree.config.lineRuleChanged.removeListener(lineRefresher);
		tree.newElement.removeListener(newElementRefresher);
		reserved.clear();
		newChildElements.clear();
		alreadyChecked.clear();
		
		clearConnectorCache();
	}

	/**
	 * Returns at once while editing, and only marks a rerun while another refresh runs. Early
	 * returns on a stopped tree still pass through the finally block, which then clears refreshing
	 * and drops any pending rerun.
	 */
	@SuppressWarnings("unchecked")
	public void doRefreshLines(boolean updateCells) {
		synchronized(this){
			if(tree.isEditing)
				return;
			
			if(tree.isRefreshing()){
				again = true;
				return;
			}
			
			tree.setRefreshing(true);
		}

		start = System.currentTimeMillis();
		
		try{
			reserved.clear();
			newChildElements.clear();
			alreadyChecked.clear();
			
			clearConnectorCache();
			
			if(tree.stopped)
				return;

			List<LineElement> rootElements = tree.connector.getRootElements();
			
			refreshLines(rootElements);
			if(tree.stopped)
				return;
			
			tree.fireAboutToRefresh(true);
			
			tree.analyser.analyseAllLines();
			// When not at root level and the first line is missing from the undrilled lines, the
			// original root lines are set instead of rejoining the tree.
			if(!tree.isRootLevel() && !tree.getAllUndrilledLines().contains(tree.getFirstLine())){
				tree.setOriginalRootLines();
			} else {
				tree.joinLineTree();
			}
			
			tree.fireAfterRefresh(false);

			if(updateCells && !tree.stopped)
				tree.cellCreator.refreshAllCells(tree.getRoot().getChildren());
			else 
				tree.cellCreator.refreshChildFunctions();
		}
		finally{
			synchronized(tree){
				tree.notifyAll();
			}
			if(tree.stopped)
				tree.setRefreshing(false);
			else 
				tree.refreshState.changed();
			if(!keepCache)
				cache = null;
			keepCache = false;
			
			final boolean doitAgain;
			synchronized(this){
				doitAgain = again && !tree.stopped;
				
				tree.stopped = false;
				again = false;
			}
			
			if(doitAgain){
				ExecutionEngine.runInNewThread(() -> doRefreshLines(updateCells));
			}
		}
	}

	/**
	 * Each round searches the children of new elements, then fills null slots from the cache until
	 * a pass fills nothing, then breaks unused cached lines apart. It repeats while that yields
	 * lines, and a stopped tree returns with slots left unfilled.
	 */
	void refreshLines(List<LineElement> elements) {
		TreeLine root = tree.getRoot();
		takeoverAndFillFromCache(root, elements);
		
		boolean again = false;
		
		while(true){
			if(tree.stopped)
				return;
			
			if(cache == null || cache.isEmpty())
				break;
			
			
			checkChildrenOfNewElements();

			boolean filled = false;

			while(true){
				if(tree.stopped)
					return;
				
				
				List<TreeItem<LineElement>> all = root.getAllChildrenList();
				filled = fillChildrenFromCache(all, elements);

				for(LineElement element : reserved.keySet()){
					if(tree.stopped)
						return;
					
					TreeLine line = reserved.get(element);
					filled |= fillChildrenFromCache(line.getAllChildrenList(), line.cachedElementChildren); 
				}

				// nothing more filled: break unused cached lines up into their children and start over
				if(!filled){
					again = !keepCache && crackUnusedCacheChildren();
					break;
				}
			}
			
			if(!again)
				break;
		}
		createNewLines(root,elements);
	}

	private List<TreeItem<LineElement>> takeoverAndFillFromCache(TreeLine parent, List<LineElement> elements){
		List<TreeItem<LineElement>> refreshedLines = takeoverExistingLines(parent, elements);
		
		while(fillChildrenFromCache(refreshedLines,elements));
		return refreshedLines;
	}

	/**
	 * Example: old children A and B with new elements B and C give the slots [B, null]; A stays
	 * cached, and C's children go into newChildElements. Null elements are removed from the
	 * caller's list so that slot indexes match element indexes.
	 */
	private List<TreeItem<LineElement>> takeoverExistingLines(TreeLine parent, List<LineElement> elements){
		int eSize = elements != null ? elements.size() : 0;
		List<TreeItem<LineElement>> refreshedLines = new ArrayList<>(eSize);
		
		releaseToCache(parent);

		if(elements != null){
			for(int i = 0; i < elements.size(); i++){
				LineElement element = elements.get(i);
				if(element == null){
					elements.remove(i--);
				}
				else {
					TreeLine line = cache != null ? cache.remove(element) : null;
					if(line != null && line.getValue() != null){
						newChildElements.remove(element);
						refreshedLines.add(line);
					}
					else {
						newChildElements.put(element, tree.connector.getChildren(element));
						refreshedLines.add(null);
					}
				}
			}
		}
		
		for(TreeItem<LineElement> line : refreshedLines)
			if(line != null){
				List<LineElement> children = tree.connector.getChildren(line.getValue());
				
				((TreeLine)line).cachedElementChildren = children;
				// Recursing also when only old children exist releases them to the cache, even
				// when the element now has none.
				if((children != null && !children.isEmpty()) ||
						!line.getChildren().isEmpty()){
					takeoverExistingLines((TreeLine) line, children);
				}
				else {
					((TreeLine)line).allChildren = null;
				}
			}
			
		if(parent != null)
			parent.allChildren = refreshedLines;
		
		return refreshedLines;
	}

	private void releaseToCache(TreeLine parent) {
		if(parent != null){
			for(TreeItem<LineElement> line : parent.getAllChildren()){
				if(line != null){
					if(cache == null)
						cache = new HashMap<>();

					cache.put(line.getValue(), (TreeLine) line);
				}
			}
		}
	}

	/**
	 * Returns true when placing a line changed the cache size, because its takeover released or
	 * reclaimed lines and another pass may then place more.
	 */
	private boolean fillChildrenFromCache(List<TreeItem<LineElement>> lines, List<LineElement> elements) {
		boolean again = false;
		if(cache != null && !cache.isEmpty()){
			for(int i = 0; i < lines.size() && !cache.isEmpty(); i++){
				TreeLine line = (TreeLine) lines.get(i);
				
				if(line == null){
					LineElement element = i < elements.size() ? elements.get(i) : null;
					line = cache.remove(element);

					if(line != null){
						lines.set(i, line);
						line.cachedElementChildren = newChildElements.remove(element);
						
						int size = cache.size();
						takeoverExistingLines(line, line.cachedElementChildren);
						again |= size != cache.size();
					}
				}
				else {
					again |= fillChildrenFromCache(line.getAllChildrenList(), line.cachedElementChildren); 
				}
			}
			return again;
		}
		return again;
	}
	
	/**
	 * Repeats until a pass adds no new keys to newChildElements, since each takeover records its
	 * unmatched children there.
	 */
	private void checkChildrenOfNewElements() {
		boolean again = false;

		do{
			Map<LineElement, List<LineElement>> temp = new HashMap<>(newChildElements);
			for(LineElement element : temp.keySet()){
				if(newChildElements.containsKey(element) && !alreadyChecked.contains(element)){
					alreadyChecked.add(element);
					List<LineElement> children = temp.get(element);

					if(children != null && !children.isEmpty()){
						List<TreeItem<LineElement>> lines = takeoverAndFillFromCache(null, children);
						for(TreeItem<LineElement> line : lines)
							if(line != null)
								reserved.put(line.getValue(), (TreeLine) line);
					}
				}
			}
			again = false;
			for(LineElement element : newChildElements.keySet())
				if(!temp.containsKey(element)){
					again = true;
					break;
				}
		} while(again);
		
	}

	/**
	 * Replaces the cache with the children of every cached line and drops the cached lines
	 * themselves; returns true if any child was added.
	 */
	private boolean crackUnusedCacheChildren(){
		if(cache != null && !cache.isEmpty()){

			Map<LineElement, TreeLine> temp = new HashMap<>(cache);
			cache  = new HashMap<>();

			boolean again = false;

			for(LineElement element : temp.keySet()){
				TreeLine line = temp.get(element);

				for(TreeItem<LineElement> child: line.getAllChildren()){
					if(child != null){
						cache.put(child.getValue(), (TreeLine) child);
						again = true;
					}
				}
			}
			if(cache.isEmpty())
				cache = null;
			return again;
		}
		return false;
	}
	
	/**
	 * Fills the remaining null slots with reserved or new lines; only new lines the connector
	 * agrees to build get their cells queued. Slots are read by element index, so the parent's
	 * child list must line up with elements.
	 */
	@SuppressWarnings("unchecked")
	private void createNewLines(TreeLine parent, List<LineElement> elements) {
		List<TreeItem<LineElement>> children = parent.getAllChildrenList();
		List<TreeItem<LineElement>> newLines = new ArrayList<>();
		
		if(elements != null){
			for(int i = 0; i < elements.size(); i++){
				TreeLine line = (TreeLine) children.get(i);
				if(line == null){
					LineElement element = elements.get(i);

					line = reserved.remove(element);
					if(line == null){
						line = new TreeLine(element);
						line.cachedElementChildren = newChildElements.get(element);
						if(line.cachedElementChildren != null && !line.cachedElementChildren.isEmpty()){
							takeoverExistingLines(line, line.cachedElementChildren);
						}

						if(tree.connector.shallBuildLine(element))
							newLines.add(line);
					}
					children.set(i, line);
				}
			}
		}
		
		tree.cellCreator.queueRefreshCells(newLines);

		for(TreeItem<LineElement> child : children){
			List<LineElement> cached = ((TreeLine)child).cachedElementChildren;
			if(cached != null && !cached.isEmpty()){
				try{
					createNewLines((TreeLine) child, cached);
				}
				catch(StackOverflowError e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Clears the connector's general cache, then its cache for every line the iterator reaches
	 * from the root.
	 */
	private void clearConnectorCache(){
		tree.connector.clearCache(null);
		TreeLineIterator it = new TreeLineIterator(tree.getRoot());
		while(it.hasNext()){
			TreeLine line = (TreeLine) it.next();
			tree.connector.clearCache(line);
		}	
	}

}
