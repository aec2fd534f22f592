/*
 * Keeps a form's widget tree in step with its ReportDescription and turns each edit callback from
 * the editor into an undoable change event. The root section facade is built on the first refresh,
 * and widget lookups and section walks go through it. Each callback wraps the old value in a
 * FormChangeEvent or GridChangeEvent and either commits it as a new transaction or, when addToLast
 * is set and the top transaction has a matching key, adds it to that transaction. initialize must
 * run before any call that reaches the validation context or the forms manager, because both are
 * read through the linked adapter. Every committed transaction registers this controller with the
 * forms manager as a view undo listener, and listeners of MODIFIED are told to redraw.
 */
package de.evbenia.forms.ui.config.control;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoService;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.forms.ui.config.facades.GridCellFacade;
import de.evbenia.forms.ui.config.facades.GridColumnFacade;
import de.evbenia.forms.ui.config.facades.GridFacade;
import de.evbenia.forms.ui.config.facades.GridHeaderFacade;
import de.evbenia.forms.ui.config.facades.GridLineFacade;
import de.evbenia.forms.ui.config.facades.GroupingFacade;
import de.evbenia.forms.ui.config.facades.IFormattedFacade;
import de.evbenia.forms.ui.config.facades.ImageFacade;
import de.evbenia.forms.ui.config.facades.LabelFacade;
import de.evbenia.forms.ui.config.facades.RectangleFacade;
import de.evbenia.forms.ui.config.facades.RootSectionFacade;
import de.evbenia.forms.ui.config.facades.RuledWidgetFacade;
import de.evbenia.forms.ui.config.facades.SectionFacade;
import de.evbenia.forms.ui.config.facades.SeparatorFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.forms.ui.view.control.TableDescriptionAdapter;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.core.ui.tabbedviews.process.CommonConfigController;
import de.evbenia.workbench.ui.images.ImageManager;
import de.evbenia.workbench.ui.images.ImageWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Controller for a {@link TableDescriptionAdapter}, dealing with a {@link ReportDescription} as {@link WidgetFacade}s.
 */
public class FormController extends CommonConfigController<ReportDescription> {

	/**
	 * One event type per controller, so listeners of one form are not woken by changes made in
	 * another form.
	 */
	public final EventType MODIFIED = new EventType();
	
	/**
	 * Stays null until refresh runs, and most methods dereference it without a check.
	 */
	public RootSectionFacade rootFacade;
	public ReportDescription desc;
	/**
	 * Set only in initialize, so addAndCommitTransaction and commitTransaction need initialize to
	 * have run first.
	 */
	FormDescriptionsManager mgr;
	private TableDescriptionAdapter tdescController; 
	/** Cleared when the user declines to keep the changes on closing; the explorer then drops this controller. */
	public boolean doSaveConfigChanges = true;
	/** Cleared when the view is closed. */
	public boolean doClose;
	
	
	/**
	 * Set by undo and redo so the redraw can animate the moves; refreshed clears it.
	 */
	public boolean animatedMove;
	
	/**
	 * Builds no facades here; refresh creates the root facade and initialize links the adapter.
	 */
	public FormController(ReportDescription desc) {
		super();
		this.desc = desc;
	}
	
	@Override
	public ReportDescription getViewDescription() {
		return this.desc;
	}
	
	@Override
	protected void configActivated() {
	}
	
	@Override
	protected void configDeactivated() {
	}
	
	/**
	 * Reads through the adapter set in initialize, so it cannot be used before initialize.
	 */
	public ValidationContext getValidationContext() {
		return this.tdescController.varController.validationCtx;
	}
	
	public WidgetFacade getFacade(int id) {
		return this.rootFacade.getFacade(id);
	}
	
	public Dimension getPageSize() {
		return this.rootFacade.getSize();
	}
	
	public boolean isDeleted() {
		return this.desc.isDeleted();
	}
	
	public int getType() {
		return 2;
	}
	
	/**
	 * Returns the adapter's flag, not this controller's doClose field, although the two share a
	 * name.
	 */
	public boolean doClose() {
		return this.tdescController.doClose;
	}
	
	/**
	 * Lists the sections in pre-order with the root first, so each parent comes before its nested
	 * sections.
	 */
	public List<SectionFacade> getAllSections() {
		List<SectionFacade> sections = new ArrayList<>();
		this.addSections(sections, this.rootFacade);
		return sections;
	}
	
	/**
	 * A parent is added before the recursion descends into the sections that getAllFacades returns
	 * for it, which keeps the pre-order.
	 */
	private void addSections(List<SectionFacade> sections, SectionFacade parent) {
		sections.add(parent);
		for (WidgetFacade facade : parent.getAllFacades(SectionFacade.class, false))
			this.addSections(sections, (SectionFacade) facade);
	}

	/**
	 * The two-way link has to be in place before the manager lookup, because getValidationContext
	 * reads the adapter assigned just above.
	 */
	public void initialize(TableDescriptionAdapter tdescController) {
		this.tdescController = tdescController;
		tdescController.formController = this;
		this.mgr = (FormDescriptionsManager) this.getValidationContext().env.getComponent("FormsManager");
	}
	
	/**
	 * The root facade is created only once, and later calls reuse it and only refresh its
	 * contents.
	 */
	public void refresh() {
		if (this.rootFacade == null)
			this.rootFacade = new RootSectionFacade(this, this.desc);
		this.rootFacade.refresh();
	}
	
	/**
	 * The new facade is passed to assignIds as well, so it gets a free nonzero id even while it is
	 * not yet in the tree that getAllFacades returns.
	 */
	public void widgetCreated(WidgetFacade facade, boolean keepOpen) {
		FormChangeEvent event = new FormChangeEvent(facade, FormChangeEventKey.widgetCreated);
		facade.isNew = true;
		this.addAndCommitTransaction(event);
		this.assignIds(facade);
	}
	
	public void widgetCopied(WidgetFacade facade) {
		this.addAndCommitTransaction(new FormChangeEvent(facade, FormChangeEventKey.widgetCopied));
		facade.isNew = true;
	}
	
	/**
	 * delete gets false only for the first facade and true for every later one, so the deletions
	 * of one call can gather into the transaction begun by the first.
	 */
	public void deleteWidgets(Set<WidgetFacade> selected) {
		if (selected.isEmpty()) return;
		boolean started = false;
		for (WidgetFacade facade : selected) {
			facade.delete(started);
			started = true;
		}
		this.fireModified();
	}
	
	/**
	 * Merges into the top transaction only when addToLast is set and that transaction is itself a
	 * widgetDeleted event. Otherwise the deletion is committed on its own.
	 */
	public void figureDeleted(WidgetFacade facade, boolean addToLast) {
		FormChangeEvent last = (FormChangeEvent) this.getTopTransaction();
		FormChangeEvent event = new FormChangeEvent(facade, FormChangeEventKey.widgetDeleted);
		if (addToLast && last != null && last.key == FormChangeEventKey.widgetDeleted)
			last.add(event);
		else
			this.addAndCommitTransaction(event);
	}
	
	/**
	 * The old size and the old name both travel in the event, so undoing restores the page's
	 * dimensions and its name.
	 */
	public void pageSizeChanged(RootSectionFacade facade, Dimension oldSize, String oldName) {
		FormChangeEvent event = new FormChangeEvent(facade, FormChangeEventKey.pageSizeChanged, oldSize);
		event.name = oldName;
		this.addAndCommitTransaction(event);
	}
	
	/**
	 * The key depends on whether the size changed. With old bounds of 100x40, a current size of
	 * 100x40 gives widgetMoved and 120x40 gives widgetResized. The old container is also recorded,
	 * so undo can move a widget back out of the container it was dropped into. The event is
	 * returned to the caller whether it was merged or committed.
	 */
	public FormChangeEvent figureResized(WidgetFacade facade, Rectangle oldBounds, boolean addToLast) {
		FormChangeEvent last = (FormChangeEvent) this.getTopTransaction();
		Dimension size = facade.getSize(); 
		FormChangeEventKey key = size.width == oldBounds.width && size.height == oldBounds.height ?  FormChangeEventKey.widgetMoved : FormChangeEventKey.widgetResized;
		FormChangeEvent event = new FormChangeEvent(facade, key, oldBounds);
		event.container = facade.oldContainer;
		// A move or resize right after a creation, copy, dock, undock, label edit or cell
		// alignment joins that step, so one undo reverts both.
		if (addToLast && last != null && (last.key == FormChangeEventKey.widgetResized || last.key == FormChangeEventKey.widgetMoved ||
				last.key == FormChangeEventKey.widgetCreated || last.key == FormChangeEventKey.widgetCopied || last.key == FormChangeEventKey.cellAlignmentChanged ||
				last.key == FormChangeEventKey.widgetDocked || last.key == FormChangeEventKey.widgetUnDocked ||
				last.key == FormChangeEventKey.labelTextChanged))
			last.add(event);
		else
			this.addAndCommitTransaction(event);
		return event;
	}
	
	public void ruleChanged(RuledWidgetFacade facade, String lastRule) {
		this.addAndCommitTransaction(new FormChangeEvent(facade, FormChangeEventKey.ruleChanged, lastRule));
	}
	
	/**
	 * Only added here, not committed; a later commitTransaction registers the undo listener, and
	 * only when that commit succeeds.
	 */
	public void ruleDropped() {
		this.addTransaction(new FormChangeEvent(this.rootFacade, FormChangeEventKey.ruleDropped));
	}
	
	public void labelTextChanged(LabelFacade facade, String oldText) {
		this.addAndCommitTransaction(new FormChangeEvent(facade, FormChangeEventKey.labelTextChanged, oldText));		
	}
	
	public void styleSet(IFormattedFacade facade, int oldStyle) {
		this.addAndCommitTransaction(new FormChangeEvent((WidgetFacade) facade, FormChangeEventKey.styleChanged, oldStyle));
	}
	
	public void heightSet(IFormattedFacade facade, int oldHeight) {
		this.addAndCommitTransaction(new FormChangeEvent((WidgetFacade) facade, FormChangeEventKey.heightChanged, oldHeight));
	}
	
	/**
	 * An alignment change joins a preceding resize or alignment change when addToLast is set.
	 */
	public void alignmentSet(IFormattedFacade facade, int oldHAlignment, int oldVAlignment, boolean addToLast) {
		FormChangeEvent last = (FormChangeEvent) this.getTopTransaction();
		FormChangeEvent event = new FormChangeEvent((WidgetFacade) facade, FormChangeEventKey.alignmentChanged, oldHAlignment, oldVAlignment);
		if (addToLast && last != null && (last.key == FormChangeEventKey.widgetResized || last.key == FormChangeEventKey.alignmentChanged))
			last.add(event);
		else
			this.addAndCommitTransaction(event);
	}
	
	public void widthChanged(SeparatorFacade facade, int oldWidth) {
		this.addAndCommitTransaction(new FormChangeEvent(facade, FormChangeEventKey.lineWidthChanged, oldWidth));
	}
	
	/**
	 * top chooses between the two colour slots of the widget, color1Changed when true and
	 * color2Changed when false.
	 */
	public void colorChanged(WidgetFacade facade, boolean top, RGB oldColor) {
		this.addAndCommitTransaction(new FormChangeEvent(facade, top ? FormChangeEventKey.color1Changed : FormChangeEventKey.color2Changed, oldColor));
	}
	
	public void orientationChanged(RectangleFacade facade, boolean horizontal) {
		this.addAndCommitTransaction(new FormChangeEvent(facade, FormChangeEventKey.orientationChanged, Boolean.valueOf(horizontal)));
	}
	
	/**
	 * The image is registered with the image manager before the event is recorded, with -1 as its
	 * old value. The caller receives the new image id.
	 */
	public int newImage(ImageFacade facade, String fName) {
		ImageManager iMgr = (ImageManager) this.getValidationContext().env.getComponent("ImageManager");
		int id = iMgr.newImage(fName, false).id;
		this.addAndCommitTransaction(new FormChangeEvent(facade, FormChangeEventKey.imageCreated, -1));
		return id;
	}

	public ImageWrapper getImage(int id) {
		return ((ImageManager) this.getValidationContext().env.getComponent("ImageManager")).getImage(id);
	}
	
	/**
	 * An empty selection creates no group and returns null. The group is added to the root's
	 * groups before it takes in the widgets.
	 */
	public GroupingFacade groupWidgets(Set<WidgetFacade> selected) {
		if (selected.isEmpty()) return null;
		GroupingFacade group = new GroupingFacade(this.rootFacade, null);
		this.rootFacade.groups.add(group);
		group.group(selected);
		this.addAndCommitTransaction(new FormChangeEvent(group, FormChangeEventKey.widgetsGrouped));
		this.fireModified();
		return group;
	}
	
	/**
	 * Only the first grouping met while iterating the set is ungrouped and recorded, because the
	 * loop breaks after it. MODIFIED still fires when the set holds no grouping.
	 */
	public void ungroupWidgets(Set<WidgetFacade> selected) {
		if (selected.isEmpty()) return;
		
		for (WidgetFacade widget : selected)
			if (widget instanceof GroupingFacade) {
				((GroupingFacade) widget).unGroup(true);
				this.addAndCommitTransaction(new FormChangeEvent(widget, FormChangeEventKey.widgetsUngrouped));
				break;
			}
		this.fireModified();
	}
	
	/**
	 * Hidden groups are skipped, and the first visible group that contains the widget is returned.
	 */
	public GroupingFacade getGroup(WidgetFacade widget) {
		for (WidgetFacade group : this.rootFacade.groups)
			if (!group.isHidden() && ((GroupingFacade) group).containedFacades.contains(widget))
				return (GroupingFacade) group;
		return null;
	}
	
	/**
	 * Column and line additions or removals fire MODIFIED at once, whereas width and height
	 * changes only record the event.
	 */
	public void columnAdded(GridColumnFacade facade, int add) {
		this.addAndCommitTransaction(new GridChangeEvent(facade, FormChangeEventKey.columnAdded, add));
		this.fireModified();
	}
	
	public void columnRemoved(GridColumnFacade facade, int add) {
		this.addAndCommitTransaction(new GridChangeEvent(facade, FormChangeEventKey.columnRemoved, add));
		this.fireModified();
	}
	
	public void gridColumnWidthChanged(GridFacade grid, double[] oldShares, Point oldBnds) {
		this.addAndCommitTransaction(new GridChangeEvent(grid, FormChangeEventKey.columnWidthChanged, oldShares, oldBnds));
	}
	
	/**
	 * No old bounds are kept for a lock switch. The header is stored in the event so undo knows
	 * which column or line was switched.
	 */
	public void gridColumnLockSwitched(GridHeaderFacade facade, double[] oldShares) {
		GridChangeEvent event = new GridChangeEvent(facade.grid, FormChangeEventKey.columnLockChanged, oldShares, null);
		event.headerFacade = facade;
		this.addAndCommitTransaction(event);
	}
	
	public void lineAdded(GridLineFacade facade, int add) {
		this.addAndCommitTransaction(new GridChangeEvent(facade, FormChangeEventKey.lineAdded, add));
		this.fireModified();
	}
	
	public void lineRemoved(GridLineFacade facade, int add) {
		this.addAndCommitTransaction(new GridChangeEvent(facade, FormChangeEventKey.lineRemoved, add));
		this.fireModified();
	}
	
	public void gridLineHeightChanged(GridFacade grid, double[] oldShares, Point oldBnds) {
		this.addAndCommitTransaction(new GridChangeEvent(grid, FormChangeEventKey.lineHeightChanged, oldShares, oldBnds));
	}
	
	public void gridLineLockSwitched(GridLineFacade facade, double[] oldShares) {
		GridChangeEvent event = new GridChangeEvent(facade.grid, FormChangeEventKey.lineLockChanged, oldShares, null);
		event.headerFacade = facade;
		this.addAndCommitTransaction(event);
	}
	
	/**
	 * For a newly created widget the dock event is added to the top transaction and also pushed
	 * onto the inherited transaction stack without a commit. A widget that is already present gets
	 * a transaction of its own that is added but not committed.
	 */
	public void gridCellWidgetDocked(GridCellFacade facade, int widgetId, boolean isNew) {
		FormChangeEvent last = (FormChangeEvent) this.getTopTransaction();
		GridChangeEvent event = new GridChangeEvent(facade, FormChangeEventKey.widgetDocked, widgetId, 0); 
		if (isNew) {
			last.add(event);
			this.transactions.push(event);
		} else
			this.addTransaction(event);
	}
	
	/**
	 * When a new widget cannot be docked, the top transaction is rolled back and removed from the
	 * undo list, so the history keeps no entry for a widget that was never placed.
	 */
	public void cannotDock(GridCellFacade cell, WidgetFacade widget) {
		if (widget.isNew) {
			ITransaction tr = this.getTopTransaction();
			tr.rollback();
			this.undoList.remove(tr);
		}
		this.fireModified();
	}
	
	public void gridCellWidgetUnDocked(GridCellFacade facade, int widgetId) {
		this.addAndCommitTransaction(new GridChangeEvent(facade, FormChangeEventKey.widgetUnDocked, widgetId, 0));
	}
	
	/**
	 * Merges only with a preceding cellAlignmentChanged, and MODIFIED fires in both branches.
	 */
	public void gridCellAlignmentChanged(GridCellFacade facade, int hAlign, int vAlign, boolean addToLast) {
		FormChangeEvent last = (FormChangeEvent) this.getTopTransaction();
		GridChangeEvent event = new GridChangeEvent(facade, FormChangeEventKey.cellAlignmentChanged, hAlign, vAlign);
		if (addToLast && last != null && last.key == FormChangeEventKey.cellAlignmentChanged)
			last.add(event);
		else
			this.addAndCommitTransaction(event);
		this.fireModified();
	}

	
	public void gridCellMarginsChanged(GridCellFacade facade, Insets oldMargins, boolean addToLast) {
		FormChangeEvent last = (FormChangeEvent) this.getTopTransaction();
		FormChangeEvent event = new GridChangeEvent(facade, FormChangeEventKey.marginsChanged, oldMargins);
		if (addToLast && last != null && last.key == FormChangeEventKey.marginsChanged)
			last.add(event);
		else
			this.addAndCommitTransaction(event);
	}
	
	/**
	 * Added without a commit, unlike gridCellSpanCleared, which commits right away.
	 */
	public void gridCellsSpanned(GridCellFacade facade, int hSpan, int vSpan) {
		this.addTransaction(new GridChangeEvent(facade, FormChangeEventKey.spanned, hSpan, vSpan));
	}
	
	public void gridCellSpanCleared(GridCellFacade facade, int hSpan, int vSpan) {
		this.addAndCommitTransaction(new GridChangeEvent(facade, FormChangeEventKey.spanCleared, hSpan, vSpan));
	}
	
	public void gridCellColorChanged(GridCellFacade facade, RGB oldColor, boolean addToLast) {
		FormChangeEvent last = (FormChangeEvent) this.getTopTransaction();
		FormChangeEvent event = new GridChangeEvent(facade, FormChangeEventKey.cellColorChanged, oldColor);
		if (addToLast && last != null && last.key == FormChangeEventKey.cellColorChanged)
			last.add(event);
		else
			this.addAndCommitTransaction(event);
	}
	
	public void gridLineRuleChanged(GridLineFacade facade, String lastRule) {
		
	}
	
	/**
	 * Undo and redo set animatedMove before notifying, so the redraw can show widgets moving back.
	 */
	@Override
	protected void undo(int count) {
		super.undo(count);
		this.fireModifiedAnimated();
	}
	
	@Override
	protected void redo(int count) {
		super.redo(count);
		this.fireModifiedAnimated();
	}
	
	public void fireModified() {
		Notifier.notify(this.MODIFIED);
	}
	
	private void fireModifiedAnimated() {
		this.animatedMove = true;
		Notifier.notify(this.MODIFIED);
	}
	
	/**
	 * Expected to be called once the view has redrawn, so that later edits are not animated.
	 */
	public void refreshed() {
		this.animatedMove = false;
	}
	
	/**
	 * Ids are assigned before the root writes its facades, so every widget has a nonzero id when
	 * update runs.
	 */
	public void update() {
		this.assignIds(null);
		this.rootFacade.update();
	}
	
	/**
	 * Writes the widgets into the description before it is saved.
	 */
	@Override
	public boolean commitChanges() {
		this.update();
		return true;
	}
	
	/**
	 * First gathers every nonzero id in use, then draws random values from 0 to 999 for each
	 * facade whose id is still 0, rejecting 0 and any value already taken. With ids {5, 17}, a
	 * draw of 17 or 0 is rejected and a draw of 42 is kept and added to the set. The extra facade
	 * is appended to the list that getAllFacades returned.
	 */
	private void assignIds(WidgetFacade facade) {
		List<WidgetFacade> list = this.rootFacade.getAllFacades(null, true);
		if (facade != null)
			list.add(facade);
		Set<Integer> ids = new HashSet<>();
		for (WidgetFacade facade2 : list)
			if (facade2.id != 0)
				ids.add(facade2.id);
		
		for (WidgetFacade facade2 : list)
			while (facade2.id == 0) {
				int id = (int) (Math.random() * 1000.);
				if (!ids.contains(id) && id != 0) {
					ids.add(id);
					facade2.id = id;
				}
			}
	}
	
	/**
	 * Registers after every committed transaction, so the forms manager keeps this controller
	 * among its view undo listeners.
	 */
	@Override
	public void addAndCommitTransaction(ITransaction tr) {
		super.addAndCommitTransaction(tr);
		mgr.registerViewUndoListener(this);
	}
	
	@Override
	public boolean commitTransaction() {
		boolean doit = super.commitTransaction();
		if (doit) mgr.registerViewUndoListener(this);
		return doit;
	}
	
	public void activated() {
		this.registerUndoManager();
	}
	
	/**
	 * Stops listening to notifications before disposing the adapter that owns the validation
	 * context.
	 */
	public void dispose() {
		Notifier.removeListener(this);
		this.tdescController.dispose();
	}
	
	public void unregisterUndoListener() {
		this.mgr.unregisterViewUndoListener(this);
	}
	
	/**
	 * Also called when the closing view regains the focus after the keep-changes question, so it
	 * leaves doSaveConfigChanges as the answer set it.
	 */
	public void registerUndoManager() {
		UndoService.getDefault().registerUndoManager(this);
	}
	
	/**
	 * Unregisters from the undo service, whereas unregisterUndoListener detaches from the forms
	 * manager, so a full teardown needs both calls.
	 */
	public void viewClosed() {
	    doClose = false;
		UndoService.getDefault().unregisterUndoManager(this);
	}
}
