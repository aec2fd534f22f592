package de.evbenia.model.ui.rule.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.process.RuleSupport;

import java.util.List;

/**
 * Adds another parameter to the selected function, filling up missing mandatory parameters first.
 *
 */
public class AddOptionalParamJob extends BaseNavPathChangeJob {
	
	/** The parameter separator. */
	private static final String COMMA = ",";
	
	public static final CommandType COMMAND = new CommandType(AddOptionalParamJob.class);

	@Override
	public synchronized void execute(JobContext ctx) {
		super.execute(ctx);
		
		RuleElement selected = controller.getSelected();
		// Either the selected function itself or, when the last segment of a chain is selected,
		// the function owning that parameter.
		RuleElement fktElement = ((selected != null) && (selected.getType() == Tokens.FUNCTION)) ? selected : (RuleSupport.isLastChainSegment(selected) ? RuleSupport.getParamOwner(selected) : null);
		
		if (fktElement != null) {
			controller.proposalToBeAbsorbed = true;
			
			//Check if "in brackets" contains something - if so, append remaining + 1 times COMMA - otherwise add amount of free params times COMMA
			List<IRuleElement> params = (fktElement.inBrackets.operation != null) ? (fktElement.inBrackets.operation.entries) : null;
			int existing = params != null ? params.size() : 0;	
			// Assumes the analyzed element is a Function. remaining can be zero or negative when
			// optional parameters are already present.
			int remaining = ((Function) (fktElement.getAnalyzed())).getMandatoryParameters().size() - existing;
			
			if (existing <= 0) {
				// no parameters yet, so insert the commas directly after the opening bracket, which
				// ends the function's own partition
				StringBuilder sb = new StringBuilder(fktElement.partition.text);
				// Writes max(remaining, 1) commas. For example, two mandatory parameters turn
				// "f()" into "f(,,)", giving three slots.
				for (int i = 0; i < remaining-1; i++) {
					sb.append(COMMA);
				}
				fktElement.partition.text = sb.append(COMMA).toString();
				controller.updateRuleFromTree();
				
			} else {
				// we have already parameters in brackets
				// get last from list and append commas
				IRuleElement last = params.get(params.size() - 1);
				// A last parameter that is not a RuleElement changes nothing, but the transaction
				// is still committed.
				if (last instanceof RuleElement) {
					RuleElement lastElement = (RuleElement)last;					
					lastElement = RuleSupport.getLastSegment(lastElement);
					
					// Appends remaining + 1 commas. For example, three mandatory and one existing
					// gives three more commas, so one optional slot is added.
					for (int i = 0; i < remaining; i++) {
						appendText(lastElement, COMMA);
					}
					appendText(lastElement, COMMA);
					
					controller.updateRuleFromTree();
				}
			}
			
			controller.addAndCommitTransaction(this);
		}
	}
}
