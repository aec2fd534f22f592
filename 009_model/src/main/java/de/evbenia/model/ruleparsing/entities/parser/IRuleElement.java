package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;

import java.util.List;

/**
 * Common interface for predefined elements in a ViPER rule.
 */
public interface IRuleElement {

	/**
	 * If available, this field contains the operator ...
	 * 
	 * @return - the prefixed operator; may be null
	 */
	public RuleOperator getOperator();

	/**
	 * ... otherwise the associated sequence of {@link RulePartition} is
	 * returned.
	 * 
	 * @return - based on the {@link RulePartition}; may be empty
	 */
	public List<RulePartition> getPartitionChain();

	/**
	 * Contains information about the operation in which this entry is contained
	 * in.
	 * 
	 * @return - other {@link RuleOperation} or null, if root
	 */
	public RuleOperation getContainer();

	/**
	 * Set the container operation of this entry. If it was not set correctly
	 * then items may be lost!
	 * 
	 * @param container
	 *            - a {@link RuleOperation}; may be null
	 */
	public void setContainer(RuleOperation container);

	/**
	 * If a test was run on the rule, then this {@link IOperand} contains the
	 * analyzation.
	 * 
	 * @return - may be null
	 */
	public IOperand getAnalyzed();

	/**
	 * Marks the element as analyzed by assigning the given operand.
	 * 
	 * @param operand
	 *            - meaningful {@link IOperand}
	 */
	public void setAnalyzed(IOperand operand);

	/**
	 * Flags if an error was found on this {@link IRuleElement}.
	 * 
	 * @return - true if error is present
	 */
	public boolean hasError();

	public II18nMsg getError();

	public void setError(II18nMsg info);

}
