/*
 * Builds the initial line tree of a TreeStructure from the connector's elements, one depth level
 * at a time. The first fifty lines are created and their cells are built on the calling thread.
 * When that count is reached, the rest goes to one background task, and a private exception
 * unwinds the synchronous path. The refreshing and cell-updating flags bracket the run, and
 * waiters on the tree are notified when either path ends.
 */
package de.evbenia.tableview.ui.table;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.Logger;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

public class TreeStructureCreator {
	public static final boolean PEFORMANCE_TEST = false;
	
	// number of lines built synchronously before the rest is built in a background thread
	private static final int ASYNC_THRESHOLD = 50;
	
	
	private long start;
	
	/**
	 * Sticky: once the connector declines one element, no later line has its cells built or
	 * queued.
	 */
	private boolean shallBuildLine = true;
	private int totalLines;
	
	private TreeStructure tree;
	/**
	 * Set from the hand-off until the background task ends; it blocks a second hand-off and leaves
	 * clearing cell updating to the task.
	 */
	private Runnable asyncInitTask;

	// signals that the initialization continues in a background thread
	private class ContinueAsyncException extends Exception{
	}
	
	public TreeStructureCreator(TreeStructure tree){
		this.tree = tree;
	}
	
	/**
	 * Returns null when a refresh or edit is running or the tree is already initialized; otherwise
	 * returns the tree, which may still be filling in the background.
	 */
	@SuppressWarnings("unchecked")
	public TreeStructure createStructure(){
		synchronized(this){
			if(tree.isRefreshing() || tree.isEditing){
				return null;
			}
			if(tree.initialized){
				return null;
			}
			tree.setRefreshing(true);
			tree.setCellUpdating(true);
		}
		
		start = System.currentTimeMillis();
		
		try{
			List<LineElement> rootElements = tree.connector.getRootElements();
			
			TreeLine root = tree.getRoot();
			if(!createNewLines(root,rootElements)){
				asyncInit(root,rootElements,new ArrayList<TreeItem<LineElement>>(),null);
				throw new ContinueAsyncException();
			}
			
			initChildren(root.getChildren());
			if(tree.analyser.analyseAllLines())
				tree.joinLineTree();
			
			tree.initialized = true;
			tree.setRefreshing(false);
		
			tree.fireLineCreationFinished();
			tree.cellCreator.refreshChildFunctions();
		}
		catch(ContinueAsyncException ex){
		}
		catch(Exception ex){
			Logger.logInternalError(this, "Unusual problem during table initialization", ex);
			tree.setRefreshing(false);
		}
		finally{
			if(asyncInitTask == null)
				tree.setCellUpdating(false);

			synchronized(tree){
				tree.notifyAll();
			}
		}
		
		return tree;
	}

	/**
	 * Resumes at the parent's current child count, so after stopping at 20 of 40 children a later
	 * call starts at index 20. Returns false right after the fiftieth line overall; lines after
	 * that have their cell refresh queued in one batch.
	 */
	private boolean createNewLines(TreeItem<LineElement> parent, List<LineElement> elements) {
		if(elements == null || elements.isEmpty())
			return true;
	
		List<TreeItem<LineElement>> temp = new ArrayList<>();

		for(int i = parent.getChildren().size(); i < elements.size() && !tree.isDisposed(); i++){
			LineElement element = i < elements.size() ? elements.get(i) : null;
			if(element != null){
				TreeLine line = new TreeLine(element);
				parent.getChildren().add(line);
				shallBuildLine &= tree.connector.shallBuildLine(element);
				totalLines++;
				if(totalLines <= ASYNC_THRESHOLD && shallBuildLine)
					tree.cellCreator.doRefreshCells(line);
				if(totalLines == ASYNC_THRESHOLD)
					return false;
				
				if(totalLines > ASYNC_THRESHOLD && shallBuildLine)
					temp.add(line);
			}
		}
		tree.cellCreator.queueRefreshCells(temp);
		return true;
	}

	private void initChildren(List<TreeItem<LineElement>> newLines) throws ContinueAsyncException {
		while(!newLines.isEmpty()){
			if(tree.isDisposed()){
				return;
			}
			newLines = initializeChildLines(newLines);
		}
	}

	private List<TreeItem<LineElement>> initializeChildLines(List<TreeItem<LineElement>> lines) throws ContinueAsyncException {
		List<TreeItem<LineElement>> newLines = new ArrayList<>();

		for(int i = 0; i < lines.size() && !tree.isDisposed(); i++){
			TreeItem<LineElement> line = lines.get(i);
			List<LineElement> children = tree.connector.getChildren(line.getValue());
			createNewLines(line, children);
			
			// Example: 30 root lines, and the first has 40 children; the count hits 50 at its
			// twentieth child, so the task finishes that line, the 29 other root lines and all
			// deeper levels.
			if(totalLines == ASYNC_THRESHOLD && asyncInitTask == null){
				i++;
				List<TreeItem<LineElement>> remainingLines = new ArrayList<>(); 
				while(i < lines.size()){
					remainingLines.add(lines.get(i));
					i++;
				}
				
				if((children != null && line.getChildren().size() != children.size()) || !newLines.isEmpty() || !remainingLines.isEmpty()){
					asyncInit(line,children,newLines,remainingLines);
					throw new ContinueAsyncException();
				}
			}
			newLines.addAll(line.getChildren());
		}
		return newLines;
	}

	private void asyncInit(final TreeItem<LineElement> parent, final List<LineElement> elements, final List<TreeItem<LineElement>> newLines, final List<TreeItem<LineElement>> remainingLines) {
		if(asyncInitTask == null){
			// Repeats the synchronous steps from where they stopped; the threshold check here no
			// longer fires because asyncInitTask is set.
			asyncInitTask = () -> {
				try{
					createNewLines(parent, elements);
					newLines.addAll(parent.getChildren());

					if(remainingLines != null){
						for(TreeItem<LineElement> line : remainingLines){
							List<LineElement> children = tree.connector.getChildren(line.getValue());
							createNewLines(line, children);

							newLines.addAll(line.getChildren());
						}
						remainingLines.clear();
					}

					initChildren(newLines);
					if(tree.analyser.analyseAllLines())
						tree.joinLineTree();

					tree.fireLineCreationFinished();
				}
				catch(Exception ex){
					Logger.logInternalError(this, "Unusual problem during table initialization", ex);
					
				}
				finally{
					tree.setRefreshing(false);
					tree.initialized = true;
					tree.setCellUpdating(false);
				}
				tree.cellCreator.refreshChildFunctions();

				synchronized(tree){
					tree.notifyAll();
				}
				asyncInitTask = null;
			};
			ExecutionEngine.runInNewThread(asyncInitTask);
		}
	}
}
