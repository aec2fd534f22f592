package de.evbenia.model.ui.rule.view;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.evaluation.formatting.DateFormatter;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * This is the formatting configuration area for {@link DateFormatter}. It just displays a format-string whose
 * prompt text shows the default format.
 */
public class FormatDateArea extends AbstractPresenter {

	/** Used set of internationalized messages. */
	private final II18nMsg msg;

	/** Shows the format pattern as specified in {@link DateFormatter}. */
	@FXML
	private TextField format;

	/**
	 * Ctor forwarding to super class.
	 * 
	 * @param msg being the used set of internationalized messages
	 */
	public FormatDateArea(final II18nMsg msg) {
		super("fxml/tableview/config/format-date-area.fxml");
		this.msg = msg;
	}

	@Override
	protected void initializeContent() {
		EditSupport.addBGClickListener(getNode());
	}

	/**
	 * Connects to the provided formatter via two-way-binding.
	 * 
	 * @param formatter being the linked instance responsible for formatting dates
	 */
	public void setFormatter(final DateFormatter formatter) {
		// The result is unused. The call only has to make the node and its @FXML fields available
		// before format is bound.
		getNode();
		final EditSupport.TextFieldBinding support = EditSupport.connect(format, formatter.patternProperty, null,
				msg, formatter.enablement());
		// takeoverPrompt is set on the returned binding after connecting.
		support.takeoverPrompt = true;
		// The prompt follows defaultFormat, so an empty pattern shows the default format.
		format.promptTextProperty().bind(formatter.defaultFormat);
	}

}
