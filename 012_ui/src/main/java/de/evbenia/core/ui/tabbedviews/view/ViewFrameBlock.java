/*
 * Arranges view frames and nested blocks in one SplitPane, forming a tree whose root block's
 * parent is the window. The public and index-based add methods and remove keep the SplitPane items
 * and the typed frames and blocks lists in step, and relink each child's block or parent field.
 * After a frame is removed, checkObsolete prunes empty blocks upward or collapses a block holding
 * a single block, and assureActiveTab then looks for a tab to activate, nearest subtree first.
 * calculateShares turns divider positions into per-item shares, honours fixed-width frames and
 * gives collapsed items a weighted share; the drag handlers pick this block or its parent as drop
 * target from the edge zone under the pointer.
 */
package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.tabbedviews.process.ViewMoveHandler;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.skin.SplitPaneSkin;
import javafx.scene.input.DragEvent;
import javafx.scene.layout.Region;

public class ViewFrameBlock extends AbstractPresenter implements IViewMoveTarget {

	/**
	 * One-shot flag: when set, addView may use an active fixed-width frame; addView clears it
	 * after every call.
	 */
	public boolean dontCheckFixWidth;

	/**
	 * Either the enclosing block or, for the root block, the window; getWindow casts the root's
	 * parent to IViewTabWindow.
	 */
	private AbstractPresenter parent;
	/**
	 * Members are kept in the order their nodes have among the SplitPane items; the index-based
	 * add uses listIndex to place a new member.
	 */
	private List<ViewFrameBlock> blocks = new ArrayList<>();
	private List<ViewFrame> frames = new ArrayList<>();

	/** border zones of a block in which a drop targets the block edge **/
	public static final Insets BLOCK_INSETS = new Insets(50, 40, 40, 40);

	public ViewFrameBlock(AbstractPresenter parent) {
		super("fxml/mainwindow/viewArea/view-block.fxml");
		this.parent = parent;
	}

	@Override
	protected void initializeContent() {
		hookDndListeners();
	}

	public List<ViewFrame> getFrames() {
		return frames;
	}

	public List<ViewFrameBlock> getBlocks() {
		return blocks;
	}

	public boolean hasBlocksOrFrames() {
		return !frames.isEmpty() || !blocks.isEmpty();
	}

	public Set<ViewTab> getAllViewTabs() {
		Set<ViewTab> views = new HashSet<>();
		for (ViewFrameBlock block : blocks) {
			views.addAll(block.getAllViewTabs());
		}
		for (ViewFrame frame : frames) {
			views.addAll(frame.getAllViewTabs());
		}

		return views;
	}

	/**
	 * Climbs while the parent is a block and stops at the first block whose own parent is not one;
	 * a block without a block parent is its own root.
	 */
	public ViewFrameBlock getRootBlock() {
		AbstractPresenter p = parent;
		while (p instanceof ViewFrameBlock) {
			if (!(((ViewFrameBlock) p).parent instanceof ViewFrameBlock))
				return (ViewFrameBlock) p;
			p = ((ViewFrameBlock) p).parent;
		}

		return this;
	}

	/**
	 * Direct frames are checked before nested blocks, depth first; null when no frame is active.
	 */
	public ViewFrame getActiveFrame() {
		for (ViewFrame frame : frames) {
			if (frame.isActiveFrame()) {
				return frame;
			}
		}

		for (ViewFrameBlock block : blocks) {
			ViewFrame active = block.getActiveFrame();
			if (active != null)
				return active;
		}

		return null;
	}

	public IViewTabWindow getWindow() {
		return (IViewTabWindow) getRootBlock().parent;
	}

	public boolean isHorizontal() {
		if (((SplitPane) getControl()).getOrientation() == Orientation.HORIZONTAL) {
			return true;
		}

		return false;
	}

	public void setHorizontal(boolean hori) {
		((SplitPane) getControl()).setOrientation(hori ? Orientation.HORIZONTAL : Orientation.VERTICAL);
	}

	public void add(AbstractPresenter frameOrBlock) {
		FXRunner.run(() -> ((SplitPane) getControl()).getItems().add(frameOrBlock.getNode()));

		if (frameOrBlock instanceof ViewFrame) {
			// A frame leaves its previous block first, so it is listed in only one block.
			if (((ViewFrame) frameOrBlock).block != null)
				((ViewFrame) frameOrBlock).block.remove(frameOrBlock);
			((ViewFrame) frameOrBlock).block = this;
			frames.add((ViewFrame) frameOrBlock);
		} else if (frameOrBlock instanceof ViewFrameBlock) {
			blocks.add((ViewFrameBlock) frameOrBlock);
			((ViewFrameBlock) frameOrBlock).parent = this;
		}
	}

	/**
	 * The index is a SplitPane item position; the frames or blocks list position is derived from
	 * the members placed before it.
	 */
	private void add(int index, AbstractPresenter frameOrBlock) {
		// Computed before the node is inserted, so the counted items do not yet hold the new
		// member.
		int listIndex = frameOrBlock instanceof ViewFrame ? listIndex(frames, index, frameOrBlock)
				: listIndex(blocks, index, frameOrBlock);
		FXRunner.run(() -> ((SplitPane) getControl()).getItems().add(index, frameOrBlock.getNode()));

		if (frameOrBlock instanceof ViewFrame) {
			if (((ViewFrame) frameOrBlock).block != null)
				((ViewFrame) frameOrBlock).block.remove(frameOrBlock);
			((ViewFrame) frameOrBlock).block = this;
			frames.add(listIndex, (ViewFrame) frameOrBlock);
		} else {
			blocks.add(listIndex, (ViewFrameBlock) frameOrBlock);
			((ViewFrameBlock) frameOrBlock).parent = this;
		}
	}

	/**
	 * Counts list members, other than the one being added, whose node sits before itemIndex.
	 * Example: items [frame A, block B, frame C] and a frame inserted at 2 give 1, so frames
	 * become [A, new, C].
	 */
	private int listIndex(List<? extends AbstractPresenter> list, int itemIndex, AbstractPresenter added) {
		List<Node> items = ((SplitPane) getControl()).getItems();
		int pos = 0;
		for (AbstractPresenter member : list) {
			int at = items.indexOf(member.getNode());
			if (member != added && at >= 0 && at < itemIndex)
				++pos;
		}
		return pos;
	}

	public void addView(IViewArea view) {
		ViewFrame frame = getActiveFrame();
		// A fixed-width active frame is passed over unless dontCheckFixWidth is set, and the first
		// direct frame without fixed width takes the view; if none qualifies, an active fixed
		// frame is still used and only a null frame leads to a new one.
		if (frame == null || (frame.fixedWidth && !dontCheckFixWidth)) {
			for (ViewFrame candidate : getFrames()) {
				if (!candidate.fixedWidth) {
					frame = candidate;
					break;
				}
			}
		}

		if (frame == null) {
			frame = new ViewFrame();
			add(frame);
		}

		frame.addView(view);
		dontCheckFixWidth = false;
	}

	public void addFrame(int index, ViewFrame frame) {

		if (index < 0)
			index = Integer.MAX_VALUE;

		// The index counts only TabPane items, and a negative one appends after every item.
		// Example: items [TabPane, SplitPane, TabPane] with index 1 reach -1 at the second
		// TabPane, so the frame goes in at item 2; with too few TabPanes it goes to the end.
		int i = 0;
		for (Node fig : ((SplitPane) getControl()).getItems()) {
			if ((fig instanceof TabPane) && --index < 0) {
				add(i, frame);
				return;
			}
			++i;
		}

		add(i, frame);
	}

	public void removeFrame(ViewFrame frame) {
		// Pruning runs before the active-tab search, so the search walks the tree after empty
		// blocks are gone.
		remove(frame);
		checkObsolete();
		assureActiveTab();
	}

	private void removeBlock(ViewFrameBlock block) {
		remove(block);
	}

	public void remove(AbstractPresenter member) {
		FXRunner.run(() -> ((SplitPane) getControl()).getItems().remove(member.getNode()));

		if (frames.remove(member)) {
			((ViewFrame) member).block = null;
		} else if (blocks.remove(member)) {
			((ViewFrameBlock) member).parent = null;
		}
	}

	private void checkObsolete() {
		List<AbstractPresenter> content = getContent();

		// An empty block removes itself from its parent block and the check repeats there, so
		// emptiness propagates upward; an empty root block closes its window only when that window
		// is a ViewTabWindow.
		if (content.isEmpty()) {
			if (parent instanceof ViewFrameBlock) {
				ViewFrameBlock p = (ViewFrameBlock) parent;
				p.removeBlock(this);
				p.checkObsolete();
			} else {
				if (parent instanceof WorkbenchWindow) {
					WorkbenchWindow window = (WorkbenchWindow) parent;
					if (window instanceof ViewTabWindow) {
						window.close();
					}
				}
			}
		} else if (content.size() == 1 && content.get(0) instanceof ViewFrameBlock) {
			/* reduce block of only one block to just its content */
			ViewFrameBlock block = (ViewFrameBlock) content.get(0);
			// The inner block's members move into this block and its orientation is adopted before
			// the emptied inner block is removed, dropping one SplitPane level.
			content = block.getContent();
			for (AbstractPresenter member : content) {
				add(member);
			}

			setHorizontal(block.isHorizontal());
			removeBlock(block);
		}
	}

	/**
	 * Tries this block's subtree, then the parent's subtree without this block, then climbs; at
	 * the top the windows manager is asked, so every path ends in true.
	 */
	private boolean assureActiveTab() {

		if (assureInnerActiveTab(this)) {
			return true;
		}

		if (parent instanceof ViewFrameBlock) {

			if (assureInnerActiveTab(((ViewFrameBlock) parent))) {
				return true;
			}

			return ((ViewFrameBlock) parent).assureActiveTab();
		} else {
			ViewWindowsManager.getDefault().assureActiveTab();
			return true;
		}
	}

	/**
	 * Searches nested blocks first, skipping the block the search started from, and in each block
	 * asks only its last frame to activate a tab.
	 */
	private boolean assureInnerActiveTab(ViewFrameBlock block) {
		for (ViewFrameBlock cBlock : block.blocks) {
			if (cBlock == this)
				continue;
			if (assureInnerActiveTab(cBlock)) {
				return true;
			}
		}

		if (!block.frames.isEmpty() && block.frames.get(block.frames.size() - 1).assureActiveTab())
			return true;

		return false;
	}

	private List<AbstractPresenter> getContent() {
		List<AbstractPresenter> content = new ArrayList<>();
		content.addAll(getFrames());
		content.addAll(getBlocks());
		return content;
	}

	public void closeAllTabs() {

		Set<ViewTab> views = getAllViewTabs();

		for (ViewTab tab : views)
			tab.close();

	}

	/**
	 * Sorts the given positions in place and returns the same array rewritten; each share is the
	 * gap between neighbouring dividers, so [0.3, 0.7] gives shares [0.3, 0.4, 0.3].
	 */
	public double[] calculateShares(double[] dividerPositions) {

		Arrays.sort(dividerPositions);
		double[] shares = new double[dividerPositions.length + 1];

		double prev = 0;
		int i;
		for (i = 0; i < dividerPositions.length; ++i) {
			double pos = dividerPositions[i];
			shares[i] = pos - prev;
			prev = pos;
		}
		shares[i] = 1 - prev;

		// consider fixWidth

		boolean horizontal = isHorizontal();
		boolean toBeProportioned = false;

		double[] newShares = new double[shares.length];
		System.arraycopy(shares, 0, newShares, 0, shares.length);

		if (!frames.isEmpty()) {

			double cumulated = 0;
			double remaining = 1;
			Bounds bounds = getControl().getLayoutBounds();

			i = 0;
			// i walks the frames list in step with the shares; a share below 0.01 counts as
			// collapsed and, like a fixed-width frame, is sized from its active tab's layout
			// bounds relative to this block after CSS is applied; other frames add to cumulated.
			for (ViewFrame frame : frames) {
				ViewTab tab = frame.getActiveOrFirstTab();
				Region node = (Region) tab.view.getNode();

				if (shares[i] < 0.01) {
					toBeProportioned = true;

					node.applyCss();
					newShares[i]
							= horizontal ? node.getLayoutBounds().getWidth() / bounds.getWidth()
									: node.getLayoutBounds().getHeight() / bounds.getHeight();

				} else if (frame.fixedWidth) {
					newShares[i]
							= horizontal ? node.getLayoutBounds().getWidth() / bounds.getWidth()
									: node.getLayoutBounds().getHeight() / bounds.getHeight();
					remaining -= newShares[i];
				} else
					cumulated += shares[i];

				++i;
			}

			// Each visible frame counts 2 when horizontal with more than two views, else 1, and e
			// is one unit; a collapsed frame whose natural share is below e/(cumulated+e) becomes
			// fixed width, otherwise it gets e.
			if (toBeProportioned) {
				int proportions = 0;
				i = 0;
				for (ViewFrame frame : frames) {
					if (shares[i++] > 0.01) {
						proportions = proportions + (horizontal && frame.getViewCount() > 2 ? 2 : 1);

					}
				}

				if (proportions == 0)
					proportions = 1;

				double e = 1 / (double) proportions;

				i = 0;
				for (ViewFrame frame : frames) {
					if (shares[i] < 0.01) {
						if (frames.size() == 1) {
							boolean parentIsBlock = parent instanceof ViewFrameBlock;
						}

						if (frames.size() > 1 && newShares[i] < e / (cumulated + e)) {
							frame.fixedWidth = true;
							remaining -= newShares[i];
						} else {
							cumulated += e;
							newShares[i] = e;
						}
					}
					++i;
				}
			}

			// Flexible shares are scaled by remaining/cumulated to fill what fixed frames leave.
			// Example: shares [0.995, 0.005] with the second frame measuring 0.2 make it fixed,
			// remaining 0.8, the first frame scales to 0.8, giving divider 0.8.
			if (Math.abs(cumulated - remaining) > 0.0001) { // sum ~ 1

				// With every frame fixed, the first is released so something can be scaled.
				if (cumulated == 0) {

					frames.get(0).fixedWidth = false;
					cumulated = newShares[0];
					remaining += newShares[0];
				}

				// rescale proportions except for fixed width frames

				double prop = remaining / cumulated;
				i = 0;
				for (ViewFrame frame : frames) {
					if (!frame.fixedWidth) {
						newShares[i] *= prop;
					}
					++i;
				}
			}

			// calc divider position

			prev = 0;
			for (i = 0; i < newShares.length - 1; ++i) {
				prev = prev + newShares[i];
				dividerPositions[i] = prev;
			}
		}

		if (!blocks.isEmpty()) {

			double cumulated = 0;

			for (double share : shares) {
				cumulated += share;
				toBeProportioned |= share < 0.01;
			}

			int proportions = 0;
			i = 0;
			for (ViewFrameBlock block : blocks) {
				// For blocks i is the block's SplitPane item index, not a list position; visible
				// blocks add their weight to the units behind e.
				i = ((SplitPane) getControl()).getItems().indexOf(block.getNode());

				if (newShares[i] > 0.01) {
					proportions = proportions + block.getWeight();

					newShares[i] = newShares[i] / cumulated;
				}
				++i;
			}

			if (toBeProportioned) {
				if (proportions == 0)
					proportions = 1;

				double e = 1 / (double) proportions;
				// Every collapsed item, frame or block, gets e, then all shares are divided by the
				// new total. Example: shares [0.5, 0.5, 0] with visible block weight 2 give e 0.5,
				// total 1.5, each item 1/3.
				for (i = 0; i < newShares.length; ++i) {
					if (newShares[i] < 0.01) {
						cumulated += e;
						newShares[i] = e;
					}
				}

				i = 0;
				for (i = 0; i < newShares.length; ++i) {
					newShares[i] /= cumulated;
				}
			}

			// calc divider position

			prev = 0;
			for (i = 0; i < newShares.length - 1; ++i) {
				prev = prev + newShares[i];
				dividerPositions[i] = prev;
			}
		}

		return dividerPositions;
	}

	/**
	 * A frame weighs 2 with more than two views, else 1; a horizontal block adds frame weights, a
	 * vertical one keeps the largest, and nested blocks always add. Example: frames with 3 and 1
	 * views weigh 3 horizontally, 2 vertically.
	 */
	private int getWeight() {
		int weight = 0;

		List<AbstractPresenter> content = getContent();
		for (AbstractPresenter chld : content) {

			if (chld instanceof ViewFrame) {
				int i = ((ViewFrame) chld).getViewCount() > 2 ? 2 : 1;
				if (isHorizontal())
					weight += i;
				else
					weight = Math.max(weight, i);
			} else if (chld instanceof ViewFrameBlock) {
				weight += ((ViewFrameBlock) chld).getWeight();
			}
		}

		return weight;
	}

	private void hookDndListeners() {

		getControl().setOnDragOver((event) -> {
			Point pt = new Point((int) event.getX(), (int) event.getY());
			findDropTarget(event, pt);
		});

		getControl().setOnDragDropped((event) -> {
			ViewMoveHandler.getDefault().commit(event);
		});

		// Only the outermost block clears the indicator when the drag leaves it.
		if (!(parent instanceof ViewFrameBlock)) {
			getControl().setOnDragExited(ViewMoveHandler.getDefault().targetIndicatorClearer);
		}
	}

	/**
	 * Tests the pointer against the block shrunk by BLOCK_INSETS to find the edge zone it lies in;
	 * pt is changed in place.
	 */
	public boolean findDropTarget(DragEvent event, Point pt) {
		Rectangle tBnds = new Rectangle(getControl().getBoundsInLocal());
		int dropSide = tBnds.getShrinked(BLOCK_INSETS).getPosition(pt);

		boolean hori = isHorizontal();
		boolean found = false;

		// An edge zone along this block's own axis hands the target to the parent block, with pt
		// moved by the offset of the control's parent node.
		if (parent instanceof ViewFrameBlock
				&& ((hori && (dropSide & PositionConstants.EAST_WEST) > 0)
						|| (!hori && (dropSide & PositionConstants.NORTH_SOUTH) > 0))) {
			Bounds pBnds = getControl().getParent().getBoundsInParent();
			pt.translate((int) pBnds.getMinX(), (int) pBnds.getMinY());

			ViewMoveHandler.getDefault().setDropTarget((ViewFrameBlock) parent, event, pt);

			found = true;
		} else {
			// An edge zone across the axis targets this block itself, but only when it holds more
			// than one frame.
			if ((frames.size() > 1)
					&& ((hori && (dropSide & PositionConstants.NORTH_SOUTH) > 0)
							|| (!hori && (dropSide & PositionConstants.EAST_WEST) > 0))) {
				ViewMoveHandler.getDefault().setDropTarget(this, event, pt);
				found = true;
			}
		}

		return found;
	}

	@Override
	public boolean acceptDragSource(ViewTab tab) {
		for (ViewFrame frame : frames) {
			return frame.acceptDragSource(tab);
		}
		for (ViewFrameBlock block : blocks) {
			return block.acceptDragSource(tab);
		}

		return false;
	}

	@Override
	public int showDragTargetIndicator(Node targetIndicator, Point pt) {
		Rectangle tBnds = new Rectangle(getControl().getBoundsInLocal());
		int dropSide = tBnds.getShrinked(BLOCK_INSETS).getPosition(pt);

		// The indicator shrinks to the BLOCK_INSETS-wide strip of the side hit; sides are tested
		// north, west, south, east, so a corner takes the first match, and with no side the whole
		// block is covered.
		if ((dropSide & PositionConstants.NORTH) > 0) {
			tBnds.height = BLOCK_INSETS.top;
		} else if ((dropSide & PositionConstants.WEST) > 0) {
			tBnds.width = BLOCK_INSETS.left;
		} else if ((dropSide & PositionConstants.SOUTH) > 0) {
			tBnds.y += tBnds.height - BLOCK_INSETS.bottom;
			tBnds.height = BLOCK_INSETS.bottom;
		} else if ((dropSide & PositionConstants.EAST) > 0) {
			tBnds.x += tBnds.width - BLOCK_INSETS.right;
			tBnds.width = BLOCK_INSETS.right;
		}

		targetIndicator.resizeRelocate(tBnds.x, tBnds.y, tBnds.width, tBnds.height);
		// The indicator is added to the skin's children once and afterwards only repositioned.
		List<Node> children = ((SplitPaneSkin) getControl().getSkin()).getChildren();
		if (!children.contains(targetIndicator)) {
			children.add(targetIndicator);
		}

		return dropSide;
	}
}
