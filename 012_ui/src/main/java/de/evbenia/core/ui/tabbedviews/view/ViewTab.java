/*
 * Presents one view area as a JavaFX Tab: the title is bound to the view's title, the content is
 * the view's node and the id joins the view type with the hash code. Selection changes publish the
 * tab as the active tab; a close request checks the view on a worker thread and, if allowed, fires
 * the closed event on the FX thread, whose handler closes the view and removes the tab from its
 * frame. synchronizeNode attaches drag handlers to the header node that route moves through
 * ViewMoveHandler, and as a drop target the tab accepts only tabs of the same view type.
 */
package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.IImageNames;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.tabbedviews.process.ViewMoveHandler;
import de.evbenia.core.ui.workbench.view.RootPane;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.skin.TabPaneSkin;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class ViewTab extends AbstractPresenter implements IViewMoveTarget, IImageNames {

    /**
     * Supplies the style classes of every new tab; it must be set before the first constructor
     * call, which reads it.
     */
    static Tab exampleTab;
    private ViewFrame frame;
    public final IViewArea view;
    public Node tabNode;
    private final String viewTabType;

    public ViewTab(IViewArea view) {
        super(new Tab());
        ((Tab) root).getStyleClass().setAll(exampleTab.getStyleClass());
        this.view = view;

        this.viewTabType = view.getType();
        view.setTab(this);

        ((Tab) root).textProperty().bind(new FxWrapper(view.getTitleProperty()));
        ((Tab) root).setContent(view.getNode());
        ((Tab) root).setId(getId());

        hookListeners();
    }

    String getId() {
        return getViewTabType() + "[" + hashCode() + "]";
    }

    public final String getViewTabType() {
        return viewTabType;
    }

    public ViewFrame getFrame() {
        return frame;
    }

    public void setFrame(ViewFrame frame) {
        this.frame = frame;
        // Being placed in a frame makes this the active tab.
        registerActiveTab(true);
    }

    public ViewFrameBlock getRootBlock() {
        // Returns null when the tab has no frame or the frame no block, by catching the resulting
        // NullPointerException.
        try {
            return getFrame().block.getRootBlock();
        } catch (NullPointerException e) {
        }
        return null;
    }

    public IViewTabWindow getWindow() {
        return frame.block.getWindow();
    }

    public String getText() {
        return ((Tab) root).getText();
    }

    public boolean acceptsHandler(ViewMoveHandler handler) {
        return true;
    }

    /**
     * false clears the shared active tab even if another tab holds it; only true sends
     * ACTIVE_TAB_CHANGED.
     */
    public void registerActiveTab(boolean active) {
        GeneralUIObservables.activeTab.set(active ? this : null);
        if (active)
            Notifier.notify(ViewFrame.ACTIVE_TAB_CHANGED, this);
    }

    /**
     * @return true if this is the selected tab of its frame
     */
    public boolean isActiveWindowTab() {
        return ((Tab) root).isSelected();
    }

    /**
     * Takes over the title of a view that names itself by a message.
     */
    public void titleChanged() {
        // The title is read on the calling thread; only the property write goes through FXRunner.
        if (view instanceof IConfigurableViewArea) {
            String title = ((IConfigurableViewArea) view).getTitle().getText();
            FXRunner.runUIorLater(() -> view.getTitleProperty().set(title));
        }
    }

    /**
     * @return the pane showing the view's figures, or null if the view shows none
     */
    public RootPane getRootPane() {
        return view.getNode() instanceof RootPane ? (RootPane) view.getNode() : null;
    }

    public void synchronizeNode(Node node) {
        // Handlers are removed from the previous header node so only the current one starts or
        // receives drags; passing the same node again changes nothing.
        if (tabNode != node) {

            if (tabNode != null) {
                tabNode.setOnDragDetected(null);
                tabNode.setOnDragOver(null);
                tabNode.setOnDragDropped(null);
                tabNode.setOnDragDone(null);
            }

            tabNode = node;
            if (tabNode != null) {
                tabNode.setOnDragDetected((event) -> {
                    ViewMoveHandler.getDefault().begin(this, event);
                });
                tabNode.setOnDragOver((event) -> {
                    ViewMoveHandler.getDefault().setDropTarget(ViewTab.this, event, null);
                });
                tabNode.setOnDragDropped((event) -> {
                    ViewMoveHandler.getDefault().commit(event);
                });
                tabNode.setOnDragDone((event) -> {
                    ViewMoveHandler.getDefault().end(event);
                });
            }
        }
    }

    private void hookListeners() {

        ((Tab) root).setOnCloseRequest((event) -> {
            // canClose runs off the FX thread; if it allows, the tab is closed only while it still
            // sits in a TabPane, by firing CLOSED_EVENT, which reaches the onClosed handler set
            // below.
            ExecutionEngine.runInNewThread(() -> {
                if (view.canClose()) {
                    FXRunner.runLater(() -> {
                        TabPane pane = ((Tab) root).getTabPane();
                        int index = pane == null ? -1 : pane.getTabs().indexOf(root);
                        if (index != -1) {
                            if (((Tab) root).getOnClosed() != null) {
                                Event.fireEvent((Tab) root, new Event(Tab.CLOSED_EVENT));
                            }
                        }
                    });
                }
            });

            // Consumed in every case, so the TabPane never closes the tab by itself.
            event.consume();
        });

        ((Tab) root).setOnClosed((event) -> {
            close();
        });

        ((Tab) root).selectedProperty().addListener((ChangeListener<Boolean>) (observable, was, isSelected) -> {
            registerActiveTab(isSelected);
        });
    }

    @Override
    public boolean acceptDragSource(ViewTab tab) {
        return tab.getViewTabType().equals(getViewTabType());
    }

    @Override
    public int showDragTargetIndicator(Node targetIndicator, Point pt) {
        // Starts from the header's bounds and adds the left padding of each Region up to and
        // including the enclosing TabPane; the header must be a StackPane inside a TabPane.
        Rectangle tBnds = new Rectangle(tabNode.getBoundsInParent());
        Node pane = (StackPane) tabNode;
        do {
            pane = pane.getParent();
            if (pane instanceof Region) {
                tBnds.x += ((Region) pane).getPadding().getLeft();
            }
        } while (!(pane instanceof TabPane));
        targetIndicator.resizeRelocate(tBnds.x, tBnds.y, tBnds.width, tBnds.height);
        ObservableList<Node> children = ((TabPaneSkin) getFrame().getControl().getSkin()).getChildren();
        if (!children.contains(targetIndicator)) {
            children.add(targetIndicator);
        }

        // Always 0, whereas a block returns the side that was hit.
        return 0;
    }

    public void close() {
        closeAllPopups();

        view.closed();

        try {
            // A tab without a frame is closed but not removed anywhere.
            getFrame().removeTab(this);
        } catch (NullPointerException ignored) {
        }
    }

    public void setActive() {
        // Deferred to the FX thread; the frame is read when it runs, so a tab that lost its frame
        // meanwhile is skipped.
        FXRunner.runLater(() -> {
            ViewFrame pane = getFrame();
            if (pane != null) {
                pane.setActiveTab(this, true);
            }
        });
    }

    public void registerOpenPopups() {
    }

    public void reactivateOpenPopups() {
    }

    public void closeAllPopups() {
    }

    @Override
    public String toString() {
        return "Tab:" + getText();
    }
}
