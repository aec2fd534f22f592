package de.evbenia.core.ui.tabbedviews.process;

import de.evbenia.core.collections.ThreadsafeList;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.tabbedviews.view.IViewArea;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.tabbedviews.view.ViewFrameBlock;
import de.evbenia.core.ui.tabbedviews.view.ViewTab;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/***
 * The view framework allows to create 
 * {@link IViewTabWindow}s. Such windows can be modified and closed individually.
 * <br>
 * As a consequence we need some mechanism to:
 * <li>Find open views;</li>
 * <li>Activate or close views by their key;</li>
 * <li>Ensure that one view retains the focus after an editor is closed.</li>
 * <br>
 * This class is responsible for these points.
 *
 */
public class ViewWindowsManager {
	
	/**
	 * The unique instance of this class.
	 */
	private static ViewWindowsManager singleton;

	/**
	 * This list contains the windows in which tabs were activated
	 * and is ordered as follows:
	 * <li>The oldest visited window is first.</li>
	 * <li>The most recently accessed window is last.</li>
	 * Whenever a tab in a view is activated, the respective window
	 * is re-arranged in this list. This allows it to focus the 
	 * most recently used view after an editor is closed.
	 */
	private final ThreadsafeList<IViewTabWindow> windowSequence=new ThreadsafeList<IViewTabWindow>(){};
	
	/**
	 * Creates the unique instance of this class and hooks required listeners
	 * (see {@link #windowSequence}).
	 */
	public ViewWindowsManager(){
		// Once getDefault has created the instance, any further construction throws.
		if (singleton!=null){
			throw new de.evbenia.core.utils.InternalError("try to create more than one ViewWindowsManager instances in one VM");
		}
		// Listeners are hooked in the constructor so that windowSequence tracks tab activation
		// from the start.
		hookListeners();
	}
	
	/**
	 * Returns the unique instance of this class.
	 *
	 * @return The unique instance of this class.
	 */
	public synchronized static ViewWindowsManager getDefault(){
		if (singleton==null){
			singleton=new ViewWindowsManager();
		}
		return singleton;
	}
	
	/**
	 * Get all the views that are currently open.
	 *
	 * @return All the open views as a list.
	 */
	public List<IViewArea> getAllViews(){
		// This covers every IViewTabWindow known to WindowsManager, including windows never
		// recorded in windowSequence.
		List<IViewArea> list=new ArrayList<>();
		for(WorkbenchWindow window: WindowsManager.getDefault().getAllWindows()){
			if (window instanceof IViewTabWindow){
				for(ViewTab viewTab: ((IViewTabWindow)window).getRootBlock().getAllViewTabs()){
					list.add(viewTab.view);
				}
			}
		}
		return list;
	}
	
	/**
	 * Views can be multi-element views. Here we find all open views
	 * that show the given element.
	 *
	 * @param element the element.
	 * @return The views containing this element as a list.
	 */
	public List<IViewArea> findViewsThatShow(Object element){
		List<IViewArea> list=new ArrayList<>();
		for(WorkbenchWindow window: WindowsManager.getDefault().getAllWindows()){
			if (window instanceof IViewTabWindow){
				for(ViewTab viewTab: ((IViewTabWindow)window).getRootBlock().getAllViewTabs()){
					if (viewTab.view.showsElement(element)){
						list.add(viewTab.view);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Looks for a view with a matching view key.
	 *
	 * @param viewKey Key to look for.
	 * @return A view with a matching key or <b>null</b> if none is present.
	 */
	private ViewTab getView(Object viewKey){
		// Only windows in windowSequence are searched, oldest first, and the first match wins. A
		// tab whose view or key is null is skipped through the caught NullPointerException.
		for(IViewTabWindow w: windowSequence){
			for(ViewTab viewTab: w.getRootBlock().getAllViewTabs()){
				try{
					if (viewTab.view.getViewKey().equals(viewKey)){
						return viewTab;
					}
				}catch(NullPointerException npe){}
			}
		}
		return null;
	}
	
	/**
	 * To be called to ensure that some tab is active and has the focus.
	 */
	public void assureActiveTab(){
		// The search runs backwards so the most recently used window is tried first. Only one tab
		// is activated.
		for (int i=windowSequence.size()-1;i>=0;i--){
			IViewTabWindow w = windowSequence.get(i);
			// Any exception skips this window and moves on to the next older one.
			try{
				ViewFrameBlock block=w.getRootBlock();
				ViewTab viewTab=block.getActiveFrame().getActiveTab();
				if (viewTab!=null){
					viewTab.registerActiveTab(true);
					break;
				}
			}catch(Exception e){};  // To avoid NPEs and to ignore the main window here.
		}
	}
	
	/**
	 * Shows the view with the 'view key'. 
	 *
	 * @param viewKey Key of the view to display.
	 * @return Whether a view with this key was found and activated.
	 */
	public boolean activateView(Object viewKey){
		ViewTab tab=getView(viewKey);
		if (tab!=null){
			tab.setActive();
		}
		if (tab!=null){
			return true;
		}
		return false;
	}

	/**
	 * Add a new view to the UI.
	 * @param view The view to add to the main window.
	 */
	public void addView(IViewArea view) {
		((IViewTabWindow)WindowsManager.getDefault().mainWindow)
		  .getRootBlock().addView(view);
	}
	
	/**
	 * Close the view with the 'view key' in case it is open.
	 * @param viewKey The view with this key should be closed.
	 */
	public void closeActiveView(Object viewKey){
		ViewTab tab=getView(viewKey);
		if (tab!=null){
			tab.close();
		}
	}
	
	/**
	 * Register all needed listeners at this time.
	 */
	private void hookListeners(){
		GeneralUIObservables.activeTab.addListener((o,oldValue, newValue)->{
			ViewTab oldView = oldValue;
			ViewTab newTab = newValue;
			if (oldView!=null){
				ViewFrameBlock rootBlock=oldView.getRootBlock();
				if (rootBlock!=null){
					Set<ViewTab> tabs=rootBlock.getAllViewTabs();
					// A window left with just this one tab is dropped from the sequence. If the
					// new tab lies in the same window, the code below adds the window back at the
					// end.
					if (tabs.size()==1){                 // Only one tab left in the window of the previous tab.
						windowSequence.remove(rootBlock.getWindow());
					}
				}
			}
			if (newTab!=null){
				IViewTabWindow window=newTab.getRootBlock().getWindow();
				if (window!=null){                           // Move the window to the end of the sequence.
					// Removing before adding moves the window to the end and keeps one entry per
					// window.
					windowSequence.remove(window);
					windowSequence.add(window);
				}
			}
		});
	}
}
