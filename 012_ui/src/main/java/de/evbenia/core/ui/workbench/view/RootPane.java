package de.evbenia.core.ui.workbench.view;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.activities.MenuElement;
import de.evbenia.core.activities.Separator;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.IEventListener;
import de.evbenia.core.ui.dnd.IDropTarget;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.ui.system.events.KeyEvent;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseWheelEvent;
import de.evbenia.core.ui.system.ui.Graphics;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;
import javafx.scene.robot.Robot;

/**
 * JavaFX node showing a tree of figures. It paints the figures on a canvas, lays them out when
 * they are invalid and hands the JavaFX mouse, key and drop events to them as figure events.
 */
public class RootPane extends Region {

	/** The window showing this pane, taken from the scene's workbench window */
	public Object window;

	/** Lays out the root's children; if null they fill the root */
	public Runnable layouter;

	/** Root of the figure tree, filling the pane */
	public final Figure.RootFigure root = new Figure.RootFigure(this);

	private final Canvas canvas = new Canvas();

	/** Shows the figures' texts in a new language; held here, as the language listeners are held weakly */
	private final IEventListener languageListener = data -> FXRunner.run(root::refreshLabels);

	/** Figure receiving the key events */
	private Figure focus;
	/** Figure receiving the drag and release events of the pressed button */
	private Figure mouseTarget;
	/** Figure the pointer is over */
	private Figure hover;

	private boolean repaintPending;
	private boolean validatePending;

	public RootPane() {
		getChildren().add(canvas);
		setFocusTraversable(true);
		sceneProperty().addListener((observable, oldScene, scene) -> {
			window = scene != null && scene.getRoot() != null ? scene.getRoot().getProperties().get(WorkbenchWindow.class)
					: null;
		});
		hookListeners();
		hookDropListeners();
		I18NMessages.languageListeners.addListener(languageListener);
	}

	/**
	 * Adds a figure to the root that fills the pane.
	 */
	public void add(Figure figure) {
		root.addFilling(figure);
	}

	@Override
	protected void layoutChildren() {
		canvas.setWidth(getWidth());
		canvas.setHeight(getHeight());
		root.setBounds(0, 0, (int) getWidth(), (int) getHeight());
		paintNow();
	}

	/**
	 * Paints the figures again, once for all requests made until then.
	 */
	public void repaint() {
		synchronized (this) {
			if (repaintPending)
				return;
			repaintPending = true;
		}
		FXRunner.runLater(this::paintNow);
	}

	/**
	 * Lays out the invalid figures and paints, once for all requests made until then.
	 */
	public void validateLater() {
		synchronized (this) {
			if (validatePending)
				return;
			validatePending = true;
		}
		FXRunner.runLater(() -> {
			synchronized (this) {
				validatePending = false;
			}
			root.validate();
			repaint();
		});
	}

	private void paintNow() {
		synchronized (this) {
			repaintPending = false;
		}
		root.validate();
		Graphics g = new Graphics(canvas.getGraphicsContext2D());
		g.clear(new Rectangle(0, 0, (int) canvas.getWidth(), (int) canvas.getHeight()));
		root.paint(g);
	}

	/**
	 * Sends the key events to the figure from now on.
	 */
	public void setFocus(Figure figure) {
		focus = figure;
		FXRunner.runLater(this::requestFocus);
	}

	/**
	 * Sends the drag and release events of the pressed button to the figure.
	 */
	public void setMouseTarget(Figure figure) {
		mouseTarget = figure;
	}

	/**
	 * Moves the mouse pointer on the screen by the difference.
	 */
	public void moveCursor(Dimension diff) {
		FXRunner.run(() -> {
			Robot robot = new Robot();
			Point2D p = robot.getMousePosition();
			robot.mouseMove(p.getX() + diff.width, p.getY() + diff.height);
		});
	}

	/**
	 * @return the screen location of the pane's top left corner
	 */
	public Point getShellLocation() {
		Point2D p = localToScreen(0, 0);
		return p != null ? new Point(p.getX(), p.getY()) : new Point();
	}

	/**
	 * Shows the menu entries at the location.
	 * 
	 * @param loc location in the coordinates of the pane
	 */
	public void openContextMenu(MenuElement[] elements, ActivityContext ctx, Point loc) {
		FXRunner.run(() -> {
			ContextMenu menu = new ContextMenu();
			for (MenuElement element : elements) {
				if (element instanceof Separator) {
					menu.getItems().add(new SeparatorMenuItem());
				} else if (element instanceof Activity) {
					Activity activity = (Activity) element;
					MenuItem item = new MenuItem(activity.getMsg().getText());
					item.setDisable(!activity.enabled);
					item.setOnAction(e -> activity.execute(ctx));
					menu.getItems().add(item);
				}
			}
			Point2D p = localToScreen(loc.x, loc.y);
			if (p != null && !menu.getItems().isEmpty())
				menu.show(this, p.getX(), p.getY());
		});
	}

	// ---------- events ---------------------------------------------

	private void hookListeners() {
		setOnMousePressed(e -> {
			requestFocus();
			MouseEvent me = createEvent(MouseEvent.PRESSED, e);
			Figure target = findListeningFigure(me);
			mouseTarget = target;
			if (target != null) {
				me.makeRelative(target);
				target.handleMousePressed(me);
				// Unless a listener chose the target of the drag, it is the figure at the pointer
				// now, e.g. a selection frame the press put over the figure.
				mouseTarget = me.target != target ? me.target : findListeningFigure(me);
			}
			if (e.getClickCount() == 2) {
				me = createEvent(MouseEvent.DOUBLE_CLICKED, e);
				// Each figure up the chain may take the double click.
				for (Figure f = root.getRespondingFigure(me.getAbsoluteLocation(), me.type); f != null; f = f.parent) {
					me.makeRelative(f);
					if (f.handleMouseDoubleClicked(me))
						break;
				}
			}
		});
		setOnMouseDragged(e -> {
			if (mouseTarget != null) {
				MouseEvent me = createEvent(MouseEvent.DRAGGED, e);
				me.makeRelative(mouseTarget);
				mouseTarget.handleMouseDragged(me);
				mouseTarget = me.target;
			}
		});
		setOnMouseReleased(e -> {
			if (mouseTarget != null) {
				MouseEvent me = createEvent(MouseEvent.RELEASED, e);
				me.makeRelative(mouseTarget);
				mouseTarget.handleMouseReleased(me);
			}
			mouseTarget = null;
		});
		setOnMouseMoved(e -> {
			MouseEvent me = createEvent(MouseEvent.MOVED, e);
			Figure hit = root.getRespondingFigure(me.getAbsoluteLocation(), me.type);
			Figure target = findListeningFigure(me);
			if (target != hover) {
				if (hover != null) {
					me.makeRelative(hover);
					hover.handleMouseExited(me);
				}
				hover = target;
				if (hover != null) {
					me.makeRelative(hover);
					hover.handleMouseEntered(me);
				}
			}
			if (target != null) {
				me.makeRelative(target);
				target.handleMouseMoved(me);
			}
			javafx.scene.Cursor cursor = javafx.scene.Cursor.DEFAULT;
			for (Figure f = hit; f != null; f = f.parent)
				if (f.cursor != null) {
					cursor = f.cursor.getFxCursor();
					break;
				}
			setCursor(cursor);
		});
		setOnMouseExited(e -> {
			if (hover != null && mouseTarget == null) {
				MouseEvent me = createEvent(MouseEvent.MOVED, e);
				me.makeRelative(hover);
				hover.handleMouseExited(me);
				hover = null;
			}
		});
		addEventHandler(ScrollEvent.SCROLL, e -> {
			MouseWheelEvent me = new MouseWheelEvent(new Point(e.getX(), e.getY()), e.getDeltaY(), e.isControlDown(),
					e.isShiftDown(), e.isAltDown());
			Figure target = findListeningFigure(me);
			if (target != null) {
				me.makeRelative(target);
				target.handleMouseWheelRotated(me);
			}
		});
		setOnKeyPressed(e -> {
			if (focus != null) {
				String text = e.getText();
				char c = text != null && text.length() == 1 && !e.isControlDown() ? text.charAt(0) : 0;
				focus.handleKeyPressed(new KeyEvent(e.getCode().getCode(), c, e.isControlDown(), e.isShiftDown()));
				e.consume();
			}
		});
	}

	/**
	 * Hands elements dragged from JavaFX controls in this program to the drop target of the
	 * figure at the pointer.
	 */
	private void hookDropListeners() {
		setOnDragOver(e -> {
			if (findDropTarget(new Point(e.getX(), e.getY())) != null && getDropContext(e.getDragboard()) != null) {
				e.acceptTransferModes(TransferMode.ANY);
				e.consume();
			}
		});
		setOnDragDropped(e -> {
			Point abs = new Point(e.getX(), e.getY());
			Object[] found = findDropTarget(abs);
			DropContext drop = getDropContext(e.getDragboard());
			if (found == null || drop == null)
				return;
			Figure figure = (Figure) found[0];
			List<Object> elements = drop.getSourceElements();
			ActivityContext source = new ActivityContext(elements.isEmpty() ? null : elements.get(0));
			for (int i = 1; i < elements.size(); i++)
				source.getElements().add(elements.get(i));
			source.mouseOffset = new Point();
			// The handler gets the location in the client area of the figure that named the target.
			Point rel = new Point(abs);
			figure.translateToRelative(rel);
			figure.translateFromParent(rel);
			((IDropTarget) found[1]).getDropHandler().handleDropedElements(source, new ActivityContext(figure), rel,
					e.getAcceptedTransferMode() == TransferMode.COPY, e.getAcceptedTransferMode() == TransferMode.LINK, 0);
			e.setDropCompleted(true);
			e.consume();
		});
	}

	/**
	 * @return the figure at the location that names a drop target, and the target; null if none
	 */
	private Object[] findDropTarget(Point abs) {
		ActivityContext ctx = new ActivityContext();
		for (Figure f = root.getRespondingFigure(abs, MouseEvent.RELEASED); f != null; f = f.parent) {
			Point pt = new Point(abs);
			f.translateToRelative(pt);
			IDropTarget target = f.getDropTarget(pt, ctx);
			if (target != null)
				return new Object[] { f, target };
		}
		return null;
	}

	/**
	 * @return the content of a drag started in this program, or null
	 */
	private static DropContext getDropContext(Dragboard db) {
		for (DataFormat df : db.getContentTypes()) {
			DropContext ctx = DNDSupport.getContent(db, df);
			if (ctx != null)
				return ctx;
		}
		return null;
	}

	private static MouseEvent createEvent(int type, javafx.scene.input.MouseEvent e) {
		int button = e.getButton() == MouseButton.PRIMARY ? 1
				: e.getButton() == MouseButton.MIDDLE ? 2 : e.getButton() == MouseButton.SECONDARY ? 3 : 0;
		return new MouseEvent(type, new Point(e.getX(), e.getY()), button, e.isControlDown(), e.isShiftDown(),
				e.isAltDown());
	}

	/**
	 * @return the topmost figure at the event's location that has mouse listeners, or null
	 */
	private Figure findListeningFigure(MouseEvent me) {
		Figure f = root.getRespondingFigure(me.getAbsoluteLocation(), me.type);
		while (f != null && !f.hasMouseListeners())
			f = f.parent;
		return f;
	}
}
