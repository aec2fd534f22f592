/*
 * Shows one history filter as an editable row. The constructor stores the shared connector and the
 * filter, and initializeContent binds four text fields to the filter's properties and wires the
 * delete button. Proposals come from the connector and depend on the filter's current type and
 * property, so a choice in one field changes what the next field offers.
 */
package de.evbenia.model.ui.history.view;

import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.ui.history.control.DataHistoryConnector;
import de.evbenia.model.ui.history.control.HistoryFilter;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

/**
 * View class enabling data history filters.
 */
public class DataHistoryFilterSection extends AbstractPresenter {

	// nodes managed by editor
	@FXML
	private TextField typeField;

	@FXML
	private TextField elementIdField;

	@FXML
	private TextField propertyField;

	@FXML
	private TextField changeTypeField;

	@FXML
	private Button deleteFilterButton;

	// helper fields
	private DataHistoryConnector connector;
	public final HistoryFilter filter;

	/**
	 * Constructor connected with controller and filter.
	 * 
	 * @param connector
	 * @param filter
	 */
	public DataHistoryFilterSection(DataHistoryConnector connector, HistoryFilter filter) {
		super("fxml/dialogs/data-history-filter-section.fxml");

		this.connector = connector;
		this.filter = filter;
	}

	@Override
	protected void initializeContent() {
		// The dialog's list binding matches nodes to filters by identity against this user data.
		getNode().setUserData(filter);

		// connect nodes with filter bindings (and proposal connector)
		EditSupport.connect(typeField, this, filter.type, e -> connector.getTypes(), null,
				td -> td != null ? td.getName() : "");
		EditSupport.connect(elementIdField, filter.elementId, null, null);
		// No proposals are offered while the filter has no type.
		EditSupport.connect(propertyField, this, filter.property, e -> connector.getPropertyProposals(filter), null,
				pd -> pd != null ? pd.getName() : "");
		EditSupport.connect(changeTypeField, this, filter.changeType, e -> connector.getChangeTypeProposals(filter),
				null, key -> key != null ? key.text() : "");
		
		hookActionHandlers();
	}

	// internal method

	private void hookActionHandlers() {
		deleteFilterButton.setOnAction(e -> {
			// If this removes the last filter, the connector adds a fresh empty one.
			connector.removeFilter(filter);
		});
	}

}
