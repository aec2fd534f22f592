package de.evbenia.tableview.ui.view.dialogs;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CreateMultipleElementsController;

import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.util.converter.NumberStringConverter;

/**
 * This dialog is used to create multiple objets at once. Use the {@link #initialize(TreeLine, TreeStructure)}
 * method to prepare the dialog and then use the dialog as model dialog.
 *
 */
public class CreateMultipleElementsDialog extends WorkbenchWindow {
	
	/** The VBox containing the radio buttons for selection. */
	@FXML
	private VBox typeSelectionArea;
	
	/** The RadioButton ToggleGroup to select one of the possibleTypes. */
	@FXML
	private ToggleGroup toggleGroup;
	
	/** The number (TextField) how often to object shall be created. */
	@FXML
	private TextField howManyTextField;
	
	/** The OK button. */
	@FXML
	private Button okButton;
	
	/** Sample toggle button. */
	@FXML
	private RadioButton typeRadioButton;
	
	/** Central controller for creating new elements. */
	private CreateMultipleElementsController controller;
	
	/** Button Matcher method. */
	private BiFunction<TypeDefinition, Node, Boolean> buttonMapper = (t,n) -> {
		// Matches by identity: a button belongs to a type only if its user data is that same
		// TypeDefinition instance, not an equal one.
		return t == n.getUserData() ? Boolean.TRUE : Boolean.FALSE;
	};
	
	/** Button Factory method. */
	private Function<TypeDefinition, RadioButton> buttonFactory = (TypeDefinition td) -> {
		RadioButton node = new RadioButton(td.getName());
		node.setUserData(td);
		// A button joins the toggle group only while it has a parent. When the binding removes it,
		// it leaves the group, so a removed button cannot stay the selected toggle.
		node.parentProperty().addListener((ObservableValue<? extends Parent> observable, 
				Parent oldParent, Parent newParent) -> {
			node.setToggleGroup(newParent != null ? toggleGroup : null);	
		});
		return node;
	};
	
	/**
	 * Prepares this dialog for use. Use as primary method.
	 * 
	 * @param line
	 *            The line the model element belongs to.
	 * @param tree
	 *            The ModelTreeTable.
	 * @return Calls {@link CreateMultipleElementsController#initialize(TreeLine, TreeStructure)} method of central 
	 * controller.
	 */
	public boolean initialize(TreeLine line, TreeStructure tree) {
		// The controller is only assigned in initializeContent, so getNode() has to come first or
		// controller would still be null here.
		getNode();
		return controller.initialize(line, tree);
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Prepares the model @FXML attributes (buttons!) for binding, creates {@link #controller} and binds to it.
	 */
	@Override
	protected void initializeContent() {
		// Drops the sample button and any toggles from the FXML, so only buttons bound to
		// controller.types remain.
		typeSelectionArea.getChildren().clear();		
		toggleGroup.getToggles().clear();
		
		controller = new CreateMultipleElementsController();
		
		ListBinding.bindFx(controller.types, typeSelectionArea.getChildren(), 
				buttonFactory, 
				buttonMapper);
		
		//Bind amount from/to view
		Bindings.bindBidirectional(howManyTextField.textProperty(), controller.amount, new NumberStringConverter());
		
		//Bin selected type from/to view.
		toggleGroup.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) -> {
			// Deselecting all toggles passes null, which clears the controller's selection.
			controller.setSelected(newToggle != null ? (TypeDefinition) newToggle.getUserData() : null);
		});
		
		//Bind handlers.
		howManyTextField.setOnAction((t) -> {
			// Pressing Enter in the amount field acts like clicking OK.
			okButton.fire();
		});
		
		okButton.setOnAction((t) -> {
			// The dialog closes first. Creation then runs on a new thread, so the UI does not wait
			// for it.
			close();
			ExecutionEngine.runInNewThread(() ->{
				controller.createNewElements();
			});
		});
	}
	
	/** 
	 * {@inheritDoc}
	 * <p>
	 * Selects the previously selected RadioButton (or the first one) and selects
	 * all text in the editable {@link #howManyTextField}.
	 */
	@Override
	protected void opened() {
		super.opened();
		
		// With no selected toggle, indexOf gives -1, which is raised to 0, so the first button
		// gets selected. With no toggles at all, the next line gives min(0, -1) = -1 and nothing
		// is selected.
		int index = Math.max(0, toggleGroup.getToggles().indexOf(toggleGroup.getSelectedToggle()));
		index = Math.min(index, toggleGroup.getToggles().size() -1);
		
		if(index >= 0) {
			toggleGroup.selectToggle(toggleGroup.getToggles().get(index));
		}
		
		//Set focus on text
		howManyTextField.selectAll();
		howManyTextField.requestFocus();
	}
}
