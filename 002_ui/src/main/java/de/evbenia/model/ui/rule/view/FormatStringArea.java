package de.evbenia.model.ui.rule.view;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

/**
 * This is the formatting configuration area for {@link ToStringFormatter}. This view only allows to specify
 * whether the string is shown multi-lined or not.
 */
public class FormatStringArea extends AbstractPresenter {

	/** Used set of internationalized messages. */
	private II18nMsg msg;

	/** State of toggle. */
	@FXML
	private CheckBox multiline;

	/**
	 * Ctor forwarding to super class.
	 * 
	 * @param msg being the used set of internationalized messages
	 */
	public FormatStringArea(final II18nMsg msg) {
		super("fxml/tableview/config/format-string-area.fxml");
		this.msg = msg;
	}

	/**
	 * Unlike the date and number areas, no background click listener is added.
	 */
	@Override
	protected void initializeContent() {}

	/**
	 * Connects to the provided formatter via two-way-binding.
	 * 
	 * @param formatter being the reference used for converting values
	 */
	public void setFormatter(final ToStringFormatter formatter) {
		// The result is unused. The call only has to make multiline available before it is
		// connected.
		getNode();
		// formatter.enablement() controls whether the check-box can be edited.
		EditSupport.connect(multiline, formatter.multiLine, null, msg, formatter.enablement());
	}

}
