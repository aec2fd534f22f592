package de.evbenia.model.ui.rule.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.Placeholder;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ruleparsing.process.RuleSupport;
import de.evbenia.model.ui.rule.view.NavPathSectionBase;

import javafx.scene.input.MouseEvent;

/**
 * Used to delete a {@link RuleElement} from the navigation path UI for the rule dialog. Can be subject to
 * undo and redo. If the corresponding element has no container, for example is the deleted segment the only
 * existing navigation segment, the complete text is removed.
 *
 */
public class DeleteNavPathSegmentJob extends BaseNavPathChangeJob {
	
	public DeleteNavPathSegmentJob() {
		sameThread = false;
	}
	
	public static final CommandType COMMAND = new CommandType(DeleteNavPathSegmentJob.class);

	@Override
	public void execute(JobContext ctx) {
		super.execute(ctx);
		
		RuleElement selected = controller.getSelected();
		if (selected == null) {
			return;
		}
		// Only when done is set does finally clear the proposal filter and commit. Early returns
		// leave both untouched.
		boolean done = false;
		
		try {
			// placeholders outside of filters
			if ((selected instanceof Placeholder) && (((Placeholder)selected).purpose < Placeholder.FILTER)) {
				if (((Placeholder)selected).purpose >= Placeholder.EQUATION) {
					IRuleElement other = RuleSupport.getOppositeEquationElement(selected, true);
					// both sides of the equation are placeholders, so can remove both
					if (other instanceof Placeholder) {
						// Clearing the container removes both placeholder sides of the equation.
						selected.getContainer().entries.clear();
						select(true);
						controller.updateRuleFromTree();
						done = true;
					}
				} 

				// other placeholders are not deleted
				return;
			}
			
			// only names, functions, fix values and empty segments can be deleted
			ITokens type = selected.getType();
			
			if ((type != Tokens.NAME) && (type != Tokens.FUNCTION) && (!Tokens.fixValueTokens.contains(type)) && (type != Tokens.EMPTY)) {
				return;
			}
			
			RuleOperation container = selected.getContainer();
			int index = container.entries.indexOf(selected);
			
			// With control pressed on a mouse event, a function is unwrapped: its first parameter
			// takes its slot and operator. The context menu's event carries no control state.
			if ((ctx.event instanceof MouseEvent) && ((MouseEvent)ctx.event).isControlDown() && (Tokens.FUNCTION == selected.partition.token)) {
				// replace the function by its first parameter
				IRuleElement param = RuleSupport.getFirstParameter(selected);
				RuleSupport.getFirstSegment(param).operator = selected.operator;
				container.entries.set(index, param);
				select(false);
			} else if (container.priority == OperationPriorities.EQUATION) {
				IRuleElement other = RuleSupport.getOppositeEquationElement(selected, true);
				RuleOperator op = NavRuleManager.createRuleOperator(Tokens.EQUALS);
				
				// if the selected element carries an operator, replace it by an empty segment with operator
				if (selected.operator != null) {
					container.entries.set(index, new RuleElement(NavRuleManager.createRulePartition(Tokens.EMPTY), "", (other instanceof Placeholder) ? op : selected.operator));
				} else {
					// else remove element entirely
					if (other instanceof Placeholder) {
						((Placeholder)other).operator = op;
					}
					container.entries.remove(selected);
				}
				select(false);
			} else { 
				// Selection moves before the tree changes, while the removed section still exists.
				select(true);
				
				// A top-level element is the whole rule, so the text is cleared. done is set
				// before returning so finally still commits.
				if (container.container == null) {
					// if the removed element is directly a segment element and the only part, then delete text completely
					setInitialText("");
					done = true;
					return;
				}
				
				// for every other case remove segment
				if (selected instanceof Placeholder && ((Placeholder)selected).purpose == Placeholder.FILTER) {
					RuleSupport.getFilterOwner((Placeholder) selected).inFilter = null;
				} else {
					RuleSupport.remove(selected);
				}
			}
			
			controller.updateRuleFromTree();
			done = true;
		} finally {
			if (done) {
				board.proposalFilterText.setText("");
				controller.addAndCommitTransaction(this);
			}
		}
	}
	
	private void select(boolean previous) {
		NavPathSectionBase selected = board.getSelectedChain().getSelectedSection();
		if (previous) {
			selected.selectNext(false, true);
		} else {
			selected.select();
		}
	}
}
