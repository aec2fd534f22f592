package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.ui.IImageNames;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.tabbedviews.process.ViewMoveHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.skin.TabPaneSkin;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * A group of views that is arranged as tabs.
 * 
 *
 */
public class ViewFrame extends AbstractPresenter implements IViewMoveTarget,IImageNames {

	/**
	 * A notification type with the following data: the {@link ViewTab} that became active
	 */
	public static final EventType ACTIVE_TAB_CHANGED = new EventType();

	/**
	 * The frame bounds are shrunk by these insets before getPosition picks the drop side in
	 * showDragTargetIndicator.
	 */
	private final static Insets FRAME_INSETS = new Insets(100, 80, 80, 80);
	
	public boolean fixedWidth;
	public ViewFrameBlock block;
	
	/**
	 * Each view tab is assigned to a control tab that they  can control.
	 */
	private Map<Tab,ViewTab> tabs = new HashMap<>();

	/**
	 * Static, so it is shared by all frames; isActiveFrame is true for one frame at most.
	 */
	private static ViewFrame lastFocusedFrame;

	@FXML
	@SuppressWarnings("unused")
	private Tab exampleTab;
	private Node headerBackground;
	
	//Drag and drop
	private String viewTabType;
	
	/**
	 * @see AbstractPresenter#AbstractPresenter(String)
	 */
	public ViewFrame() {
		super("fxml/mainwindow/viewArea/view-frame.fxml");
	}
	
	
	@Override
	protected void initializeContent() {
		// The first frame to initialize publishes its FXML example tab as the shared template;
		// later frames keep that one.
		if (ViewTab.exampleTab == null)
			ViewTab.exampleTab = exampleTab;

			TabPane pane = (TabPane) getControl();
			// The template tab must not appear as a view.
			pane.getTabs().remove(exampleTab);
			pane.getSelectionModel().selectedItemProperty().addListener((InvalidationListener)(o) -> {
				try {
					Tab tab = ((ObservableObjectValue<Tab>) o).get();
					// An empty selection or a tab missing from the map throws here, and the
					// exception is swallowed.
					tabs.get(tab).view.activated();
				} catch (NullPointerException e) {
				}
		});

		pane.focusedProperty().addListener((InvalidationListener)(o) -> {
			try {
				if (((ObservableBooleanValue) o).get()) {
					ViewTab tab = getActiveTab();
					// The fallback applies only when exactly one tab exists.
					if (tab == null && (tabs.size() == 1)) {
						//Switch to a remaining tab if activation fails
						tab = tabs.values().iterator().next();
					}
					if (tab != null) {
						tab.registerActiveTab(true);
						tab.view.activated();
					}
				}
			} catch (NullPointerException e) {
			}
		});
		pane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
		pane.focusedProperty().addListener((InvalidationListener) o -> {
			if (((ObservableBooleanValue) o).get())
				lastFocusedFrame = this;
		});

		// hookListeners waits for the skin, because the header nodes it looks up exist only after
		// the skin is created.
		hookListeners();
		hookDNDListeners();
	}
	
	/**
	 * @return the currently registered view tabs to a frame.
	 */
	public Collection<ViewTab> getAllViewTabs() {
		return tabs.values();
	}
	
	/**
	 * @return currently visible tab.
	 */
	public ViewTab getActiveTab() {
		Tab tab = ((TabPane) getControl()).getSelectionModel().getSelectedItem();
		if (tab != null)
			return tabs.get(tab);
		return null;
	}
	
	/**
	 * @return the currently active or the first registered tab.
	 */
	public ViewTab getActiveOrFirstTab() {
		ViewTab tab = getActiveTab();
		if ((tab == null) && !tabs.isEmpty())
			//Switch to a remaining tab if activation fails
			tab = tabs.values().iterator().next();
		return tab;
	}

	/**
	 * Makes sure one tab of the frame is registered as active.
	 * @return true if any view is available.
	 */
	public boolean assureActiveTab() {
		ViewTab tab = getActiveTab();
		
		if ((tab == null) && !tabs.isEmpty())
			//Switch to a remaining tab if activation fails
			tab = tabs.values().iterator().next();
		
		if (tab != null)
			tab.registerActiveTab(true);
		return tab != null ? true : false;
	}
	
	/**
	 * Selects another tab in the frame.
	 * @param tab the tab to select:
	 * @param activateShell when true the frame becomes activated as well.
	 */
	public void setActiveTab(final ViewTab tab, final boolean activateShell) {
		((TabPane) getControl()).getSelectionModel().select((Tab) tab.root);
		if (activateShell)
			setActive();
		else
			addActiveViewFigure();
	}
	
	/**
	 * @return the total number of tabs in the frame.
	 */
	public int getViewCount() {
		return tabs.size();
	}
	
	/**
	 * @return true if this frame was the last one to gain focus.
	 */
	public boolean isActiveFrame() {
		if (lastFocusedFrame == this)
			return true;
		else
			return false;
	}

	/**
	 * Hook called when the frame or one of its tabs becomes active; does nothing by default.
	 */
	public void addActiveViewFigure() {
	}
	
	private List<Tab> getTabs() {
		return ((TabPane) getControl()).getTabs();
	}

	public void addView(final IViewArea view) {
		ViewTab tab = view.getTab();
		if (tab != null) {
			ViewFrame frame = tab.getFrame();
			if (frame != null) {
				// The same-frame case uses removeTab0, so the frame is not closed while its only
				// tab is being re-added.
				if (frame != this)
					frame.removeTab(tab);
				else
					removeTab0(tab);
			}
		} else
			tab = new ViewTab(view);
		addTab(null, tab);
	}
	
	/**
	 * The drop and new addition method of the tab in the frame.
	 * @param ref tab before which the new tab is inserted, can be <tt>null</tt> to append it.
	 * @param tab to be framed or moved.
	 */
	public void addTab(final ViewTab ref, final ViewTab tab) {
		ViewFrame frame = tab.getFrame();
		// Without a ref, or if ref is not in the pane, the index is the size or -1, and both
		// append.
		int  index = ref != null ? getTabs().indexOf(ref.root) : getTabs().size();
		if (frame != null) {
			if (frame != this)
				frame.removeTab(tab);
			else {
				int currentIndex = getTabs().indexOf(tab.root);
				if (currentIndex >= 0) {
					removeTab0(tab);
					// Removing an earlier tab shifts later positions down by one. Example: tab at
					// 1, ref at 3; after removal ref sits at 2, so index becomes 2.
					if (currentIndex < index)
						index--;			
				} 
			}
		}

		tab.setFrame(this);
		// The map is updated directly but the pane changes through FXRunner, so the map can hold
		// the tab before the pane does.
		tabs.put((Tab) tab.root, tab);
		
		final int index0 = index;
		FXRunner.run(() -> {
			if (index0 == -1)
				getTabs().add((Tab) tab.root);
			else
				getTabs().add(index0,(Tab) tab.root);	
		});
		tab.setActive();
	}
	
	/**
	 * Removes a particular tab from the current frame. Each tab has to be registered to one frame.
	 * If the last tab is removed then we close the entire view frame as well.
	 *
	 * @param tab to be removed.
	 */
	public void removeTab(final ViewTab tab) {
		removeTab0(tab);
		// When the last tab leaves, the whole frame is removed from its block; a null block is
		// ignored.
		if (tabs.isEmpty()) {
			try {
				block.removeFrame(this);
			} catch(NullPointerException e) {
			}
		}
	}
	
	private void removeTab0(final ViewTab tab) {
		// The pane change goes through FXRunner while the map entry is dropped at once.
		FXRunner.run(() -> getTabs().remove(tab.root));
		tabs.remove(tab.root);
	}
	
	public void setActive() {
		addActiveViewFigure();
	}

	private void hookListeners() {
		getControl().skinProperty().addListener(new InvalidationListener() {
			@Override
			public void invalidated(Observable o) {
				// One-shot: runs for the first skin change only.
				getControl().skinProperty().removeListener(this);
				// Relies on the ".headers-region" style class of the TabPane skin.
				ObservableList<Node> list = ((Parent)getControl().lookup(".headers-region")).getChildrenUnmodifiable();
				BindUtils.addAndRunListener(list, (InvalidationListener)(change) -> {
					// A copy is consumed while matching by id, so each view tab syncs with at most
					// one header node.
					List<ViewTab> tempTabs = new ArrayList<>(tabs.values());
					for (Node node: list) {
						String id = node.getId();
						for (Iterator<ViewTab> it = tempTabs.iterator(); it.hasNext();) {
							ViewTab tab = it.next();
							if (tab.getId().equals(id)) {
								tab.synchronizeNode(node);
								it.remove();
								break;
							}
						}
					}
				});
			}
		});
	}
	
	//Drag and drop control
	
	private void hookDNDListeners() {
		//Hookup the dnd listeners here
		//Near the frame border the surrounding block may take the drop, otherwise this frame is the drop target.
		getControl().setOnDragOver((event) -> {
			// Drag coordinates are truncated to whole pixels.
			Point pt = new Point((int)event.getX(),(int)event.getY());
			Rectangle tBnds = new Rectangle(getHeaderBackground().getBoundsInParent());

			if (tBnds.contains(pt))
				ViewMoveHandler.getDefault().setDropTarget(this, event, pt);
			else {
				tBnds = new Rectangle(getControl().getBoundsInParent());
				// Outside the frame shrunk by BLOCK_INSETS the block may take the drop. The point
				// is translated by the parent's min corner; if the block declines, this frame is
				// the target.
				if (!tBnds.getShrinked(ViewFrameBlock.BLOCK_INSETS).contains(pt)) {
					Bounds pBnds = getControl().getParent().getBoundsInParent();
					if (block.findDropTarget(event, pt.getTranslated((int)pBnds.getMinX(), (int)pBnds.getMinY())))
						return;
				}

				ViewMoveHandler.getDefault().setDropTarget(this, event, pt);
			}
		});
		getControl().setOnDragDropped((event) -> {
			ViewMoveHandler.getDefault().commit(event);	
		});
	}

	@Override
	public boolean acceptDragSource(final ViewTab tab) {
		return tab.getViewTabType().equals(getViewTabType());
	}
	
	private String getViewTabType() {
		// Cached from the first registered tab, so the frame must hold at least one tab on the
		// first call.
		if (viewTabType == null)
			viewTabType = tabs.values().iterator().next().getViewTabType();
		return viewTabType;
	}
	
	private Node getHeaderBackground() {
		// Cached after the first lookup, so the skin must exist by then.
		if (headerBackground == null)
			headerBackground = getControl().lookup(".tab-header-background");
		return headerBackground;
	}
	
	@Override
	public int showDragTargetIndicator(final Node targetIndicator, final Point pt) {
		Point pt2 = new Point(pt);
		Rectangle tBnds = new Rectangle(getHeaderBackground().getBoundsInParent());
		if (tBnds.contains(pt2)) {
			showHeaderTargetIndicator(targetIndicator);
			// 0 marks a drop onto the header, meaning insert as a tab.
			return PositionConstants.NONE;
		}
		
		tBnds = new Rectangle(getControl().getBoundsInParent());
		int dropSide =  tBnds.getShrinked(FRAME_INSETS).getPosition(pt);
		// The header height is cut off so the indicator covers only the content area. Example: y
		// 0, height 400, header 30 gives y 30, height 370; the upper half then has height 185.
		int h = (int)Math.ceil(headerBackground.getBoundsInParent().getHeight());
		tBnds.y += h;
		tBnds.height -= h;

		// For any other side value the indicator covers the whole content area.
		if (dropSide == PositionConstants.NORTH) // upper half
			tBnds.height = tBnds.height / 2;
		else  if (dropSide == PositionConstants.WEST) // left half
			tBnds.width = tBnds.width / 2;
		else if (dropSide == PositionConstants.SOUTH) { // lower half
			tBnds.height = tBnds.height / 2;
			tBnds.y = tBnds.y + tBnds.height;
		} else if (dropSide == PositionConstants.EAST) { // right half
			tBnds.width = tBnds.width  / 2;
			tBnds.x = tBnds.x + tBnds.width;
		}
		
		targetIndicator.resizeRelocate(tBnds.x, tBnds.y, tBnds.width, tBnds.height);
		// The indicator is added to the skin children once and reused on later calls.
		List<Node> children  = ((TabPaneSkin)getControl().getSkin()).getChildren();
		if (!children.contains(targetIndicator))
			children.add(targetIndicator);
		return dropSide;
	}
	
	
	private void showHeaderTargetIndicator(final Node targetIndicator) {
		Rectangle tBnds = new Rectangle(headerBackground.getBoundsInParent());
		Set<Node> tabs = getControl().lookupAll(".tab");
		// right is the largest right edge of the tab nodes, so the indicator starts after the last
		// tab.
		double right = 0;
		for (Node node: tabs) {
			if (node instanceof Region)
				right = Math.max(node.getBoundsInParent().getMaxX(), right);
		}

		tBnds.x = (int)(tBnds.x + right);
		tBnds.width = (int)(tBnds.width - right);
		
		Object parent = (StackPane)headerBackground;
		// Adds the left padding of each Region from the header background up to the TabPane to x.
		do {
			parent = ((Parent)parent).getParent();
			if (parent instanceof Region) {
				double p = ((Region)parent).getPadding().getLeft();
				tBnds.x = (int)(tBnds.x + p);
				tBnds.width = (int)(tBnds.width - p);
			}
		} while (!(parent instanceof TabPane));

		// The width of the ".container" region is subtracted so the indicator ends before it.
		Node downArrow = getControl().lookup(".container");
		if (downArrow instanceof Region)
			tBnds.width = (int)(tBnds.width - ((Region)downArrow).getWidth());

		targetIndicator.resizeRelocate(tBnds.x, tBnds.y, tBnds.width, tBnds.height);
		List<Node> children  = ((TabPaneSkin)getControl().getSkin()).getChildren();
		if (!children.contains(targetIndicator))
			children.add(targetIndicator);
	}

	@Override
	public String toString() {
		ViewTab tab = getActiveTab();
		return new StringBuilder("Frame:").append(tab != null ? tab.getText() : "no content").toString();
	}
	
	
}
