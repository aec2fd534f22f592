/*
 * Drives the report designer as a user would, on the JavaFX thread. Widgets are dragged from the
 * toolbox onto a new report's page with synthetic mouse events. The designer's facades are then
 * inspected, or the forms manager commits them into the description. setUp builds one environment
 * for all tests and registers it with the startup manager. Each test runs its figure work through
 * onFx and reads the results afterwards. place does the dragging, walking press, drag and release
 * through the figure that takes over the drag. find and findAll search the figure tree
 * depth-first.
 */
package de.evbenia.forms.ui.config.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;
import de.evbenia.core.ui.tabbedviews.view.ViewFrameBlock;
import de.evbenia.core.ui.tabbedviews.view.ViewTabWindow;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.forms.ui.config.control.FormController;
import de.evbenia.forms.ui.config.facades.GridColumnFacade;
import de.evbenia.forms.ui.config.facades.GridFacade;
import de.evbenia.forms.ui.config.facades.GridLineFacade;
import de.evbenia.forms.ui.config.facades.LabelFacade;
import de.evbenia.forms.ui.config.view.support.ToolboxItem;
import de.evbenia.forms.ui.handlers.OpenReportViewHandler;
import de.evbenia.forms.ui.view.control.FormDataConnector;
import de.evbenia.forms.ui.view.control.TableDescriptionAdapter;
import de.evbenia.forms.ui.view.view.ReportView;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.tableview.ui.explorer.control.ExplorerViewController;
import de.evbenia.views.forms.old.entities.GridDescription;
import de.evbenia.views.forms.old.entities.LabelDescription;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.workbench.ui.images.ImageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A label and a grid are taken from the designer's toolbox onto a new form, which then holds them
 * as widgets of its page.
 */
class FormDesignerPlacingTest {

	/**
	 * Shared by every test: openDesigner builds each view's evaluation context on this manager's
	 * global context.
	 */
	private static VariablesManager varMgr;
	/**
	 * Committing its dirty elements writes the open designers' widgets into the descriptions.
	 */
	private static FormDescriptionsManager formsMgr;
	/** The repository's folder, where the image manager keeps the images put into forms. */
	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running,
			// which the catch ignores.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
			// toolkit started by an earlier test
		}
		FXRunner.setStarted(true);
		Repository repository = new Repository(null, true);
		// Forward slashes and the .jcmr ending, in the same form as a repository path elsewhere.
		repository.setLocation(dir.resolve("Orders.jcmr").toString().replace('\\', '/'));
		Environment env = new Environment(repository);
		ModelKernelManager kMgr = new ModelKernelManager();
		ModelHistoryManager hMgr = new ModelHistoryManager();
		varMgr = new VariablesManager();
		formsMgr = new FormDescriptionsManager();
		ImageManager imageMgr = new ImageManager();
		// All components are added before any is initialized, so each initialize can look up
		// components that come later in the list.
		List<IApplicationComponent> components = List.of(new MetaModelManager(), kMgr, hMgr, new ElementEditingManager(),
				new ViewDescriptionsManager(), varMgr, formsMgr, imageMgr);
		for (IApplicationComponent c : components)
			env.addComponent(c);
		for (IApplicationComponent c : components)
			c.initialize(env);
		// Gives the kernel manager the history manager directly.
		kMgr.injectForTest(hMgr);
		imageMgr.start();
		// The report view handler and NewReportJob-style code read the environment from the
		// startup manager, so it must be set here.
		StartUpManager.getDefault().environment.set(env);
	}

	@Test
	void labelAndGridArePlacedFromTheToolbox() throws Exception {
		ReportDescription desc = newReport("Orders");

		// Opening and placing run on the FX thread; the pane is returned so its controller and
		// content can be read afterwards.
		ReportDesignerPane designer = onFx(() -> {
			ReportDesignerPane pane = openDesigner(desc);
			// Points are in the page's client area: the label goes to (40, 30), the grid further
			// down to (40, 120).
			place(toolboxItem(pane, LabelDesignerFigure.class), pane.content, new Point(40, 30));
			place(toolboxItem(pane, GridDesignerFigure.class), pane.content, new Point(40, 120));
			return pane;
		});

		FormController controller = designer.controller;
		// Reading the page's widgets touches figures, so it also goes through the FX thread.
		List<AbstractDesignerFigure> widgets = onFx(() -> designer.content.getWidgets());
		assertEquals(2, widgets.size());
		// One facade per placed widget, two in all.
		assertEquals(2, controller.rootFacade.getAllFacades(null, true).size());
		assertTrue(controller.rootFacade.grids.get(0) instanceof GridFacade);
		assertTrue(controller.rootFacade.labels.get(0) instanceof LabelFacade);
		// saving commits the open designer's widgets into the description to be saved
		formsMgr.commitDirtyElements();
		// The commit leaves the description among the manager's dirty elements, to be saved.
		assertTrue(formsMgr.dirties.contains(desc));
		assertEquals(1, desc.labels.size());
		assertEquals(1, desc.grids.size());
		LabelDescription label = desc.labels.get(0);
		GridDescription grid = desc.grids.get(0);
		// The page is 761 by 1077 as newReport sets it; each widget's bounds must lie inside.
		Rectangle page = new Rectangle(0, 0, desc.w, desc.h);
		assertTrue(page.contains(new Rectangle(label.x, label.y, label.w, label.h)), "label on the page");
		assertTrue(page.contains(new Rectangle(grid.x, grid.y, grid.w, grid.h)), "grid on the page");
		assertTrue(grid.columns.size() > 0 && grid.lines.size() > 0);
	}

	@Test
	void multilineTextIsSavedAsMultiline() throws Exception {
		ReportDescription desc = newReport("Letters");

		onFx(() -> {
			ReportDesignerPane pane = openDesigner(desc);
			// Every toolbox item whose sample is a multiline text figure is placed at the same
			// spot; the single text asserted below means there is exactly one such item.
			for (ToolboxItem item : findAll(pane, ToolboxItem.class, new ArrayList<>())) {
				TextDesignerFigure sample = find(item, TextDesignerFigure.class);
				if (sample != null && sample.multiline)
					place(item, pane.content, new Point(40, 30));
			}
			return pane;
		});

		formsMgr.commitDirtyElements();
		assertEquals(1, desc.texts.size());
		assertTrue(desc.texts.get(0).multiline);
	}

	@Test
	void chosenImageKeepsItsSizeInTheForm() throws Exception {
		ReportDescription desc = newReport("Logos");
		File png = dir.resolve("logo.png").toFile();
		// A 60 by 60 RGB image written as PNG; the committed image keeping 60 by 60 shows the
		// figure takes the file's pixel size.
		ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", png);

		// The placed figure is found on the page, not in the toolbox.
		ImageDesignerFigure image = onFx(() -> {
			ReportDesignerPane pane = openDesigner(desc);
			place(toolboxItem(pane, ImageDesignerFigure.class), pane.content, new Point(40, 30));
			return find(pane.content, ImageDesignerFigure.class);
		});
		// the file chosen in the figure's dialog, handed over by the dialog's task
		image.setImagePath(png.getPath());

		formsMgr.commitDirtyElements();
		assertEquals(1, desc.images.size());
		assertEquals(60, desc.images.get(0).w);
		assertEquals(60, desc.images.get(0).h);
	}

	@Test
	void labelDiscardedOnClosingIsGoneWhenTheReportIsOpenedAgain() throws Exception {
		ReportDescription desc = newReport("Drafts");
		// Built with a fresh explorer controller and the environment set in setUp.
		OpenReportViewHandler handler = new OpenReportViewHandler(new ExplorerViewController(), StartUpManager.getDefault().getEnv());
		// the views open as tabs of the main window; the keep-changes question is answered "Discard"
		ViewTabWindow window = new ViewTabWindow();
		// A tab window with a root block becomes the main window, so the handler's view opens as
		// one of its tabs.
		window.rootBlock = new ViewFrameBlock(window);
		WindowsManager.getDefault().mainWindow = window;
		// Every posted message is answered with userDecision false and marked eaten, which gives
		// "Discard" to the keep-changes question.
		ChangeListener<Message> discard = (o, was, msg) -> { if (msg != null) { msg.userDecision = false; msg.eaten = true; } };
		Logger.message.addListener(discard);
		// The finally removes the listener and clears the main window, so later tests see neither.
		try {
			FormController reopened = onFx(() -> {
				handler.execute(new ActivityContext(desc));
				// The first view of the windows manager is the report just opened.
				ReportView view = (ReportView) ViewWindowsManager.getDefault().getAllViews().get(0);
				view.getRootPane().resize(1200, 900);
				view.getRootPane().layout();
				view.showConfig(true, false);
				view.getRootPane().root.validate();
				ReportDesignerPane pane = find(view.getRootPane().root, ReportDesignerPane.class);
				place(toolboxItem(pane, LabelDesignerFigure.class), pane.content, new Point(40, 30));
				// With the question answered, the view may close even though it holds an unsaved
				// label.
				assertTrue(view.canClose());
				// the tab pane takes the focus back from the question, then the tab closes
				view.activated();
				// After the tab closes, executing the handler again opens a new view of the same
				// description, whose controller is returned.
				view.tab.close();
				handler.execute(new ActivityContext(desc));
				return ((ReportView) ViewWindowsManager.getDefault().getAllViews().get(0)).connector.controller;
			});
			// The label placed before closing was discarded, so the reopened form has none.
			assertTrue(reopened.rootFacade.labels.isEmpty());
		} finally {
			Logger.message.removeListener(discard);
			WindowsManager.getDefault().mainWindow = null;
		}
	}

	@Test
	void columnAddedAfterTheLastColumnStaysLastWhenAnEarlierColumnWasRemoved() throws Exception {
		ReportDescription desc = newReport("Columns");

		// Filled inside the lambda and declared outside so the columns from before the edit stay
		// readable afterwards.
		List<GridColumnFacade> before = new ArrayList<>();
		List<GridColumnFacade> after = onFx(() -> {
			ReportDesignerPane pane = openDesigner(desc);
			place(toolboxItem(pane, GridDesignerFigure.class), pane.content, new Point(40, 120));
			GridFacade grid = (GridFacade) pane.controller.rootFacade.grids.get(0);
			before.addAll(grid.getVisibleColumns());
			GridLineFacade line = grid.getVisibleLines().get(0);
			// Removes the first column through its cell in the first visible line: three columns
			// become two.
			grid.removeColumn(line.getCell(before.get(0)));
			// "add column" on the right half of the last column's cell
			grid.addColumn(line.getCell(before.get(2)), 1);
			return grid.getVisibleColumns();
		});

		// Two remaining columns plus the new one: before.get(1), before.get(2), then a column that
		// was not there before.
		assertEquals(3, after.size());
		assertEquals(before.get(1), after.get(0));
		assertEquals(before.get(2), after.get(1));
		assertFalse(before.contains(after.get(2)), "the new column comes last");
	}

	@Test
	void removingALockedColumnNarrowsTheGridByItsWidth() throws Exception {
		ReportDescription desc = newReport("Locked");

		int[] widths = onFx(() -> {
			ReportDesignerPane pane = openDesigner(desc);
			place(toolboxItem(pane, GridDesignerFigure.class), pane.content, new Point(40, 120));
			GridFacade grid = (GridFacade) pane.controller.rootFacade.grids.get(0);
			GridColumnFacade first = grid.getVisibleColumns().get(0);
			// the first column is locked at 30 pixels; the other two share the rest
			first.locked = true;
			// The first column's share becomes 30 pixels and the other two split the rest, 0.5
			// each.
			grid.switchColumnLock(first, grid.getColumnShares(), new double[] { 30, 0.5, 0.5 });
			int width = grid.getSize().width;
			grid.removeColumn(grid.getVisibleLines().get(0).getCell(first));
			return new int[] { width, grid.getSize().width };
		});

		// Removing the locked column takes exactly its 30 pixels away; for example a 300 wide grid
		// becomes 270 wide.
		assertEquals(widths[0] - 30, widths[1]);
	}

	/** A saved, empty portrait report. */
	private static ReportDescription newReport(String name) {
		ReportDescription desc = new ReportDescription();
		desc.setName(name);
		// State LOADED and a fixed portrait page of 761 by 1077, the size the containment checks
		// use.
		desc.state = IViewDescription.LOADED;
		desc.format = ReportDescription.PORTRAIT;
		desc.w = 761;
		desc.h = 1077;
		return desc;
	}

	/**
	 * Opens the form's view as the report view handler does and switches it to the designer.
	 */
	private static ReportDesignerPane openDesigner(ReportDescription desc) {
		// The controller wraps the description; the adapter is initialized on the global
		// validation context, and the view's context chains the global context with the adapter's.
		TableDescriptionAdapter adapter = new TableDescriptionAdapter(new FormController(desc));
		adapter.initialize(varMgr.globalContext.validationCtx);
		EvaluationContext viewCtx = new EvaluationContext(varMgr.globalContext, adapter.ctx);
		ReportView view = new ReportView();
		FormDataConnector connector = new FormDataConnector(adapter);
		connector.initialize(viewCtx, null);
		view.initialize(connector);
		// Sizing and laying out the root pane, then validating after showConfig, gives the figures
		// their bounds before toolbox items are hit by mouse events.
		view.getRootPane().resize(1200, 900);
		view.getRootPane().layout();
		view.showConfig(true, false);
		view.getRootPane().root.validate();
		ReportDesignerPane designer = find(view.getRootPane().root, ReportDesignerPane.class);
		assertNotNull(designer);
		return designer;
	}

	/**
	 * Returns the first toolbox item holding a sample of the given class; if none does, the test
	 * fails with an AssertionError.
	 */
	private static ToolboxItem toolboxItem(Figure parent, Class<? extends AbstractDesignerFigure> sample) {
		for (ToolboxItem item : findAll(parent, ToolboxItem.class, new ArrayList<>()))
			if (find(item, sample) != null)
				return item;
		throw new AssertionError("no toolbox item for " + sample.getSimpleName());
	}

	/**
	 * Drags the item's sample onto the page: the mouse is pressed in the middle of the item, dragged
	 * to the location in the page's client area and released there.
	 */
	private static void place(ToolboxItem item, Figure page, Point to) {
		// The press goes to the centre of the item, in absolute coordinates.
		Point loc = item.bounds.getCenter();
		item.translateToAbsolute(loc);
		MouseEvent me = new MouseEvent(MouseEvent.PRESSED, loc, 1, false, false, false);
		me.makeRelative(item);
		item.handleMousePressed(me);
		// the following events go to the figure the press handed the drag to
		Figure target = me.target;
		// The destination point is changed in place, from the page's client area to its parent and
		// then to absolute coordinates.
		page.translateToParent(to);
		page.translateToAbsolute(to);
		// Two drag events: one 5 pixels left of the press point, then one at the destination.
		for (Point step : new Point[] { loc.getTranslated(-5, 0), to }) {
			MouseEvent drag = new MouseEvent(MouseEvent.DRAGGED, step, 1, false, false, false);
			drag.makeRelative(target);
			target.handleMouseDragged(drag);
		}
		MouseEvent release = new MouseEvent(MouseEvent.RELEASED, to, 1, false, false, false);
		release.makeRelative(target);
		target.handleMouseReleased(release);
	}

	/**
	 * First match of the depth-first search, or null when there is none.
	 */
	private static <F> F find(Figure parent, Class<F> type) {
		List<F> all = findAll(parent, type, new ArrayList<>());
		return all.isEmpty() ? null : all.get(0);
	}

	@SuppressWarnings("unchecked")
	private static <F> List<F> findAll(Figure parent, Class<F> type, List<F> found) {
		// Depth-first, parent before children; the children of a match are searched as well.
		for (Figure child : parent.children) {
			if (type.isInstance(child))
				found.add((F) child);
			findAll(child, type, found);
		}
		return found;
	}

	/**
	 * Runs the task on the FX thread and waits at most 30 seconds; failures, assertion errors
	 * included, reach the caller wrapped in an ExecutionException, and a longer wait ends in a
	 * TimeoutException.
	 */
	private static <T> T onFx(Callable<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}
}
