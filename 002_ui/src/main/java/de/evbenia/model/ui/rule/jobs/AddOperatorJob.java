package de.evbenia.model.ui.rule.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ruleparsing.process.RuleSupport;

import javafx.scene.control.Labeled;

/**
 * Used to handle the insertion or modification of arithmetic operators and comparison ops.
 *
 */
public class AddOperatorJob extends BaseNavPathChangeJob {

	public static final CommandType COMMAND = new CommandType(AddOperatorJob.class);
	
	@Override
	public synchronized void execute(JobContext ctx) {
		super.execute(ctx);
		// The label's user data must hold a Tokens value. Any other anchor is ignored.
		if (ctx.anchor instanceof Labeled) {
			Tokens operator = (Tokens) ((Labeled) ctx.anchor).getUserData();
			OperationPriorities prio = operator.getPriority();
			// Equation tokens update or create the comparison. Other tokens are used only if they
			// are in allOperators, and anything else does nothing.
			if (prio == OperationPriorities.EQUATION) {
				createOrUpdateEquation(operator);
			} else if (Tokens.allOperators.contains(operator)) {
				createOperation(operator);
			}
		}
	}
	
	/**
	 * Create or update the equation operator.
	 * 
	 * @param operator the token to use
	 */
	private void createOrUpdateEquation(Tokens operator) {
		RuleElement selected = controller.getSelected();
		
		if ((selected != null) || (controller.getRuleText().isBlank())) {
			// find the element owning the operator of an existing equation
			RuleElement opOwner = null;
			
			// An existing equation keeps one operator, owned by the first segment of the right
			// side. Replacing it there avoids inserting a second comparison.
			if (RuleSupport.isBeforeEquation(selected)) {
				 opOwner = RuleSupport.getFirstSegment(RuleSupport.getOppositeEquationElement(selected, false));
			} else if (RuleSupport.isAfterEquation(selected)) {
				opOwner = selected;
			}
			
			if (opOwner != null) {
				opOwner.operator = NavRuleManager.createRuleOperator(operator);
			} else {
				// With no equation yet, the operator is written with a space on each side, as the
				// initial text if the rule is blank.
				insertText(selected, new StringBuilder(" ").append(operator.getText()).append(" ").toString());
			}
			
			controller.updateRuleFromTree();
			controller.addAndCommitTransaction(this);
		}
	}
	
	/**
	 * Append or set an arithmetic operator.
	 * 
	 * @param operator the token to use
	 */
	private void createOperation(Tokens operator) {
		RuleElement selected = controller.getSelected();
		
		// Requires a selection: selected is dereferenced without a null check.
		boolean isLast  = selected.nextSegment == null;
		RuleElement first = RuleSupport.getFirstSegment(selected);
		RuleOperation container = first.getContainer();
		boolean isFirst = selected == first;
		
		// here, we use the container operation not 'selected.operator', since a struture like
		// a + b.length needs the append 'length'
		int index = container.entries.indexOf(first); 
		
		// if the element is the first element in an arithmetic operation (not for strings though!),
		// we have to insert the operator instead, otherwise append

		boolean add =  (isLast && ((!isFirst) || (!OperationPriorities.allOperations.contains(container.priority)) 
				   || (container.getAnalyzed().getSegmentType() == BaseTypeFactory.getStringType()))) || (index == container.entries.size() - 1);
		
		// For example, in "a + b" with b selected, " +" is appended after b. With a selected and
		// more entries following, a's operator is set instead.
		if (add) {	
			appendText(selected, new StringBuilder(" ").append(operator.getText()).toString());
		} else {
			if (isFirst) { 
				selected.operator = NavRuleManager.createRuleOperator(operator);
			} else {
				// Neither first nor appendable: nothing changed, so no transaction is committed.
				return;
			}
		}

		controller.updateRuleFromTree();
		controller.addAndCommitTransaction(this);
	}
}
