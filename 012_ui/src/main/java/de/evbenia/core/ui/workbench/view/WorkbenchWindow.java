/*
 * Presents a window backed by either a JavaFX Stage or a Popup, and exposes whichever one exists
 * through a lazily recomputed window binding. open and openAsPopup read the window's contribution
 * entry (style, modality, resize, position, mover) and create the stage or popup. They call
 * createContent to install the root, stylesheet and contributions, show the window, and call
 * opened on a later FX pulse to fit it into the screen and attach resize and move helpers.
 * targetBounds holds the last known location and size and is reused on reopening. When a stage or
 * popup stops showing, its field is cleared and the binding invalidated, so getWindow and
 * isDisposed follow.
 */
package de.evbenia.core.ui.workbench.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.WindowContribution;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.ClippedContainer;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.utils.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class WorkbenchWindow extends AbstractPresenter {

	/**
	 * Cached URL string of the main theme stylesheet, filled by the first getMainCss call and
	 * shared by every window.
	 */
	private static String mainCss = null;
	/**
	 * Read once at class load from the os.name system property.
	 */
	protected static boolean isMac = System.getProperty("os.name").startsWith("Mac");
	/**
	 * Shared across all subclasses and incremented once per created key, giving each key a
	 * distinct numeric suffix.
	 */
	private static int keyCounter = 0;

	private WindowKey key;
	private WorkbenchWindow owner;
	/**
	 * Remembered location and size that resize() applies when the window is opened again; a stored
	 * size is used only when not empty, and a location only when not at the origin.
	 */
	public final Rectangle targetBounds = new Rectangle();
	protected int shellStyle;
	private II18nMsg title;

	@FXML
	protected Label titleLabel;

	protected Stage stage;
	private Popup popup;
	private StageStyle type;
	protected boolean resize;
	/**
	 * Attached in opened() for undecorated stages and popups; the null check there ensures only
	 * one is ever attached.
	 */
	protected ResizeHelper.Resizer resizer = null;

	/**
	 * Set from the contribution (for example "atAnchor") in open, or to "atClick" by openAsPopup.
	 */
	private String position;
	/**
	 * Id of the drag handle node looked up in opened(); moverNode caches the node once found.
	 */
	private String moverId;
	private Node moverNode = null;

	/**
	 * Copies the window's screen x and y into targetBounds, passing the update to
	 * ExecutionEngine.runCollectively with a 1000 ms argument instead of writing it directly on
	 * each move event.
	 */
	public InvalidationListener locationTracker = new InvalidationListener() {
		@Override
		public void invalidated(Observable observable) {
			ExecutionEngine.runCollectively(1000L, () -> {
				Window window = getWindow();
				if (window != null) {
					targetBounds.x = (int) window.getX();
					targetBounds.y = (int) window.getY();
				}
			});
		}
	};

	/**
	 * Mouse filter on a popup's owner node, present only while an auto-hiding popup is open;
	 * cleared by its remove method.
	 */
	AutoHideListener autoHideListener;

	boolean firstTimeOpening = true;

	/**
	 * Yields the stage if set, otherwise the popup, otherwise null. Recomputing also wires close
	 * and showing listeners onto a newly seen window, so every assignment to stage or popup must
	 * be followed by invalidate for the listeners to follow.
	 */
	private ObjectBinding<Window> window = new ObjectBinding<Window>() {
		@Override
		protected Window computeValue() {
			Window window = stage != null ? stage : popup != null ? popup : null;
			if (window != null) {
				reconnectCloseListeners(window);
			}
			return window;
		}
	};
	/**
	 * Last window wired by reconnectCloseListeners, so the same window is not wired twice.
	 */
	private Window oldWindow;
	/**
	 * Created once by getOnCloseRequestHandler and reused for every window this presenter gets.
	 */
	private EventHandler<WindowEvent> onCloseRequestHandler = null;

	/**
	 * Kept here so caller listeners can be attached again whenever the stage or popup object
	 * changes.
	 */
	private Set<ChangeListener<Boolean>> showingListeners = new HashSet<>();
	public Set<IActivatable> activeAreas = new HashSet<>();
	private IActivatable area;
	/**
	 * True while a schedule run is pending, so several schedule calls in one pulse result in a
	 * single open or close.
	 */
	private boolean scheduled;
	/**
	 * One-shot callback; notifyOpened calls it once and then clears it.
	 */
	private Consumer<WorkbenchWindow> openedListener;

	public WorkbenchWindow() {
		super(null);
	}

	public WorkbenchWindow(WorkbenchWindow parent) {
		this();
		this.owner = parent;
	}

	public WorkbenchWindow(Node root) {
		super(root);
	}

	/**
	 * Unique key of this window, created lazily.
	 *
	 * @return key
	 */
	public WindowKey getKey() {
		// The name combines the class simple name and the shared counter, e.g. "SettingsWindow_3"
		// when three keys were created before this one.
		if (key == null)
			key = new WindowKey(getClass().getSimpleName() + "_" + keyCounter++);
		return key;
	}

	public WorkbenchWindow getParentWindow() {
		return owner;
	}

	/**
	 * A visible stage cannot take a new owner, so it is closed and dropped, and the next open
	 * builds a fresh stage that gets initOwner with the new owner. A stage not yet showing is
	 * given the owner's stage directly.
	 */
	public void setParentWindow(WorkbenchWindow owner) {
		this.owner = owner;
		Stage currentStage = stage;
		if (currentStage != null && owner != null) {
			try {
				Stage ownerStage = owner.stage;
				if (ownerStage != null) {
					if (currentStage.isShowing()) {
						// The close is handed to FXRunner while the field is cleared at once, so
						// getWindow reports no window from here on.
						FXRunner.run(() -> currentStage.close());
						stage = null;
						window.invalidate();
					} else {
						currentStage.initOwner(ownerStage);
					}
				}
			} catch (IllegalStateException e) {
				// Only the "already visible" failure is tolerated, by dropping the stage; any
				// other IllegalStateException is rethrown.
				if (!"Cannot set owner once stage has been set visible".equals(e.getMessage())) {
					throw e;
				} else {
					stage = null;
					this.window.invalidate();
				}
			}
		}
	}

	public void setParentWindow(Window window) {
		// The owner is read from the scene root property that createContent stores under the
		// WorkbenchWindow class key; a null window clears the owner.
		owner = window != null ? (WorkbenchWindow) window.getScene().getRoot().getProperties().get(WorkbenchWindow.class) : null;
		Stage currentStage = stage;
		if (currentStage != null && window != null) {
			try {
				currentStage.initOwner(window);
			} catch (IllegalStateException e) {
				if (!"Cannot set owner once stage has been set visible".equals(e.getMessage())) {
					throw e;
				} else {
					// Unlike the other overload, the stage is closed directly rather than through
					// FXRunner.
					currentStage.close();
					stage = null;
					this.window.invalidate();
				}
			}
		}
	}

	public void setTitle(II18nMsg msg) {
		// Identity comparison, so passing the same message object again does nothing.
		if (this.title != msg) {
			this.title = msg;
			// The binding runs later on the FX thread and reads the title field at that time, so
			// after rapid calls the latest title is the one bound.
			FXRunner.runLater(() -> {
				Stage currentStage = stage;
				if (currentStage != null && title != null)
					currentStage.titleProperty().bind(title.text());
				if (titleLabel != null)
					if (title != null)
						titleLabel.textProperty().bind(title.text());
			});
		}
	}

	public Scene getScene() {
		final Window window = getWindow();
		return window != null ? window.getScene() : null;
	}

	public String getPosition() {
		return position;
	}

	protected void createContent() {
		// Does nothing until open or openAsPopup has assigned a stage or popup.
		Window window = getWindow();
		if (window != null) {
			// Contributions are adapted each time the window is shown.
			window.setOnShown(event -> getContributionAdapter().adaptContributions());
			// Attaches the location tracker to each new window's x and y; once a change arrives
			// that has a previous window, the listener unregisters itself from the binding after
			// handling it.
			BindUtils.addAndRunListener(this.window, new ChangeListener<Window>() {
				@Override
				public void changed(ObservableValue<? extends Window> observable, Window previous, Window newWindow) {
					if (previous != null) {
						observable.removeListener(this);
					}
					if (newWindow != null) {
						newWindow.xProperty().addListener(locationTracker);
						newWindow.yProperty().addListener(locationTracker);
					}
				}
			});
			refresh();
			// A popup uses its own scene root; a stage uses the presenter's region.
			Region root = popup != null ? (Region) popup.getScene().getRoot() : getRegion();
			// Marks the root so anchors and owner lookups can find this presenter from any node in
			// the scene.
			root.getProperties().put(WorkbenchWindow.class, this);
			ObservableList<String> stylesheets = root.getStylesheets();
			// getMainCss is called in this check, so mainCss is filled before the add on the next
			// line puts it first.
			if (!stylesheets.contains(getMainCss())) {
				stylesheets.add(0, mainCss);
			}
			Stage currentStage = this.stage;
			if (currentStage != null) {
				Scene scene = root.getScene();
				// A root that already belongs to a scene keeps it; otherwise a new scene is
				// created around it.
				if (scene == null)
					scene = new Scene(root);
				currentStage.setScene(scene);
			} else if (popup != null) {
				((Pane) (Object) root).getChildren().setAll(new ClippedContainer(getNode()));
			}
			getContributionAdapter().addRootContributions();
		}
	}

	public static String getMainCss() {
		if (mainCss == null) {
			// Resolved through the class loader from fxml/maintheme.css and cached in the static
			// field.
			mainCss = WorkbenchWindow.class.getClassLoader().getResource("fxml/maintheme.css").toString();
		}
		return mainCss;
	}

	public void refresh() {
		// getNode is called for its side effect of providing the node; the size in targetBounds is
		// reset to 0 by 0 so resize() stops applying a stored size.
		getNode();
		targetBounds.setSize(0, 0);
	}

	/**
	 * Query open state
	 *
	 * @return whether the window is showing
	 */
	public boolean isVisible() {
		Window window = getWindow();
		if (window != null) {
			if (window.isShowing()) {
				return true;
			}
		}
		return false;
	}

	public void open(Stage existingStage, Node anchor) {
		// A stage already showing is only refreshed and brought to the front; the contribution is
		// not read again.
		FXRunner.run(() -> {
			if (stage != null && stage.isShowing()) {
				refresh();
				//Re-open
				stage.toFront();
				return;
			}
			// The id is the file name of fxmlURL when set, otherwise the id registered for this
			// class, and selects the contribution entry.
			String windowId = fxmlURL != null ?
					FileUtil.getFileName(fxmlURL) :
						ContributionManager.getDefault().getWindowId(getClass());
			WindowContribution contrib = ContributionManager.getDefault().windows.get(windowId);
			// Starts as DECORATED; contribution types "utility", "undecorated" and "transparent"
			// select the other styles, and any other value keeps DECORATED.
			type = StageStyle.DECORATED;
			if (contrib != null) {
				if ("utility".equals(contrib.type)) {
					type = StageStyle.UTILITY;
				}
				if ("undecorated".equals(contrib.type)) {
					type = StageStyle.UNDECORATED;
				}
				if ("transparent".equals(contrib.type)) {
					type = StageStyle.TRANSPARENT;
				}
				if (contrib.titleKey != null) {
					setTitle(new I18NContributedKey(contrib.titleKey));
				}
			}
			final boolean modal = contrib != null ? contrib.modal : false;
			// OR-ed, so once resize is true it stays true across later opens.
			resize |= contrib != null ? contrib.resize : false;
			position = contrib != null ? contrib.position : null;
			moverId = contrib != null ? contrib.mover : null;
			// The owner is the workbench window marked on the anchor's scene root; a
			// NullPointerException, e.g. when the anchor has no scene, falls back to the main
			// window.
			if (anchor != null) {
				try {
					owner = (WorkbenchWindow) anchor.getScene().getRoot().getProperties().get(WorkbenchWindow.class);
				} catch(NullPointerException e) {
					//Use main window if no window is found
					owner = WindowsManager.getDefault().mainWindow;
				}
				if ("atAnchor".equals(position)) {
					// Only used when no location is remembered, so a window the user moved keeps
					// its place when reopened.
					if (targetBounds.isAtOrigin()) {
						Bounds p = anchor.localToScreen(anchor.getBoundsInLocal());
						if (p != null) {
							int x = (int) p.getMinX();
							int y = (int) p.getMinY();
							targetBounds.setLocation(x, y);
						}
					}
				}
			}

			// A passed stage is used as is; a new stage gets a listener that drops it once hidden,
			// so the next open builds another.
			if (existingStage != null)
				stage = existingStage;
			else {
				stage = new Stage();
				stage.showingProperty().addListener((ChangeListener) (observable, wasShowing, showing) -> {
					if (!(Boolean) showing) {
						stage = null;
						window.invalidate();
					}
				});
			}
			// Must come before initOwner and createContent, which both go through getWindow.
			window.invalidate();
			if (owner != null) {
				assert owner.getWindow() != null : "should have an owner stage or popup";
				stage.initOwner(owner.getWindow());
			}
			if (title != null)
				stage.titleProperty().bind(title.text());
			if (type == StageStyle.UTILITY) {
				stage.initStyle(StageStyle.UTILITY);
				if (!resize) {
					stage.setResizable(false);
				}
			}
			else if (type == StageStyle.UNDECORATED) {
				stage.initStyle(StageStyle.UNDECORATED);
				if (titleLabel != null)
					if (title != null)
						titleLabel.textProperty().bind(title.text());
			}
			else if (type == StageStyle.TRANSPARENT) {
				stage.initStyle(StageStyle.TRANSPARENT);
			} else {
				// Decorated stages get five icon sizes; a missing resource makes loadImage throw a
				// NullPointerException, which is caught and printed, and then no icons are set.
				List<Image> icons = new LinkedList<>();
				try {
					icons.add(loadImage("icons/evbenia_16.gif"));
					icons.add(loadImage("icons/evbenia_32.gif"));
					icons.add(loadImage("icons/evbenia_48.gif"));
					icons.add(loadImage("icons/evbenia_64.gif"));
					icons.add(loadImage("icons/evbenia_128.gif"));
					stage.getIcons().setAll(icons);
				} catch (IOException|NullPointerException ex) {
					ex.printStackTrace();
				}
			}

			// Runs after owner and style are set and before modality and show.
			createContent();
			// Modality cannot change once a stage has been shown, so a reused stage raises that
			// specific exception, which is ignored so the window still opens.
			if (modal) {
				try {
					stage.initModality(Modality.APPLICATION_MODAL);
				} catch (IllegalStateException e) {
					if ("Cannot set modality once stage has been set visible".equals(e.getMessage())) {
						//ignore
					} else {
						throw e;
					}
				}
			}

			try {
				// The anchor, possibly null, is stored on the scene root under "anchorNode".
				stage.getScene().getRoot().getProperties().put("anchorNode", anchor);
				stage.show();
				stage.toFront();

				// opened() is deferred past show and skipped if the window was already hidden
				// again.
				FXRunner.runLater(() -> {
					Window currentWindow = getWindow();
					if (currentWindow != null && currentWindow.isShowing()) {
						opened();
					}
				});
			} catch(Exception e) {
				e.printStackTrace();
			}
		}, true, existingStage != null);
	}

	/**
	 * Opens the resource from the class loader, builds the Image and closes the stream in finally,
	 * ignoring errors from closing.
	 */
	private Image loadImage(String url) throws IOException {
		InputStream stream = null;
		try {
			stream = getClass().getClassLoader().getResource(url).openStream();
			return new Image(stream);
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				//ignore
			}
		}
	}

	public void openAsPopup(Node ownerNode, boolean autoHide) {
		// Places the popup at the owner node's top-left corner in screen coordinates.
		Bounds p = ownerNode.localToScreen(ownerNode.getBoundsInLocal());
		openAsPopup(ownerNode, autoHide, p.getMinX(), p.getMinY());
	}

	public void openAsPopup(Node ownerNode, boolean autoHide, double anchorX, double anchorY) {
		Window currentWindow = getWindow();
		// An already showing popup or stage is only moved to the new anchor point, keeping its
		// size.
		if (currentWindow != null && currentWindow.isShowing()) {
			Rectangle bnds = getWindowBounds();
			bnds.setLocation((int) anchorX, (int) anchorY);
			setWindowBounds(bnds);
			return;
		}
		String windowId = fxmlURL != null ?
				FileUtil.getFileName(fxmlURL) :
					ContributionManager.getDefault().getWindowId(getClass());
		WindowContribution contrib = ContributionManager.getDefault().windows.get(windowId);
		resize |= contrib != null ? contrib.resize : false;

		popup = new Popup();
		// On hiding, close runs only while popup is still set, and then the popup is dropped so
		// the next call builds a new one.
		popup.showingProperty().addListener((ChangeListener) (observable, wasShowing, showing) -> {
			if (!(Boolean) showing) {
				if (popup != null)
					close();
				popup = null;
				window.invalidate();
			}
		});
		this.position = "atClick";
		window.invalidate();
		// Auto-hide lets the popup hide on outside clicks without consuming them, and adds a
		// filter on the owner node that closes this window on a press.
		if (autoHide) {
			popup.setAutoHide(true);
			popup.setConsumeAutoHidingEvents(false);
			addAutoHideListener(ownerNode);
		}
		// Content is built first, while showing is deferred; the popup is read again because it
		// may have been cleared in between.
		FXRunner.run(() -> createContent());
		FXRunner.runLater(() -> {
			Popup currentPopup = this.popup;
			if (currentPopup != null) {
				if (autoHide) {
					// An auto-hiding popup is shown relative to the owner node, otherwise relative
					// to the owner node's window.
					currentPopup.show(ownerNode, anchorX, anchorY);
				} else {
					currentPopup.show(ownerNode.getScene().getWindow(), anchorX, anchorY);
				}
				currentPopup.getScene().getRoot().getProperties().put(WorkbenchWindow.class, this);
				FXRunner.runLater(() -> {
					Window currentWindow2 = getWindow();
					if (currentWindow2 != null && currentWindow2.isShowing()) {
						opened();
					}
				});
			}
		});
	}


	private void addAutoHideListener(Node ownerNode) {
		ownerNode.addEventFilter(MouseEvent.MOUSE_PRESSED,
				autoHideListener = new AutoHideListener(ownerNode));
	}

	protected void opened() {
		// The bounds are fitted into the screen before any helper is added.
		positionIntoMonitor();

		firstTimeOpening = false;
		// Reads as (undecorated stage) or (any popup); decorated, utility and transparent stages
		// get no resize or move helpers.
		if (stage != null && type == StageStyle.UNDECORATED ||
				popup != null) {
			final Parent sceneRoot = getScene().getRoot();
			if (resize && sceneRoot instanceof Region && resizer == null) {
				// The root's computed minimum width and height, queried with -1, are passed as
				// lower limits.
				resizer = ResizeHelper.addResizeListener((Region) sceneRoot, sceneRoot.minWidth(-1), sceneRoot.minHeight(-1));
			}
			// The mover is looked up once: first by "#" plus moverId, else the first node with
			// style class "window-mover". If the mover is the root itself and a resizer exists,
			// moving is enabled on the resizer instead of adding a move listener.
			if (moverNode == null) {
				if (moverId != null) {
					moverNode = getScene().getRoot().lookup("#" + moverId);
				}
				if (moverNode == null)
					moverNode = getScene().getRoot().lookup(".window-mover");
				if (moverNode != null) {
					if (moverNode == sceneRoot && resizer != null)
						resizer.moveAllowed = true;
					else
						MoveHelper.addMoveListener(moverNode);
				}
			}
		}
		notifyOpened();
	}

	public void positionIntoMonitor() {
		Rectangle bnds = resize();
		setWindowBounds(bnds);
	}

	public void close() {
		// Nothing happens when there is no window or canClose vetoes; otherwise the auto-hide
		// filter is removed and the window is handed to WindowsManager.doCloseWindow.
		if (!isDisposed() && canClose()) {
			aboutToClose();
			if (autoHideListener != null) {
				autoHideListener.remove();
			}
			WindowsManager.getDefault().doCloseWindow(this);
		}
	}

	protected boolean canClose() {
		return true;
	}

	protected void aboutToClose() {
	}

	/**
	 * Hides the window; called by WindowsManager when closing.
	 */
	public void doClose() {
		if (!isDisposed()) {
			// Hides later on the FX thread through the node's scene window; errors, e.g. a node
			// without a scene, are ignored. Hiding fires the showing listeners that clear stage or
			// popup.
			FXRunner.runLater(() -> {
				try {
					if (root != null) {
						Window window = getNode().getScene().getWindow();
						window.hide();
					}
				} catch(Exception e) {
					//ignore
				}
			});
		}
	}

	public boolean isDisposed() {
		// True both before the first open and after hiding, since the showing listeners clear
		// stage and popup.
		if (getWindow() == null) {
			return true;
		}
		return false;
	}

	public Window getWindow() {
		return window.get();
	}

	private void reconnectCloseListeners(Window newWindow) {
		// Stored showing listeners are added, the shared close handler is set, and on hiding the
		// current bounds are saved into targetBounds so a reopen returns to the same place.
		if (newWindow != this.oldWindow) {
			for (ChangeListener<Boolean> listener : showingListeners) {
				newWindow.showingProperty().addListener(listener);
			}
			if (onCloseRequestHandler == null) {
				onCloseRequestHandler = getOnCloseRequestHandler();
			}
			newWindow.setOnCloseRequest(onCloseRequestHandler);
			newWindow.setOnHiding(event -> targetBounds.setBounds(getWindowBounds()));
			this.oldWindow = newWindow;
		}
	}

	protected EventHandler<WindowEvent> getOnCloseRequestHandler() {
		// The close request is consumed so the platform does not hide the window itself; close
		// runs on a new thread and goes through canClose and WindowsManager.
		return event -> {
			ExecutionEngine.runInNewThread(() -> {
				close();
			});
			event.consume();
		};
	}

	public void addShowingListener(ChangeListener<Boolean> listener) {
		// A duplicate is not attached twice; with no window yet, reconnectCloseListeners attaches
		// it later.
		if (showingListeners.add(listener)) {
			Window currentWindow = getWindow();
			if (currentWindow != null)
				currentWindow.showingProperty().addListener(listener);
		}
	}

	public void removeShowingListener(ChangeListener<Boolean> listener) {
		showingListeners.remove(listener);
		Window currentWindow = getWindow();
		if (currentWindow != null)
			currentWindow.showingProperty().removeListener(listener);
	}

	public void schedule(IActivatable area, boolean opening) {
		// Opening records the area; closing clears it only if it is the recorded one. The deferred
		// run opens if an area remains, else closes; e.g. closing A then opening B in one pulse
		// ends in open with B.
		if (opening) {
			this.area = area;
		} else if (this.area == area) {
			this.area = null;
		}
		if (!scheduled) {
			scheduled = true;
			FXRunner.runLater(() -> {
				if (this.area != null) {
					reconnect(this.area);
					open(null, null);
				}
				else {
					close();
				}
				this.area = null;
				scheduled = false;
			});
		}
	}

	public boolean reconnect(JobContext ctx) {
		return true;
	}

	public void reconnect(IActivatable area) {
	}

	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void addOpenedListener(Consumer<WorkbenchWindow> listener) {
		openedListener = listener;
	}

	private void notifyOpened() {
		if (openedListener != null) {
			openedListener.accept(this);
		}
		openedListener = null;
	}

	public Rectangle getWindowBounds() {
		Window window = getWindow();
		// The live window's bounds when present, otherwise a copy of targetBounds so callers
		// cannot change the stored one.
		return window != null ? getBounds(window) :
			(targetBounds != null ? targetBounds.getCopy() : new Rectangle());
	}

	public boolean isEmpty() {
		if (targetBounds != null && targetBounds.isEmpty())
			return true;
		return false;
	}

	public static Rectangle getBounds(Window window) {
		return window != null ? new Rectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight()) : null;
	}

	public void setWindowBounds(Rectangle bnds) {
		// Stored even without a window, so the next open uses them.
		targetBounds.setBounds(bnds);
		Window window = getWindow();
		if (window != null) {
			window.setX(bnds.x);
			window.setY(bnds.y);
			window.setWidth(bnds.width);
			window.setHeight(bnds.height);
		}
	}


	/**
	 * Calculates the window size with the position in mind
	 *
	 * @return bounds fitted into the monitor
	 */
	protected Rectangle resize() {
		// Starts from the current bounds, applies the remembered size if set and the remembered
		// location if not at the origin, then fits the result into the screen.
		Rectangle bnds = getWindowBounds();
		if (!targetBounds.isEmpty())
			bnds.setSize(targetBounds.getSize());
		if (!targetBounds.isAtOrigin()) {
			bnds.setLocation(targetBounds.getLocation());
		}
		fitIntoMonitor(bnds, getWindow());

		return bnds;
	}

	private static Screen getWindowScreen(Window window) {
		// Finds the screen holding a 1 by 1 rectangle at the window's center; with no window a
		// default Point is used, and with no match the screen at 0,0.
		Point center = window != null ? new Rectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight()).getCenter() : new Point();
		ObservableList<Screen> screens = Screen.getScreensForRectangle(
				center.x,
				center.y,
				1D, 1D
				);
		if (screens.isEmpty())
			screens = Screen.getScreensForRectangle(0D, 0D, 1D, 1D);
		return screens.get(0);
	}

	public void fitIntoMonitor(Rectangle bnds) {
		WorkbenchWindow.fitIntoMonitor(bnds, getWindow());
	}

	public static void fitIntoMonitor(Rectangle bnds, Window window) {
		// The bottom 40 pixels are excluded. A window past the right edge is shifted left; e.g.
		// right 2100 against monitor right 1920 shifts by 1920 - 2100 - 10 = -190, leaving the
		// edge 10 pixels inside. If that pushes it past the left edge, x is set 10 pixels inside
		// and the width reduced instead.
		Rectangle monitor = new Rectangle(getWindowScreen(window).getBounds());
		monitor.height -= 40;
		int right;
		int bottom;
		if (bnds.x < monitor.x) {
			bnds.x = monitor.x + 10;
			if (bnds.right() > monitor.right())
				bnds.width -= (bnds.right() - monitor.right()) + 10;
		} else {
			right = bnds.right();
			if (right > monitor.right()) {
				//Shift to left
				bnds.translate(monitor.right() - right - 10, 0);
			}
			if (bnds.x >= monitor.x)
				;
			else {
				//Keep shifted to right, but reduce width
				bnds.width -= (monitor.x - bnds.x) + 10;
				bnds.x = monitor.x + 10;
			}
		}
		// The same rules apply vertically, with a 10 pixel margin against the reduced bottom edge.
		if (bnds.y < monitor.y) {
			bnds.y = monitor.y + 10;
			if (bnds.bottom() > monitor.bottom())
				bnds.height -= (bnds.bottom() - monitor.bottom()) + 10;
		} else {
			bottom = bnds.bottom();
			//Shift up
			if (bottom > monitor.bottom()) {
				bnds.translate(0, monitor.bottom() - bottom - 10);
			}
			if (bnds.y >= monitor.y)
				;
			else {
				//Keep shifted down, but reduce height
				bnds.height -= (monitor.y - bnds.y) + 10;
				bnds.y = monitor.y + 10;
			}
		}
	}


	public void fitOptimalSize() {
		Region rootNode = getRegion();
		Window currentWindow = getWindow();
		if (currentWindow != null) {
			// With a window the stage is sized to its scene; without one the root region is
			// autosized.
			FXRunner.run(() -> currentWindow.sizeToScene());
		} else {
			rootNode.autosize();
		}
		// The stored size is the root's layout offset plus translation plus its layout width and
		// height.
		targetBounds.width = (int) (rootNode.getLayoutX() + rootNode.getTranslateX() + rootNode.getLayoutBounds().getWidth());
		targetBounds.height = (int) (rootNode.getLayoutY() + rootNode.getTranslateY() + rootNode.getLayoutBounds().getHeight());
		positionIntoMonitor();
	}

	/**
	 * One-shot mouse-press filter on the popup's owner node: it removes itself first, then closes
	 * the window unless the secondary button was pressed.
	 */
	private class AutoHideListener implements EventHandler<MouseEvent> {

		Node ownerNode;

		AutoHideListener(Node ownerNode) {
			this.ownerNode = ownerNode;
		}

		@Override
		public void handle(MouseEvent e) {
			remove();
			if (e.getButton() != MouseButton.SECONDARY) {
				WorkbenchWindow.this.close();
			}
		}

		public void remove() {
			ownerNode.removeEventFilter(MouseEvent.MOUSE_PRESSED, this);
			// Also clears the outer field so close does not try to remove the filter again.
			autoHideListener = null;
		}
	}
}
