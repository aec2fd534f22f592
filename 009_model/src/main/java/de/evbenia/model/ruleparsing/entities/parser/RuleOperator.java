package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;

import java.util.ArrayList;
import java.util.List;

/**
 * An operator between two {@link RuleElement}s. It is stored on its right operand.
 */
public class RuleOperator {

	/**
	 * The operator token.
	 */
	public final ITokens token;
	/**
	 * Partition the operator was scanned from; null for inserted operators.
	 */
	public RulePartition partition;

	public RuleOperator(ITokens token, RulePartition partition) {
		this.token = token;
		this.partition = partition;
	}

	/**
	 * @return		priority of the operation this operator belongs to
	 */
	public OperationPriorities getPriority() {
		return token.getPriority();
	}

	/**
	 * @return		text of the operator
	 */
	public String getText() {
		return token.getText();
	}

	/**
	 * @return		the operator partition with its following white space; may be empty
	 */
	public List<RulePartition> getPartitionChain() {
		List<RulePartition> result = new ArrayList<>();
		if (partition != null)
			result.addAll(partition.getPartitionWithWhiteSpaceChain());
		return result;
	}

	/**
	 * @return		text of the operator followed by its line breaks and indentation
	 */
	public String toIndentedString() {
		return getText() + (partition != null ? partition.getIndent() : "");
	}

	@Override
	public String toString() {
		return getText();
	}
}
