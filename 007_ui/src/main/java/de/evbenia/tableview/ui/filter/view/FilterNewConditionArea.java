/*
 * Presenter for a filter section that has no type yet. It offers the controller's remaining types
 * in a combo box and sets the chosen type on its ViewTypeFilterFacade, tagging its node with that
 * facade.
 */
package de.evbenia.tableview.ui.filter.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.ComboBoxSupport;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.filter.control.ViewTypeFilterFacade;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

public class FilterNewConditionArea extends AbstractPresenter
{
	//
	// tags for connection
	//
	
	private ViewTypeFilterFacade facade;

	//
	// view
	//
	
	@FXML
	private ComboBox<TypeDefinition> availableTypes;
	
	boolean initialized;
	
	//
	// constructor
	//

	public FilterNewConditionArea (ViewTypeFilterFacade facade)
	{
		super("fxml/tableview/filter/filter-new-condition-area.fxml");		
		this.facade = facade;
	}

	protected void initializeContent ()
	{
		getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);
		
		setAvailableTypes();
		ComboBoxSupport.prepareOptionsCells(availableTypes, td -> td.getName()); 
		// Only the first choice counts. setTd is deferred through runLater, so the section change
		// happens outside the combo box's action handler.
		availableTypes.setOnAction(e ->
			{
				if (facade.getTd() == null && availableTypes.getValue() != null)
					FXRunner.runLater(() -> facade.setTd(availableTypes.getValue()));
			});
	}

	/**
	 * Lets the node be reused for another facade: the node is retagged and the choices are
	 * reloaded.
	 */
	public void setFacade (ViewTypeFilterFacade facade)
	{
		this.facade = facade;
		getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);
		setAvailableTypes();
	}
	
	private void setAvailableTypes ()
	{
		// The value is cleared first, so an old choice does not remain selected against the new
		// item list.
		availableTypes.setValue(null);
		availableTypes.setItems(facade.controller.remainingTypes);
	}
}
