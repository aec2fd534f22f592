/*
 * Shows explorer entries as a tree in a side area that can be collapsed, expanded with a 300 ms
 * animation, or resized by dragging its border bar. setContent may run before or after the tree
 * control exists: the manager is stored and applied in initializeContent, while the sections are
 * bound into a shared, lazily created root once the structure-loaded trigger fires. Tree items are
 * built recursively by itemFactory, and each container's entries are bound to its item's children.
 * The flags expanded and running and the width lastExpandWidth are shared by the drag handlers,
 * the expander click and the animation, and running stops a toggle while an animation is playing.
 */
package de.evbenia.core.ui.workbench.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.explorer.ExplorerEntryContainer;
import de.evbenia.core.explorer.IExplorerContentManager;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.IImageNames;
import de.evbenia.core.ui.controls.table.TreeViewSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

public class ExplorerArea extends AbstractPresenter implements IImageNames {


	private static final int MIN_EXPLORER_WIDTH = 50;
	private static final int DEFAULT_EXPLORER_WIDTH = 200;
	
	@FXML private TreeView<IExplorerEntry> explorerTable;
	@FXML private BorderPane expanderBar;
	@FXML private Pane expander;
	
	@FXML private Pane menuRight;
	
	/**
	 * A value of -1 means not yet measured; the first animation records the right menu's width so
	 * it can be restored after each expand.
	 */
	private double menuRightWidth = -1;
	private IExplorerContentManager mgr;
	
	
	private TreeItem<IExplorerEntry> root;
	private boolean expanded;
	/**
	 * The width the area reopens at; a drag below the minimum resets it to DEFAULT_EXPLORER_WIDTH.
	 */
	private double lastExpandWidth;
	
	/**
	 * Drag state set on mouse press: the press point, the pane width at that moment, and the last
	 * pointer x, used to tell the drag direction.
	 */
	private Point2D start;
	private double width;
	private double lastX;
	private boolean canResize;
	
	
	public ExplorerArea() {
		super("fxml/mainwindow/viewExplorer/explorer-area.fxml");
	}
	
	public int getFullExplorerWidth() {
		return (int) lastExpandWidth;
	}
	
	public void setExplorerWidth(int width) {
		lastExpandWidth = width;
	}
	
	/**
	 * The root is shared by setContent's trigger listener and initializeContent, whichever runs
	 * first creates it.
	 */
	private synchronized TreeItem<IExplorerEntry> getRoot() {
		if (root == null) {
			root = new TreeItem<>();
		}
		return root;
	}
	
	@Override
	protected synchronized void initializeContent() {
		explorerTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Applies a manager that setContent stored because the tree did not exist yet. The area's
		// root holds it too, so the explorer icons beside the tree find it.
		if (mgr instanceof IElementManager) {
			explorerTable.getProperties().put(IElementManager.class, mgr);
			getNode().getProperties().put(IElementManager.class, mgr);
		}
		TreeViewSupport.forExplorerCell(explorerTable);
		explorerTable.setRoot(getRoot());
		hookListeners();
		// Sections may already have been bound before the tree existed, so the area opens now if
		// the root has children.
		if (!getRoot().getChildren().isEmpty()) {
			expandArea();
		}
	}
	
	public void select(int index) {
		
	}
	
	public ObservableList<TreeItem<IExplorerEntry>> getSelectedViews() {
		return explorerTable.getSelectionModel().getSelectedItems();
	}
	
	private void hookListeners() {
		expanderBar.setOnMousePressed(me -> {
			start= expanderBar.localToParent(new Point2D(me.getX(), me.getY()));
			width = getPane().getWidth();
			canResize = true;
			
			Point2D pt = expanderBar.localToParent(me.getX(), me.getY());
			lastX = pt.getX();
			
			me.consume();
		});
		expanderBar.setOnMouseReleased(me -> {
			canResize = false;
		});
		expanderBar.setOnMouseDragged(me -> {
			if (canResize) {
				Point2D pt = expanderBar.localToParent(me.getX(), me.getY());
				// Width follows the pointer offset from the press; for example, a press at x=300
				// on a 200 px pane, dragged to x=250, gives 150.
				double newWidth = pt.getX() - start.getX() + width;
				//special case after collapsing, wait until left border is moved inwards
				if (lastX < pt.getX() && (!expanded || newWidth < MIN_EXPLORER_WIDTH)) {
					newWidth = MIN_EXPLORER_WIDTH + 1;
				}
				lastX = pt.getX();
				// Below 50 px the area counts as collapsed: its width becomes 0, the right menu
				// may shrink to 0, and the next expand uses 200 px.
				expanded = newWidth >= MIN_EXPLORER_WIDTH;
				if (expanded) {
					lastExpandWidth = newWidth;
				} else {
					lastExpandWidth = DEFAULT_EXPLORER_WIDTH;
					newWidth = 0;
					menuRight.setMinWidth(0);
				}
				getPane().setMinWidth(newWidth);
			}
			me.consume();
		});

		//handle menu collapse/expand clicks
		expander.setOnMousePressed(me -> {
			expandCollapse();
			me.consume();
		});
	}

	private void expandArea() {
		if (!expanded) {
			expandCollapse();
		}
	}
	
	private void expandCollapse() {
		// A toggle during a running animation is ignored, so expanded cannot get out of step with
		// the animation.
		if (running) {
			return;
		}
		expanded = !expanded;
		if (!expanded) {
			// The current width is remembered before collapsing so that expanding returns to it.
			lastExpandWidth = getPane().getWidth();
		}
		startAnimation(expanded);
	}
	
	private boolean running;

	private void startAnimation(boolean open) {
		if (running || menuRight == null) {
			return;
		}
		running = true;

		if (menuRightWidth == -1) {
			menuRightWidth = menuRight.getWidth();
		}
		// Expanding animates to the remembered width; collapsing shrinks to the expander's width,
		// so the expander stays visible.
		double value = open ? lastExpandWidth : expander.getWidth();
		Timeline timeline = new Timeline();
		KeyFrame kf = new KeyFrame(Duration.millis(300), new KeyValue(getPane().minWidthProperty(), value));
		timeline.getKeyFrames().add(kf);
		// The right menu's minimum width is set only after the animation ends.
		timeline.setOnFinished(e -> {
			menuRight.setMinWidth(open ? menuRightWidth : 0);
			running = false;
		});
		timeline.play();
	}

	/**
	 * Pairs an entry with its tree item for ListBinding.bindFx; the comparison is by reference,
	 * not equals.
	 */
	private BiFunction<IExplorerEntry, TreeItem<IExplorerEntry>, Boolean> itemMapper = (e, i) -> e == i.getValue();
	/**
	 * An anonymous class rather than a lambda, because a lambda in a field initializer cannot
	 * refer to the field it initialises. Every item starts expanded, and containers recurse by
	 * binding their entries to the item's children.
	 */
	private Function<IExplorerEntry, TreeItem<IExplorerEntry>> itemFactory = new Function<IExplorerEntry, TreeItem<IExplorerEntry>>() {
		@Override
		public TreeItem<IExplorerEntry> apply(IExplorerEntry entry) {
			TreeItem<IExplorerEntry> item = new TreeItem<>(entry);
			item.setExpanded(true);
			if (entry instanceof ExplorerEntryContainer) {
				ListBinding.bindFx(((ExplorerEntryContainer)entry).entries, item.getChildren(), itemFactory, itemMapper);
			}
			return item;
		}
	};

	public synchronized void setContent(IExplorerContentManager mgr) {
		TransactionalList<? extends ExplorerEntryContainer> sections = mgr.getSections();
		if (mgr instanceof IElementManager) {
			if (explorerTable != null) {
				explorerTable.getProperties().put(IElementManager.class, mgr);
				getNode().getProperties().put(IElementManager.class, mgr);
			} else {
				//applied later in initializeContent
				this.mgr = mgr;
			}
		}
		// Sections are bound once, when the structure is first loaded. The area then opens as soon
		// as the root has children, including children already present.
		mgr.structureLoadedTrigger().addListener(observable -> {
			observable.remove(); // bind exactly once
			ListBinding.bindFx(sections, getRoot().getChildren(), itemFactory, itemMapper);
			BindUtils.addAndRunListener(getRoot().getChildren(), (InvalidationListener) children -> {
				if (!((List<?>)children).isEmpty()) {
					expandArea();
				}
			});
		});
		// Runs on the FX thread via FXRunner. The manager's index is used as the tree's row index,
		// and the parent is expanded and the tree scrolled only if an item is focused at that row.
		mgr.elementCreatedTrigger().addListener(trigger -> FXRunner.runLater(() -> {
			int index = mgr.getIndex((IExplorerEntry) trigger.getData());
			explorerTable.getSelectionModel().clearAndSelect(index);
			explorerTable.getFocusModel().focus(index);
			TreeItem<IExplorerEntry> focused = explorerTable.getFocusModel().getFocusedItem();
			if (focused != null) {
				focused.getParent().setExpanded(true);
				explorerTable.scrollTo(index);
			}
		}));
	}
	
}
