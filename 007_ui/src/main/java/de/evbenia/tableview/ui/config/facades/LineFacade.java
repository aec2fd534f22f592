package de.evbenia.tableview.ui.config.facades;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.jobs.EditLineRuleJob;
import de.evbenia.views.table.entities.LineDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * Wrapper for a line rule allows editing as
 * well as additional data (eg. color) and 
 * view logic (eg. editability).
 *
 */
public class LineFacade extends ManagedElement implements IRuleFacade, IChangeListener {
	
	/**
	 * Separates the tokens of the relEdit string, which holds pairs "typeId,level,typeId,level".
	 */
	private static final String SEP = ",";
	
	/**
	 * Underlying description.
	 */
	public LineDescription desc;
	
	/**
	 * Contextual controller for this rule.
	 */
	public final TableConfigController controller;
		
	/**
	 * Manager for the path rule.
	 */
	private final NavRuleManager ruleMgr;
		
	/**
	 * Specifies, whether links from the given line is editable or not.
	 */
	private BooleanProperty editEnabled = new SimpleBooleanProperty(); 
	
	/**
	 * Hides the line and, through the editable binding below, also makes it non-editable while
	 * set.
	 */
	private BooleanProperty dontShow = new SimpleBooleanProperty(); 
	
	/**
	 * Editability considering also the dontShow flag.
	 * 
	 */
	public final BooleanBinding editable = editEnabled.and(dontShow.not());
	
	/**
	 * Background color used in GUI.
	 */
	public ObjectProperty<Color> bgColor = new SimpleObjectProperty<>();
			
	/**
	 * Specifies, how relationships of the given types below the parent-node of this line can be edited.
	 * 0: none (default, not stored)
	 */
	public Map<TypeDefinition, Integer> relEditability = new HashMap<>();
	
	/**
	 * Set while settings are refreshed from 
	 * the associated {@link LineDescription}. (see {@link #refresh(LineDescription)}).
	 */
	private boolean refreshing;
	
	/**
	 * Creates a new chain-line-rule facade.
	 * @param controller Current table controller in contextual configuration scope.
	 */
	public LineFacade(TableConfigController controller) {
		this.controller = controller;
		// Each line gets its own rule manager, bound to the controller's context.
		this.ruleMgr = new NavRuleManager(controller.ctx);
		
		ruleMgr.addListener(this);
		// After a meta model change, the new rule text is written back into the description, the
		// line content is rebuilt and the table description is persisted, in that order.
		ruleMgr.mmChangeTrigger.addListener( v -> {
			commitChanges();
			controller.updateLineContent(this);
			controller.persistTableDescription();  			
		});
	}
	
	/**
	 * Creates a copy of this line facade.
	 */
	public LineFacade copy() {
		LineFacade copy = new LineFacade(controller);
		// The base type is set before the text is applied, so the text is applied with the base
		// type already in place. The description, relEditability and dontShow are not carried over
		// to the copy.
		copy.setBaseType(ruleMgr.getBaseType());
		copy.ruleMgr.applyText(ruleMgr.getText());
		copy.editEnabled.set(editEnabled.get());
		copy.bgColor.set(copyColor(bgColor.get()));
		return copy;
	}
	
	/**
	 * Facilitates copying of colors.
	 */
	public static Color copyColor(Color orig) {
		// Returns null for a null color.
		return orig != null ? new Color(orig.getRed(), orig.getGreen(), orig.getBlue(), orig.getOpacity()) : null;
	}
	
	/**
	 * Link to global undo manager.
	 */
	@Override
	public UndoManager getUndoManager() {
		return controller;
	}
	
	/* *******************************************
	 * General accessor methods
	 */
	
	/**
	 * Returns the navigational rule manager of this line.
	 */
	public NavRuleManager getRuleManager() {
		return ruleMgr;
	}
	
	/**
	 * Use this method to check the editability of links within the rules
	 * defined in this mask.
	 */
	public BooleanBinding editableProperty() {
		return editable;
	}

	/**
	 * Whether this line shall not be shown.
	 * 
	 * @return TRUE when the line is not shown.
	 */
	public boolean dontShow() {
		return dontShow.get();
	}

	/**
	 * Getter/Setter methods
	 */
	public void setDontShow(boolean dontShow) {
		this.dontShow.set(dontShow);
	}
	public Color getBGColor() {
		return bgColor.get();
	}
	public void setBGColor(Color color) {
		bgColor.set(color);
	}
	
	/* General accessor methods
	 ***********************************************/
	
		
	/* *******************************************
	 * Provide some facades of the underlying navigation rule manager.
	 */
	
	public boolean isRootRule() {
		// The root rule is whichever line is first in the controller's line list.
		if (controller.lineRules.indexOf(this) == 0)
			return true;
		return false;
	}
	
	
	/**
	 * @see NavRuleManager#setBaseType(TypeDefinition)
	 */
	public void setBaseType(TypeDefinition td) {
		ruleMgr.setBaseType(td);
	}

	/**
	 * @see NavRuleManager#getParsedRule()
	 */
	public ParsedRule getParsedRule() {
		return ruleMgr.getParsedRule();
	}
	
	/**
	 * @see ParsedRule#getBaseType()
	 */
	public TypeDefinition getRootType() {
		return getParsedRule().getBaseType();
	}
	
	/**
	 * @see de.evbenia.model.ruleparsing.entities.parser.ParsedRule#getResultingType()
	 */
	public TypeDefinition getResultingType() {
		return getParsedRule().getResultingType();
	}

	public boolean isToMany() {
		// A line without a resulting property definition counts as not to-many.
		PropertyDefinition pd = getParsedRule().getResultingPropDef();
		if (pd != null && pd.isToMany()) 
			return true;
		return false;
	}
	
	/**
	 * Checks if this line rule is editable. If not and showMsg is set, the reason is logged as message.
	 * 
	 * @return TRUE when it is editable. FALSE otherwise.
	 */
	public boolean checkEditability(boolean showMsg) {
		EditabilityCheckResult result = EditabilityTester.testLineRuleEditability(getPath());
		
		if (showMsg && result.error != null) {
			Message msg = Message.createInfoMessage(EvaluationMessage.CannotEdit);
			msg.secondLineKey = new I18NMessage(result.error, result.param);
			Logger.logMessage(msg);
		}	
		

		return result.isEditable();
		
	}
		
	/* Provide some facades of the underlying navigation rule manager.
	 ***********************************************/
	
	/**
	 * Information can be conveyed in a single string, of from multiple properties.
	 * If set here, they will be parsed and saved as multiple properties for internal use.
	 *  
	 * @param desc now-active description. Can be null.
	 */
	public void refresh(LineDescription desc) {
		
		// While this is set, setEditEnabled applies any value without checks, so listeners fired
		// during the refresh cannot be rejected.
		this.refreshing = true;
		
		this.desc = desc;
		
		if (desc != null) {
			ruleMgr.setInitialText(desc.path);
			// The stored flag is kept only if the rule still passes the editability test. No
			// message is shown here.
			editEnabled.set(desc.isEditEnabled && checkEditability(false));
		
			/*
			 * Parse editability of relations including those from children.
			 */
			MetaModelManager mmm = controller.getMmm();
			// Parses "id,level" pairs, e.g. "5,1,7,2" gives type 5 -> 1 and type 7 -> 2. Parsing
			// stops at the first non-number, unknown type or id without a level, and the rest is
			// ignored. Earlier map entries are not cleared first.
			String[] split = desc.relEdit.split(SEP);
			int i = 0;
			while (i < split.length) {
				try {
					int index = Integer.parseInt(split[i++]);
					TypeDefinition td = mmm.getUserType(index);
					if (td != null && i < split.length) {
						relEditability.put(td, Integer.parseInt(split[i]));
						i++;
						continue;
					}
				} catch (NumberFormatException e) {
				}
				
				break;
			}
			
			// Rewrites relEdit from the map. Level 0 entries and unparsed tokens are dropped, and
			// the pair order follows the HashMap, not the input.
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<TypeDefinition, Integer> entry : relEditability.entrySet()) {
				
				if (entry.getValue() != 0) {
					if (sb.length() != 0)
						sb.append(SEP);
					
					sb.append(entry.getKey().id).append(SEP).append(entry.getValue());
				}
			}
			desc.relEdit = sb.toString();
			
			/*
			 * Set background color from the stored RGB(A) values.
			 */
			if (desc.lineColor != null) {
				// RGB is stored as 0..255 and opacity as a percentage, e.g. [255, 128, 0, 50]
				// gives red 1.0, green about 0.502, blue 0 and opacity 0.5. A 3-element array
				// means fully opaque.
				double opacity = desc.lineColor.length > 3 ? desc.lineColor[3] / 100.0 : 1.0;
				bgColor.set(new Color(
						desc.lineColor[0] / 255.0, 
						desc.lineColor[1] / 255.0, 
						desc.lineColor[2] / 255.0,
						opacity));
			}
		}
		
		this.refreshing = false;
		
	}
	
	/**
	 * 
	 * This method updates the underlying {@link LineDescription} with the settings
	 * from the contained attributes. A new description is created, when none is set.
	 *  
	 * @return True when path is at least defined.
	 */
	public boolean commitChanges() {
		
		if (desc == null)
			desc = new LineDescription();
		desc.path = ruleMgr.getTextForSave();
		desc.isEditEnabled = editEnabled.get();
		
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<TypeDefinition, Integer> entry : relEditability.entrySet()) {
			
			if (entry.getValue() != 0) {
				if (sb.length() != 0)
					sb.append(SEP);
				
				sb.append(entry.getKey().id).append(SEP).append(entry.getValue());
			}
		}
		desc.relEdit = sb.toString();
		
		/*
		 * Store bg-color. Opacity is only stored, if not fully opaque.
		 */
		Color color = getBGColor();
		if (color != null) {
			// Values are rounded to the nearest integer, e.g. a red of 0.5 is stored as 128 and an
			// opacity of 0.999 as 100.
			desc.lineColor = new int[color.getOpacity() == 1 ? 3 : 4];
			desc.lineColor[0] = (int) Math.round(color.getRed() * 255);
			desc.lineColor[1] = (int) Math.round(color.getGreen() * 255);
			desc.lineColor[2] = (int) Math.round(color.getBlue() * 255);
			if (color.getOpacity() != 1) {
				desc.lineColor[3] = (int) Math.round(color.getOpacity() * 100);
			}
		} else {
				desc.lineColor = null;
		}
		
		// Changes are written even for an empty path, but only a non-blank path reports true.
		if (desc.path != null && !desc.path.trim().isEmpty())
			return true;
		
		return false;
	}
	
	
	/* *******************************************
	 * General accessor methods for enablement
	 */
	
	/**
	 * @see IRuleFacade#enablement()
	 */
	@Override
	public BooleanExpression enablement() {
		// Rule editing follows the table-wide editable state, not this line's editEnabled.
		return controller.getEditableProperty();
	}
	
	/**
	 * @see IRuleFacade#applyEdit(String, String)
	 */
	@Override
	public void applyEdit(String old, String current) {
		// The previous text is passed as parameter so the job can restore it. The current text is
		// not passed on.
		JobContext ctx = new JobContext(this);
		ctx.params = old;
		EditLineRuleJob.COMMAND.execute(ctx);
	}
	
	/**
	 * Changes the edit state according to the flag.
	 * 
	 * @param newValue new value
	 * @param showErrorMessage when set, a message is shown, when links are not editable too.
	 * @return TRUE, when the flag could be changed.
	 */
	public boolean setEditEnabled(boolean newValue, boolean showErrorMessage) {
		boolean old = editEnabled.get();
		// Outside a refresh, only an actual change is applied, and enabling additionally requires
		// the rule to pass the editability test, which may log the reason. Disabling is always
		// accepted.
		if (refreshing || (old != newValue && (!newValue || checkEditability(showErrorMessage)))) {
			// do not allow editable when value describes a non-editable rule
			editEnabled.set(newValue);
		}
		
		// True exactly when the stored value changed.
		return (old ^ editEnabled.get());
	}

	public void setEditable(boolean editable) {
		// Sets the flag directly, without the editability test used by setEditEnabled.
		this.editEnabled.set(editable);
	}

	/* General accessor methods for enablement
	 ***********************************************/
	
	
	
	public List<TypeDefinition> getParentTypes() {
		
		// Collects the distinct resulting types of all lines before this one, in list order. If
		// this line is not in the list, all lines are used.
		List<TypeDefinition> types = new ArrayList<>();
		
		for (LineFacade line : controller.lineRules) {
			if (line == this)
				break;
			TypeDefinition td = line.getResultingType();
			if (!types.contains(td))
				types.add(td);
		}
		
		return types;
	}
	
	@Override
	public II18nMsg getDescription() {
		return I18NKeys.lineTitle;
	}
	
	@Override
	public String toString() {
		return "LF: " + ruleMgr.getText();
	}
	
}
