package de.evbenia.importing.ui.preview.view;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.TextEditSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.model.elements.entities.IElement;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeTableRow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * Supported context adaptation dialog for the suspect preview of an data-merger-instance.
 *
 */
public class PreviewAdaptationDialog extends WorkbenchWindow {

	/**
	 * Property key for an assigned table context
	 */
	public static final String TABLE_CONTEXT = "table-context";
	/** 
	 *  setting of the visibility of the adaptation dialog for single selections
	 */
	public static boolean isSingle = true;
	private ImportController controller;
	private CellWrapper cell;
	private TreeTableJobContext<?> ctx2;
	
	@FXML@SuppressWarnings("unused")
	private Region statusColor;

	@FXML@SuppressWarnings("unused")
	private Label statusLabel;

	@FXML@SuppressWarnings("unused")
	private HBox deletedSection;
	@FXML@SuppressWarnings("unused")
	private Hyperlink deleted;
	@FXML@SuppressWarnings("unused")
	private HBox toOrigSection;
	@FXML@SuppressWarnings("unused")
	private Label resetToOrigLabel;
	@FXML@SuppressWarnings("unused")
	private HBox toImportedSection;
	@FXML@SuppressWarnings("unused")
	private Label resetToImpLabel;
	@FXML@SuppressWarnings("unused")
	private HBox assignToSection;
	@FXML@SuppressWarnings("unused")
	private Hyperlink assignTo;
	@FXML@SuppressWarnings("unused")
	private Hyperlink assignToElement;
	@FXML@SuppressWarnings("unused")
	private HBox unAssignSection;
	@FXML@SuppressWarnings("unused")
	private Hyperlink unassign;
	@FXML@SuppressWarnings("unused")
	private HBox noNewRelSection;
	@FXML@SuppressWarnings("unused")
	private Hyperlink noNewRelation;
	@FXML@SuppressWarnings("unused")
	private Separator separator2;
	@FXML@SuppressWarnings("unused")
	private HBox showElementSection;
	@FXML@SuppressWarnings("unused")
	private Hyperlink showReference;

	@FXML@SuppressWarnings("unused")
	private HBox ignoreSection;
	@FXML@SuppressWarnings("unused")
	private Hyperlink ignoreLine;

	private TextEditSupport.FixValuesEditorBinding<IElement> selector;
	
	/**
	 * Returns true only when the active area is a DataMergerPreView whose data is not yet
	 * processed and the table has a focused cell. The click on a line anchors a plain context at
	 * the row, the context menu a table context at the table; either way the table context is
	 * the one of the clicked table.
	 */
	public boolean reconnect(JobContext ctx) {

		this.ctx2 = ctx instanceof TreeTableJobContext<?> ? (TreeTableJobContext<?>) ctx
				: new TreeTableJobContext<>(((TreeTableRow<?>) ctx.getAnchor()).getTreeTableView());

		IActivatable active = GeneralUIObservables.activeArea.get();
		if (active instanceof DataMergerPreView){
			DataMergerPreView view = (DataMergerPreView) active;
			controller = view.controller;
			// if the data is processed (and/or merged) any changes should be locked
			if (controller.isDataProcessed()){
				return false;
			}
			// it's necessary to pass this instance to the dialog content
			getNode().getProperties().put(ImportController.class, controller);
			// The controller is already stored in the node properties at this point, even if the
			// cell checks below return false.
			cell = (CellWrapper) ctx2.getPrimaryCell();
			if (cell != null){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	@Override
	protected void opened(){
		 // adjust explicit position
		targetBounds.setBounds(0,0,0,0);
		super.opened();
	}

	/**
	 * Requires a prior successful reconnect, because cell is dereferenced without a null check.
	 * Status, table context and controller are published in the node properties so the dialog
	 * content can read them. All optional sections are hidden first so that each call shows only
	 * what the current status allows.
	 */
	public void refresh() {

		CellStatus status = cell.getStatus();
		getNode().getProperties().put(CellStatus.class,status);
		getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY,status);
		getNode().getProperties().put(TABLE_CONTEXT,ctx2);
		statusColor.setId(status.getStateId());
		statusLabel.setText(status.title);
		setActivitiesInvisible();

		if (status.getType() != null){

			if (status.isLineNotSuspectOrToBeIgnored()){
				int assState = status.getAssignmentState();
				boolean showSep2 = false; // toggle the separator in case of visibility for any of the sections
				int delState = status.getDeletionState();
				// A deletion state of 1 offers keeping the element; any other non-zero value
				// offers undoing the keep.
				if (delState != CellStatus.NOT_IS_OR_WAS_DELETED){
					switchVisible(deletedSection,true);
					deleted.setText((delState == CellStatus.IS_DELETED ? I18NKeys.keepElement : I18NKeys.undoKeep).getText());
					showSep2 = true;
				}
				if (status.isNotOriginalValue()){
					switchVisible(toOrigSection,true);
					resetToOrigLabel.setText(status.getOriginal());
					showSep2 = true;
				}
				if (status.isNotImportedValue()){
					switchVisible(toImportedSection,true);
					resetToImpLabel.setText(status.getImported());
					showSep2 = true;
				}
				// Assignment state 1 means exactly one valid candidate and 2 means several. Any
				// positive state shows the section and the separator.
				if (assState > CellStatus.NO_CANDIDATE){
					switchVisible(assignToSection,true);
					showSep2 = true;
					if (status.isAssignToNewCandidate()){
						assignTo.setText(I18NKeys.newElement.getText());
						assignToElement.setText("");
						if (selector != null){
							selector.unconnect(); // avoid memory leaking 
						}
					}else if (assState > CellStatus.NO_CANDIDATE){
						List<IElement> candidates = status.getValidCandidates();
						if (assState == CellStatus.HAS_ONE_CANDIDATE){
							// Relies on state 1 guaranteeing a non-empty candidate list; an empty
							// list throws IndexOutOfBoundsException here.
							IElement el = candidates.get(0); // exactly one candidate
							assignTo.setText(new I18NMessage(I18NKeys.selectAssignTo,el.getStringValue()).getText());
							// The single candidate is stored under ELEMENT_KEY, the same key that
							// assignTo(IElement) uses for a chosen element.
							assignTo.getProperties().put(DynamicJobContext.ELEMENT_KEY, el);
							assignToElement.setText("");
							if (selector != null){// avoid memory leaking 
								selector.unconnect(); 
							}
						}else if (assState == CellStatus.HAS_MULTIPLE_CANDIDATES){
							// create a selector box with the valid candidates
							assignTo.setText(I18NKeys.selectAssignTo.getText());
							assignToElement.setText(I18NKeys.assignToMulti.getText());
							ObjectProperty<IElement> prop = new SimpleObjectProperty<IElement>();
							// The selector is created anew on each call that sees several
							// candidates. Its candidate supplier returns the list captured at that
							// call.
							if (selector != null){// avoid memory leaking 
								selector.unconnect();
							}
							selector
							= TextEditSupport.fixValuesEditor(assignToElement, prop, 
									v1 -> candidates,
									(e1) -> assignTo(e1),
									I18NKeys.assignToMulti
							);
						}
					}
				}

				if (status.canUnrelate() || status.canUnassign()){
					switchVisible(unAssignSection,true);
					showSep2 = true;
					if (status.canUnrelate()){
						// depending on its state it may be necessary to create a new relation
						unassign.setText(new I18NMessage(status.wrapper.dontRelate() ? I18NKeys.doRelate : I18NKeys.donotRelate,
								status.getElement()).getText());
					}else if (status.canUnassign()){// assignment exists
						unassign.setText(new I18NMessage(I18NKeys.unassign,status.getType().getName()).getText());
					}
				}

				if (status.canSwitchCreationNewElements()){
					switchVisible(noNewRelSection,true);
					noNewRelation.setText(new I18NMessage(status.canCreateNewElements() ? I18NKeys.dontCreateRelated : I18NKeys.dontCreateRelatedUndo,status.getType().getName()).getText());
					showSep2 = true;
				}

				// The separator appears only if at least one section above became visible.
				if (showSep2){
					switchVisible(separator2,true);
				}

				// possible hints to reference view
				if (controller.hasReferenceViews(status)){
					switchVisible(showElementSection,true);
					if (status.hasElement()){
						showReference.setText(I18NKeys.showElementInRefView.getText());
					}else if (assState == CellStatus.HAS_ONE_CANDIDATE){
						showReference.setText(I18NKeys.showCandidateInRefView.getText());
					}else if (assState == CellStatus.HAS_MULTIPLE_CANDIDATES){
						showReference.setText(I18NKeys.selectCandidatesInRefView.getText());
					}
				}
			}
		}

		if (!status.cell.line.suspect && !status.cell.line.typeFilterDoesNotMatch){// only non-suspect lines matching the type filter can be ignored

			switchVisible(ignoreSection,true);
			if (status.cell.line.ignored){
				ignoreLine.setText(I18NKeys.activateAgain.getText());
			}else{
				ignoreLine.setText(I18NKeys.ignoreLine.getText());
			}
		}
	}

	/**
	 * Select one assignment out of a list of possible assignments.
	 *
	 * @param el selection representative
	 */
	private void assignTo(IElement el){
		// Passes the chosen element to the menu entry's job through ELEMENT_KEY before running it.
		// A MenuEntry must already be stored under MenuEntry.class, or entry.run() throws a
		// NullPointerException.
		assignTo.getProperties().put(DynamicJobContext.ELEMENT_KEY, el);
		MenuEntry entry = (MenuEntry) assignTo.getProperties().get(MenuEntry.class);
		entry.run();
	}

	private void setActivitiesInvisible(){
		switchVisible(deletedSection,false);
		switchVisible(toOrigSection,false);
		switchVisible(toImportedSection,false);
		switchVisible(assignToSection,false);
		switchVisible(unAssignSection,false);
		switchVisible(noNewRelSection,false);
		switchVisible(separator2,false);
		switchVisible(showElementSection,false);
		switchVisible(ignoreSection,false);
	}

	/**
	 * Unmanaged nodes take no layout space, so a hidden section leaves no gap in the dialog.
	 */
	private void switchVisible(Node node,boolean state){
		node.setManaged(state);
		node.setVisible(state);
	}
}
