package de.evbenia.core.ui.tabbedviews.process;

import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.tabbedviews.view.IRootWindow;
import de.evbenia.core.ui.tabbedviews.view.IViewMoveTarget;
import de.evbenia.core.ui.tabbedviews.view.ViewFrame;
import de.evbenia.core.ui.tabbedviews.view.ViewFrameBlock;
import de.evbenia.core.ui.tabbedviews.view.ViewTab;
import de.evbenia.core.ui.tabbedviews.view.ViewTabWindow;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Control;
import javafx.scene.control.SkinBase;
import javafx.scene.control.SplitPane;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;
import javafx.scene.robot.Robot;

/**
 * Instances of this class handle drag and drop operations of {@link ViewTab}s.
 *
 */
public class ViewMoveHandler {
	/**
	 * The unique instance of this class.
	 */
	private static ViewMoveHandler singleton;
	
	/**
	 * Visual representation of where a {@link ViewTab} can be dropped.
	 */
	private Region targetIndicator;
	
	/**
	 * The target possibly selected during last drag. Note that the 
	 * window may have been closed while this attribute still refers 
	 * to the old one. 
	 */
	private IViewMoveTarget committedDropTarget;
	
	/**
	 * When a drag was initiated from a {@link ViewTab}, this attribute refers to it.
	 */
	private final ObjectProperty<ViewTab> dragSourceProperty=(ObjectProperty<ViewTab>)new SimpleObjectProperty<ViewTab>(null);

	/**
	 * The currently accepted drop target during a drag.
	 */
	private final ObjectProperty<IViewMoveTarget> dropTargetProperty=(ObjectProperty<IViewMoveTarget>)new SimpleObjectProperty<IViewMoveTarget>(null);

	/**
	 * The side flags of an {@link IViewMoveTarget} at which the view is dropped.
	 * @see IViewMoveTarget#showDragTargetIndicator(Region, Point)
	 */
	private int dropSide;
	
	/**
	 * Event handler that removes the target indicator from the scene.
	 */
	public EventHandler<DragEvent> targetIndicatorClearer=e->clearTargetIndicator();
	
	/**
	 * Creates an empty instance.
	 */
	private ViewMoveHandler() {}
	
	/**
	 * Returns the unique instance of this class.
	 * @return The unique instance of this class.
	 */
	public synchronized static ViewMoveHandler getDefault(){
		// The instance is created lazily on first request. Synchronization keeps concurrent first
		// calls from creating two.
		if (singleton==null){
			singleton=new ViewMoveHandler();
		}
		return singleton;
	}
	
	/**
	 * Get the visual target indicator.
	 * @return The shared indicator instance, created on first use.
	 */
	private Node getTargetIndicator(){
		if (targetIndicator==null){
			targetIndicator=new Region();
			targetIndicator.getStyleClass().setAll("tab-dnd-target-indicator");
			// The indicator is mouse-transparent so it does not take drag events away from the
			// targets beneath it.
			targetIndicator.setMouseTransparent(true);
		}
		return targetIndicator;
	}
	
	/**
	 * Remove the target indicator from the scene in order to tidy up after a drag ends.
	 */
	private void clearTargetIndicator(){
		if (targetIndicator!=null){
			Parent parent=targetIndicator.getParent();
			if (parent instanceof Control){
				// Only an indicator placed in a Control's skin children is removed. With any other
				// parent it stays where it is.
				SkinBase<?> skin=(SkinBase<?>)((Control)parent).getSkin();
				skin.getChildren().remove(targetIndicator);
			}
		}
	}
		
	/**
	 * Start a drag-and-drop operation with the view represented by this handle
	 * as drag source. This method takes care of the visual representation
	 * (drag image) of the dragged view.
	 * @param tab Reference view tab.
	 * @param event Original mouse drag event.
	 */
	public void begin(ViewTab tab, MouseEvent event){
		Node tabNode=(Node)event.getSource();
		dragSourceProperty.set(tab);
		dropTargetProperty.set(null);
		Dragboard db = tabNode.startDragAndDrop(TransferMode.MOVE);
		ClipboardContent cb = new ClipboardContent();
		// The clipboard holds only a marker under the "ViewTab" format. The dragged tab itself is
		// kept in dragSourceProperty.
		cb.put(DNDSupport.getDataFormat("ViewTab"), hashCode());
		db.setContent(cb);
		WritableImage image = tabNode.snapshot(new SnapshotParameters(), null);
		db.setDragView(image);			
		event.consume();
	}
	
	/**
	 * This method is called during drag and drop: It is used to
	 * indicate possible drop target areas.
	 * @param newDropTarget The possible drop target.
	 * @param event The event which led to calling this method.
	 * @param pt The position for the indicator, or null to use the event's position.
	 */
	public void setDropTarget(IViewMoveTarget newDropTarget, DragEvent event, Point pt){
		ViewTab dragSource=dragSourceProperty.get();
		// Drags that did not start from a ViewTab, and targets that reject the source, are not
		// accepted. The event stays unconsumed and keeps bubbling to enclosing nodes, which get
		// their own chance to accept.
		boolean dropAccepted=dragSource!=null && newDropTarget.acceptDragSource(dragSource);
		if (dropAccepted){
			dropTargetProperty.set(newDropTarget);
			if (pt==null){
				// Event coordinates are truncated to int, e.g. 12.7 becomes 12.
				pt=new Point((int)event.getX(), (int)event.getY());
			}
			// The side flags are kept for end(), which uses them after the drop.
			dropSide=newDropTarget.showDragTargetIndicator(getTargetIndicator(), pt);
			event.acceptTransferModes(TransferMode.MOVE);
			event.consume();
		}
	}

	/**
	 * This method is called when the view is dropped: It remembers
	 * the current drop target for {@link #end(DragEvent)}.
	 */
	public void commit(DragEvent event){
		event.setDropCompleted(true);
		event.consume();
		// Dropping here, outside any accepting target, leaves committedDropTarget null. end() then
		// opens a new window.
		committedDropTarget=dropTargetProperty.get();  // Remembered for end(), since the drop target is reset here.
		dropTargetProperty.set(null);
	}
	
	/**
	 * Executed when the mouse is released (or DND completed)
	 */
	public void end(DragEvent event){
		clearTargetIndicator();
		if (committedDropTarget!=null){                  // Usually we should have a target on which the tab can be dropped.
			moveView(dragSourceProperty.get(), committedDropTarget, dropSide);
		}else{                                           // ... otherwise we move the tab into a new window at the mouse position.
			ViewTab tab=dragSourceProperty.get();
			// The new window is placed at the pointer's screen position and takes the size of the
			// tab's current frame.
			Robot robot=new Robot();
			double x=robot.getMouseX();
			double y=robot.getMouseY();
			// Any NullPointerException in this block abandons the new-window move. The state reset
			// below still runs.
			try{
				ViewFrame frame=tab.getFrame();
				ViewTabWindow window=new ViewTabWindow();
				Bounds bnds=frame.getControl().getBoundsInLocal();
				Rectangle rect=new Rectangle(x,y,bnds.getWidth(),bnds.getHeight());
				window.setWindowBounds(rect);
				WindowsManager.getDefault().openWindow(window, getRootWindow((WorkbenchWindow)tab.getWindow())); // The new window is opened for the root window of the tab's window.
				window.getRootBlock().addView(tab.view);
			}catch(NullPointerException npe){  // This is an exceptional situation, i.e. happens somehow when no root window was found or no 'tab.getFrame()' came back. 
			} 
		}
		// Clearing the target keeps a later drag that ends without a drop from reusing this one.
		committedDropTarget=null;
		dragSourceProperty.set(null);
		event.getDragboard().clear();
		event.consume();
	}

	/**
	 * Get the root window of a potential sub window.
	 * @param window Some window.
	 * @return The root window (top window in the hierarchy), null if none is found.
	 */
	private WorkbenchWindow getRootWindow(WorkbenchWindow window){
		// The walk goes up through parent windows. If no IRootWindow is found, the loop leaves
		// with window null, and null is returned.
		while(window!=null){
			if (window instanceof IRootWindow){
				return window;
			}
			window=window.getParentWindow();
		}
		return window;
	}
	
	/**
	 * The view is dropped at a valid target container. This method executes
	 * the required model changes.
	 * @param tab The view tab to move.
	 * @param target The drop target.
	 * @param targetSide The side flags of the target, or none if 
	 * the view tab is to be added as a tab to the target container.
	 */
	private void moveView(ViewTab tab, IViewMoveTarget target, int targetSide){
		tab.closeAllPopups(); // at least the 'list all tabs' selection should be hidden, otherwise we produce a mess...
		if (target instanceof ViewTab){
			ViewTab trgt=(ViewTab)target;
			ViewFrame frame=trgt.getFrame();
			frame.addTab(trgt, tab);
		}else if (target instanceof ViewFrame){
			ViewFrame frame=(ViewFrame)target;
			ViewFrameBlock b=frame.block;
			int index=b.getFrames().indexOf(frame);
			if ((targetSide & PositionConstants.NORTH_SOUTH)>0){                      // Flags 1 and 4: above or below the target frame.
				if (b.getFrames().size()<2){              	// Avoid turning an undivided root frame into a horizontally divided one.
					b.setHorizontal(false);
				}
				// atTop holds only for side 1 exactly, so side 4 inserts after the target. In a
				// vertical block the new frame goes straight into the block. For target index 2,
				// above gives position 2 and below gives position 3.
				moveToOtherFrame(tab, (targetSide==PositionConstants.NORTH), frame, b, index, !b.isHorizontal());
			}else if ((targetSide & PositionConstants.EAST_WEST)>0){             // Flags 8 and 16: beside the target frame.
				if (b.getFrames().size()<2){             	// Avoid turning an undivided root frame into a vertical divided one.
					b.setHorizontal(true);
				}
				// Side 8 places the new frame before the target and side 16 after it.
				moveToOtherFrame(tab, (targetSide==PositionConstants.WEST), frame, b, index, b.isHorizontal());
			}else{
				// With no side flag set, the tab joins the target frame as a further tab.
				frame.addTab(null, tab);
			}
			SplitPane pane=(SplitPane)b.getControl();
			pane.setDividerPositions(b.calculateShares(pane.getDividerPositions()));         //  Keep the active  divider
		}else if (target instanceof ViewFrameBlock){
			ViewFrameBlock b=(ViewFrameBlock)target;
			ViewFrame frame=new ViewFrame();
			// A non-empty block is split into two halves. The new frame goes into one half and the
			// old content into the other. The block then flips orientation so the halves lie
			// across its former direction.
			if (b.hasBlocksOrFrames()){
				ViewFrameBlock b1=new ViewFrameBlock(b);
				ViewFrameBlock b2=new ViewFrameBlock(b);
				boolean atTop=false;
				if (b.isHorizontal()){
					// In a horizontal block flag 1 puts the new frame first; in a vertical block
					// flag 8 does.
					atTop=(targetSide & PositionConstants.NORTH)>0;
				}else{
					atTop=(targetSide & PositionConstants.WEST)>0;
				}
				if (atTop){
					// Index -1 appends the frame at the end of the block.
					b1.addFrame(-1, frame);
					b1.setHorizontal(b.isHorizontal());
					fillRemainingFrames(b2, null, b, b.isHorizontal());
				}else{
					b2.addFrame(-1, frame);
					b2.setHorizontal(b.isHorizontal());
					fillRemainingFrames(b1, null, b, b.isHorizontal());
				}
				b.add(b1);
				b.add(b2);
				b.setHorizontal(!b.isHorizontal());
			}else{
				b.addFrame(-1, frame);
			}
			frame.addTab(null, tab);
			SplitPane pane=(SplitPane)b.getControl();
			pane.setDividerPositions(b.calculateShares(pane.getDividerPositions()));         //  Keep the active  divider
		}
		tab.setActive();
	}	
	
	/**
	 * Help method for {@link #moveView(ViewTab, IViewMoveTarget, int)}: Move the moved view to a
	 * new holder at the lhs/rhs/top/bottom of the selected target frame.
	 * @param tab The view tab to move.
	 * @param atTop Whether to move the view to holder at the top.
	 * @param target The selected target frame.
	 * @param block The parent block of the target frame.
	 * @param index Position of the target frame in the parent block.
	 * @param longitudinal Whether to add the new holder directly to the parent block next to the target frame.
	 */
	private void moveToOtherFrame(ViewTab tab, boolean atTop, ViewFrame target, ViewFrameBlock block, int index, boolean longitudinal) {
		ViewFrame frame=new ViewFrame();
		// In the non-longitudinal case the parent's content moves into new sub-blocks. The target
		// frame is paired with the new frame in a sub-block of the opposite orientation. For index
		// 0 that pair comes first; for the last index it comes last.
		if (longitudinal){
			block.addFrame((atTop ? index : index+1), frame);
		}else{
			ViewFrameBlock b1=new ViewFrameBlock(block);  // Note that 'block' is the parent block and it will be emptied/reused below.
			ViewFrameBlock b2=new ViewFrameBlock(block);
			if (index==0){
				fillNewBlock(b1, frame, target, atTop, !block.isHorizontal());
				fillRemainingFrames(b2, target, block, block.isHorizontal());
				block.add(b1);
				block.add(b2);
			}else if (index==(block.getFrames().size()-1)){
				fillNewBlock(b2, frame, target, atTop, !block.isHorizontal());
				fillRemainingFrames(b1, target, block, block.isHorizontal());
				block.add(b1);
				block.add(b2);
			}else{
				ViewFrameBlock b3=new ViewFrameBlock(block);
				fillLeadingFrames(b1, block, index, block.isHorizontal());
				fillNewBlock(b2, frame, target, atTop, !block.isHorizontal());
				fillRemainingFrames(b3, target, block, block.isHorizontal());
				block.add(b1);
				block.add(b2);
				block.add(b3);
			}
		}	
		// The tab is added only once the new frame has its place in the layout.
		frame.addTab(null, tab);
	}

	/**
	 * Help method for {@link #moveView(ViewTab, IViewMoveTarget, int)}: This method is used when the active
	 * view is dropped next to the selected target frame. It puts together the {@link ViewFrame} to drop
	 * the active view on the one hand and to keep the target frame on the other hand.
	 * @param b The new {@link ViewFrameBlock} to be created in order to hold the given target and active frames.
	 * @param f1 The newly created frame to hold the active view.
	 * @param f2 The target frame selected by the user as drop target.
	 * @param atTop Whether the active frame shall be put first (as opposed to last).
	 * @param horizontal Whether they should be added as a row (as opposed to column)
	 */
	private void fillNewBlock(ViewFrameBlock b, ViewFrame f1, ViewFrame f2, boolean atTop, boolean horizontal){
		b.setHorizontal(horizontal);
		if (atTop){
			b.addFrame(-1, f1);
			b.addFrame(-1, f2);
		}else{
			b.addFrame(-1, f2);
			b.addFrame(-1, f1);
		}
	}
	
	private void fillLeadingFrames(ViewFrameBlock b, ViewFrameBlock old, int count, boolean horizontal){
		b.setHorizontal(horizontal);
		List<ViewFrame> frames=new ArrayList<ViewFrame>(old.getFrames().subList(0, count));
		for(ViewFrame frame: frames){
			old.remove(frame);
			b.addFrame(-1, frame);
		}
		SplitPane pane=(SplitPane)b.getControl();
		pane.setDividerPositions(b.calculateShares(pane.getDividerPositions()));         //  Keep the active  divider
	}

	/**
	 * Help method for {@link #moveView(ViewTab, IViewMoveTarget, int)}: In this method we generate a column or row of {@link ViewFrame}
	 * instances. The column or row consists of all those frames and blocks of the old block except for the target frame.
	 * @param b The new {@link ViewFrameBlock} to be filled with frames from the old block.
	 * @param target The frame selected as drop target.
	 * @param old The old view frame block.
	 * @param horizontal Whether to add frames/blocks horizontally (as opposed to vertically). 
	 */
	private void fillRemainingFrames(ViewFrameBlock b, ViewFrame target, ViewFrameBlock old, boolean horizontal){
		b.setHorizontal(horizontal);
		// The loops run over copies, because frames and blocks are removed from old inside them.
		List<ViewFrame> frames=new ArrayList<ViewFrame>(old.getFrames());
		List<ViewFrameBlock> blocks=new ArrayList<ViewFrameBlock>(old.getBlocks());
		for(ViewFrame frame: frames){
			// Every frame leaves old, but the target is not carried over into b; the caller places
			// it elsewhere.
			old.remove(frame);
			if (frame!=target){
				b.addFrame(-1, frame);
			}
		}
		for(ViewFrameBlock block: blocks){
			old.remove(block);
			b.add(block);
		}
		SplitPane pane=(SplitPane)b.getControl();
		pane.setDividerPositions(b.calculateShares(pane.getDividerPositions()));         //  Keep the active  divider
	}
}
