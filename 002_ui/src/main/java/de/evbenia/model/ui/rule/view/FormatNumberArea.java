package de.evbenia.model.ui.rule.view;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

/**
 * This is the formatting configuration area for {@link NumberFormatter}. It combines an editable format-string
 * with a change of the locale and optionally shows a check-box for values equal 0.
 */
public class FormatNumberArea extends AbstractPresenter {

	/** Used set of internationalized messages. */
	private II18nMsg msg, no0Msg;

	/**
	 * Shows the format string for the used format - e.g '0.00' for a defined comma precision.
	 */
	@FXML
	private TextField format;

	/** Shows all available locales. */
	@FXML
	private ChoiceBox<String> locale;

	/** Defines whether to show 0 values as numbers or not. */
	@FXML
	private CheckBox showNo0Values;

	/**
	 * Ctor forwarding to super class.
	 * 
	 * @param msg being the used set of internationalized messages
	 * @param no0Msg being the {@link II18nMsg} for the 0-values box - can be null
	 */
	public FormatNumberArea(final II18nMsg msg, final II18nMsg no0Msg) {
		super("fxml/tableview/config/format-number-area.fxml");
		this.msg = msg;
		this.no0Msg = no0Msg;
	}

	@Override
	protected void initializeContent() {
		// Without a message for the zero-values box, the box is hidden. setManaged(false) also
		// frees its layout space.
		if (no0Msg == null) {
			showNo0Values.setManaged(false);
			showNo0Values.setVisible(false);
		}
		EditSupport.addBGClickListener(getNode());
	}

	/**
	 * Connects to the provided formatter via two-way-binding.
	 * 
	 * @param formatter being the used instance responsible for formatting
	 */
	public void setFormatter(final NumberFormatter formatter) {
		// The result is unused. The call only has to make the node and its fields available before
		// binding.
		getNode();
		format.promptTextProperty().bind(formatter.defaultFormat);
		final EditSupport.TextFieldBinding support = EditSupport.connect(format, formatter.patternProperty, null,
				msg, formatter.enablement());
		support.takeoverPrompt = true;
		// The choice box offers formatter.getLocales() as its items.
		EditSupport.connect(locale, formatter.localeProperty, formatter.getLocales(), null, null, msg,
				formatter.enablement());
		// The check-box is connected only when a message exists, matching the hidden box in
		// initializeContent.
		if (no0Msg != null)
			EditSupport.connect(showNo0Values, formatter.no0Values, null, no0Msg, formatter.enablement());
	}

}
