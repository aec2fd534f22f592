package de.evbenia.tableview.ui.config.facades;

import de.evbenia.core.actions.ActionDistributor;
import de.evbenia.core.actions.OnCellClickAction;
import de.evbenia.core.bindings.FieldObservingObjectProperty;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.facades.IFacade;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.core.ui.IImageNames;
import de.evbenia.tableview.ui.config.jobs.EditColumnRuleJob;
import de.evbenia.tableview.ui.config.jobs.InsertColumnsJob;
import de.evbenia.views.table.entities.ColumnDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.paint.Color;

public class ColumnFacade
	implements IRuleFacade, IChangeListener, IFacade<ColumnDescription>, IImageNames {

	protected ColumnDescription desc;

	public final ColumnsContainerFacade container;

	/**
	 * Reference to the {@link HeadlineFacade}, observing its visibility.
	 */
	public FieldObservingObjectProperty<HeadlineFacade> hl = 
			new FieldObservingObjectProperty<>(hl -> hl.visible, true);
		
	private NavRuleManager linkRuleMgr;
	
	private LinkFacade linkRuleFacade;
	
	private final NavRuleManager ruleMgr;

	private BooleanProperty editEnabled = new SimpleBooleanProperty();

	private BooleanProperty dontShow = new SimpleBooleanProperty();

	private final BooleanBinding editable;

	/** indicates that a template change is in progress */
	public boolean isTemplateChange;


	private boolean refreshing;
	

	public Set<VariableDefinition> varsToUpdate;

	public ColumnFacade(ColumnDescription desc, ColumnsContainerFacade container) {
		this.desc = desc;
		this.container = container;

		this.ruleMgr = new NavRuleManager(container.controller.ctx);
		this.ruleMgr.setBaseType(container.getTd());
		this.ruleMgr.addListener(this);
		hl.addListener(o -> container.adaptColumnVisibility(this));
		
		// set update conditions
		this.ruleMgr.mmChangeTrigger.addListener(mmChangeListener);
		this.ruleMgr.varChangeTrigger.addListener(varChangeListener);
		if (hasLinkRule()) {
			linkRuleMgr.mmChangeTrigger.addListener(mmChangeListener);
			linkRuleMgr.varChangeTrigger.addListener(varChangeListener);
		}
		
		this.editable = this.editEnabled.and(this.dontShow.not());

		// set initial state
		ruleMgr.enablement = enablement();
		ruleMgr.formatChanged.addListener(v -> {
			if (!refreshing) {
				container.controller.updateColumnContent(this, false);
			}
		});
	}

	public BooleanBinding editableProperty() {
		return editable;
	}


	public ObservableValue<? extends Number> prefWidth() {
		HeadlineFacade headline = getHl();
		return headline != null ? headline.width : null;
	}


	public boolean isEditable() {
		return editable.get();
	}

	/**
	 * Note that editability has three conditions: <li>The column edit flag is NOT
	 * set to true. <li>The type of the column is marked unmodifiable. <li>The
	 * column is temporary (notEditable should be true while temp. notEditable
	 * property be changed only after commit)
	 */
	public boolean setEditEnabled(boolean newValue, boolean showErrorMessage) {
		boolean old = editEnabled.get();
		if (refreshing || (old != newValue && (!newValue || checkEditability(showErrorMessage)))) {
			editEnabled.set(newValue);
		}
		return old ^ editEnabled.get();
	}

	public boolean dontShow() {
		return dontShow.get();
	}

	public void setDontShow(boolean dontShow) {
		this.dontShow.set(dontShow);
	}

	@Override
	public ColumnDescription getElement() {
		return desc;
	}

	public Color getBGColor() {
		return container.getBGColor();
	}

	/**
	 * @return true if {@link IEvalResultFormatter} is
	 *         {@link ToStringFormatter} and
	 *         {@link ToStringFormatter#multiLine} is true
	 */
	public boolean isMultiline() {
		IEvalResultFormatter formatter = ruleMgr.getFormatter();
		if (formatter instanceof ToStringFormatter && ((ToStringFormatter) formatter).multiLine.get()) {
			return true;
		}
		return false;
	}

	public String getTempHeadlineName() {
		return I18NMessages.getMessage(I18NKeys.tempColumnName);
	}

	public HeadlineFacade getHl() {
		return hl.get();
	}

	public TypeDefinition getTd() {
		return container.getTd();
	}

	public ParsedRule getParsedRule() {
		return ruleMgr.getParsedRule();
	}

	public TypeDefinition getResultingType() {
		return getParsedRule().getResultingType();
	}

	public PropertyDefinition getResultingPropDef() {
		return getParsedRule().getResultingPropDef();
	}
	
	public boolean isNumberTarget() {
		return getParsedRule().isNumericRule();
	}

	// checks whether the property addressed by the rule can be edited, optionally reporting why not
	public boolean checkEditability(boolean showMsg) {
		EditabilityCheckResult result = EditabilityTester.testPropertyEditability(this.getPath(), false);
		if (showMsg && result.error != null) {
			Message msg = Message.createInfoMessage(EvaluationMessage.CannotEdit);
			msg.secondLineKey = new I18NMessage(result.error, new Object[] { result.param });
			Logger.logMessage(msg);
		}
		return result.isEditable();
	}

	private ChangeTrigger.Listener<Void> mmChangeListener = new ChangeTrigger.Listener<Void>() {

		@Override
		public void changed(ChangeTrigger<Void> v) {
			ruleMgr.updateFormatter();
			container.controller.persistTableDescription();
		}

	};

	private ChangeTrigger.Listener<VariableDefinition> varChangeListener = new ChangeTrigger.Listener<VariableDefinition>() {

		@Override
		public void changed(ChangeTrigger<VariableDefinition> trigger) {
			VariableDefinition var = trigger.getData();
			// has this var been changed in its elements?
			if (container.controller.varController.validationCtx.variables.contains(var)) {
				if (varsToUpdate == null) {
					varsToUpdate = new HashSet<>();
				}
				varsToUpdate.add(var);
			}
			// otherwise check if this var is used in this rule
			// a change of a variable name don't need any reformatting as the validator has
			// updated the text...
			if (!ruleMgr.updateFormatter()) {
				// ... but simply reassigning a var to the rule requires a reevaluation only
				// this will cover also a change of a substitution
				container.controller.updateColumnContent(ColumnFacade.this, false);
			}
		}
	};


	public NavRuleManager getLinkRuleMgr() {
		if (linkRuleMgr == null) {
			linkRuleMgr = new NavRuleManager(container.controller.ctx);
			linkRuleMgr.setBaseType(getTd());
			linkRuleMgr.mmChangeTrigger.addListener(mmChangeListener);
			linkRuleMgr.varChangeTrigger.addListener(varChangeListener);
		}
		return linkRuleMgr;
	}
	
	/**
	 * @return true if column has a navigation rule
	 */
	public boolean hasLinkRule() {
		if (linkRuleMgr != null && !linkRuleMgr.getText().isEmpty()) {
			return true;
		}
		return false;
	}
	
	
	public LinkFacade getLinkRuleFacade() {
		if (linkRuleFacade == null) {
			linkRuleFacade = new LinkFacade(getLinkRuleMgr(), this);
		}
		return linkRuleFacade;
	}
	

	/**
	 * Generates a command from the rule for this column
	 * 
	 * @param base the base element for the calculation
	 * @return the command (which is a string describing an URL or a path)
	 */
	public String getCommand(EvaluationResultSegment base) {
		try {
			List<IElement> result = Evaluator.evaluateElement(base, linkRuleMgr.getCorrectPath(), base.lineContext);
			if (result.isEmpty()) {
				return "";
			}
			return result.get(0).getStringValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public void openLink(String cmd) {
		try {
			List<String> command = new ArrayList<>();
			boolean windows = isWindowsSystem();
			if (windows) {
				command.add("cmd");
				command.add("/c");
				// only if this is a command and not a simple path
				if (cmd.contains(":") && cmd.indexOf(":") != 1) {
					command.add("start");
				}
			} else if (isLinuxSystem() && cmd.contains(":")) {
				command.add("xdg-open");
			}
			if (command.isEmpty()) {
				Logger.showMessage(new I18NWrapper("Your operating system does not support starting external processes."));
			} else {
				if (cmd.contains(" ") && cmd.startsWith("http")) {
					cmd = ResourceManager.createResource(cmd).getFullPath();
				}
				if (windows) {
					cmd = cmd.replace("\"", "");
					if (cmd.contains(" ")) {
						cmd = "\""+cmd.replace("%", "")+"\"";
					} else {
						cmd = escapeForCmd(cmd);
					}
				}
				command.add(cmd);
				new ProcessBuilder(command).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String escapeForCmd(String arg) {
		StringBuilder sb = new StringBuilder(arg.length());
		for (char c : arg.toCharArray()) {
			if ("^&|<>()%!".indexOf(c) >= 0) {
				sb.append('^');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static boolean isWindowsSystem()
	{
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("windows") >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isLinuxSystem()
	{
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("linux") >= 0) {
			return true;
		}
		return false;
	}
	
	public void refresh() {
		refreshing = true;
		if (desc != null) {
			ruleMgr.setInitialText(desc.path);
			setEditEnabled(desc.isEditEnabled && checkEditability(false), false);
			alignment.set(desc.getAlignmentIndex());
			ruleMgr.setFormat(desc.format);
			ruleMgr.no0Values = desc.no0Values;
			if (!desc.link.isBlank()) {
				getLinkRuleMgr().setInitialText(desc.link);
			}
			action = (OnCellClickAction) ActionDistributor.getDefault().getAction(OnCellClickAction.class, desc.action);
		} else {
			setEditEnabled(false, false);
		}
		refreshing = false;
	}

	public boolean commitChanges() {
		if (desc == null) {
			desc = new ColumnDescription();
		}
		String path = ruleMgr.getTextForSave();
		desc.path = path;
		if (path.isEmpty()) {
			setEditEnabled(false, false);
			setAlignmentIndex(0);
		}
		desc.isEditEnabled = editEnabled.get();
		desc.setAlignmentIndex(getAlignmentIndex());
		desc.format = ruleMgr.getFormat();
		desc.no0Values = ruleMgr.no0Values;
		if (linkRuleMgr!=null) {
			desc.link = linkRuleMgr.getTextForSave();
		}
		desc.action = action != null 
				? action.id : null;
		return true;
	}

	public BooleanExpression enablement() {
		return container.controller.getEditableProperty();
	}

	public NavRuleManager getRuleManager() {
		return ruleMgr;
	}

	public UndoManager getUndoManager() {
		return container.controller;
	}

	public List<ColumnFacade> getSiblingList() {
		return container.columns;
	}

	public boolean isTemporary() {
		return getHl().isTemporary;
	}

	/**
	 * @param old
	 * @param current
	 */
	public void applyEdit(String old, String current) {
		ColumnFacade facade = this;
		HeadlineFacade tempHl = getHl();
		if (tempHl.isTemporary) {
			// set path again so that after insert created column has old content
			ruleMgr.setInitialText(old);
			// create a column and open it in column edit mode
			JobContext insertCtx = new JobContext(tempHl);
			insertCtx.queue = true;
			InsertColumnsJob job = (InsertColumnsJob) InsertColumnsJob.COMMAND.execute(insertCtx);
			tempHl = job.hls.get(0);
			// a heading typed into the placeholder goes to the created column, too
			if (!getHl().getName().equals(getTempHeadlineName())) {
				tempHl.setName(getHl().getName());
				FXRunner.run(() -> getHl().setKey(I18NKeys.tempColumnName));
			}
			facade = container.controller.getColumn(getTd(), tempHl);
			// apply current rule text
			facade.getRuleManager().applyText(current);
		} else {
			// simply adapt the rule, container will do the rest...
			JobContext ctx = new JobContext(this);
			ctx.params = old;
			EditColumnRuleJob.COMMAND.execute(ctx);
		}
	}

	/**
	 * @param var
	 */
	public boolean setVariableDefinition(VariableDefinition var) {
		try {
			boolean good = var.getCorrectPath().getBaseType() == ruleMgr.getBaseType();
			if (good) {
				ruleMgr.applyText(var.getName());
			}
			return good;
		} catch (NullPointerException e) {
			return false;
		}
	}


	public final IntegerProperty alignment = new SimpleIntegerProperty(0) {
		// indices outside 0..8 fall back to 2 for numeric rules, otherwise 0
		@Override
		public void set(int index) {
			if (index >= 0 && index < 9) {
				super.set(index);
			} else {
				super.set(isNumberTarget() 
						? 2 
						: 0);
			}
		}
	};
	
	public int getAlignmentIndex() {
		return alignment.get();
	}

	/**
	 * @param index the index of the new selection
	 * @return true if was changed
	 */
	public boolean setAlignmentIndex(int index) {
		int old = alignment.get();
		alignment.set(index);
		if (old != alignment.get()) {
			return true;
		}
		return false;
	}

	public String getAlignment() {
		int index = alignment.get();
		return index != 0 ? ColumnDescription.alignments[index] : null;
	}


	public OnCellClickAction action;
	
	public void setAction(OnCellClickAction action) {
		OnCellClickAction old = this.action;
		if (old != action) {
			this.action = action;
			container.controller.columnActionChanged(this, old);
		}
	}
	
	@Override
	public String toString() {
		return "CF: "+ruleMgr.getText();
	}
}
