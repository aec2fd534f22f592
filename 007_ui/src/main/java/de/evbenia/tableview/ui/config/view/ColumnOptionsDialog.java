/*
 * Lets the user edit a column's link rule and its value format. reconnect takes the column facade
 * from the job context anchor and binds the window title to the headline name, so it has to run
 * before initializeContent, which reads the facade. A listener on the rule manager's formatter
 * then picks a date, number or plain-text format editor matching the formatter's type, reusing the
 * current editor when the type is unchanged, and hides the format pane for any other formatter.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.ui.rule.view.FormatDateArea;
import de.evbenia.model.ui.rule.view.FormatNumberArea;
import de.evbenia.model.ui.rule.view.FormatStringArea;
import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LinkFacade;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

/**
 * Dialog that allows to configure column properties.
 */
public class ColumnOptionsDialog extends WorkbenchWindow {
	
	private ColumnFacade facade;
	private AbstractPresenter formatArea;
	public final StringProperty titleParam = new SimpleStringProperty("");
	
	@FXML private StackPane formatPane;
	@FXML private StackPane linkField;
	@FXML private TextField dblClckNavRule;
	@FXML private TextField dblClckNavRule2;
	private NavRuleField<LinkFacade> linkRuleField;

	public boolean reconnect(JobContext ctx) {
		// Only the first call resolves the facade; later calls keep it, and the result is always
		// true.
		if(facade == null) {
			// bind title
			facade = (ColumnFacade) PropertyUtil.findPropertyValue(ctx.getAnchor(), DynamicJobContext.ELEMENT_KEY);
			// Runs at once and on each headline change: a present headline drives the title, while
			// a null one detaches the title and leaves its last value in place.
			BindUtils.addAndRunListener(facade.hl, (ChangeListener<HeadlineFacade>) (o,was,hl) -> {
				if(hl != null)
					titleParam.bind(hl.name);
				else
					titleParam.unbind();
			});
		}
		return true;
	}
	
	@Override
	protected void initializeContent() {
		// set up link
		linkRuleField = new NavRuleField<LinkFacade>();
		linkField.getChildren().setAll(linkRuleField.getNode());
		
		linkRuleField.setItem(facade.getLinkRuleFacade());
		
		// set up formatting as soon as a formatter is available
		BindUtils.addAndRunListener(facade.getRuleManager().formatterProperty(),
			(ChangeListener<IEvalResultFormatter>)
			(o,old,formatter) -> {
			// Deferred through FXRunner.runLater, so the pane is rebuilt after the listener
			// returns, including for the initial run from addAndRunListener.
			FXRunner.runLater(() -> {
				boolean showFormat = false;
				if(formatter instanceof DateFormatter) {
					if(!(formatArea instanceof FormatDateArea))
						formatArea = new FormatDateArea(ViewConfigUndoEventKey.columnFormatChanged);
					((FormatDateArea)formatArea).setFormatter((DateFormatter) formatter);
					showFormat = true;
				} else if(formatter instanceof NumberFormatter) {
					if(!(formatArea instanceof FormatNumberArea))
						formatArea = new FormatNumberArea(ViewConfigUndoEventKey.columnFormatChanged,
								ViewConfigUndoEventKey.no0ValuesChanged);
					((FormatNumberArea)formatArea).setFormatter((NumberFormatter) formatter);
					showFormat = true;
				} else if(formatter instanceof ToStringFormatter) {
					if(!(formatArea instanceof FormatStringArea))
						formatArea = new FormatStringArea(ViewConfigUndoEventKey.columnMultilineChanged);
					((FormatStringArea)formatArea).setFormatter((ToStringFormatter) formatter);
					showFormat = true;
				}
				// With a null or unrecognised formatter the pane is neither visible nor managed,
				// so it takes no layout space; its old children stay but are hidden, and
				// fitOptimalSize then resizes the window to the new content.
				formatPane.setManaged(showFormat);
				formatPane.setVisible(showFormat);
				if(showFormat)
					formatPane.getChildren().setAll(formatArea.getNode());
				fitOptimalSize();
			});
		});
	}

}
