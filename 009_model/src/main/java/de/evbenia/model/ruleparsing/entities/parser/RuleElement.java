package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * This class contains a list of information about the {@link ITokens#NAME}
 * expression (starting with a '$') that is found within the main rule. If a
 * navigation chain is contained, meaning segments are separated via '.' and way
 * points via '..', then a list of already filled {@link RuleElement} (with '.')
 * and {@link Placeholder} (with '..') marks the building blocks for later
 * analyzation.
 */
public class RuleElement implements IRuleElement {

	/**
	 * Contains a link to the {@link RulePartition} where this {@link RuleElement} has
	 * been found. Can be null.
	 */
	public RulePartition partition;
	/**
	 * Is the cleansed value of {@link RulePartition#text}. This member is not set,
	 * if a filter is found within the {@link RuleElement}. 
	 */
	public String name;
	/**
	 * Contains the textual representation before this {@link RuleElement}. 
	 * This member is null if this is the first {@link RuleElement} in the
	 * {@link RuleChain}.
	 */
	public RuleOperator operator;
	/**
	 * Contains a unary operator if one was set before in the textual representation.
	 */
	public RuleOperator unaryOperator;

	/**
	 * If the {@link #partition} has a {@link ITokens#FUNCTION}, {@link ITokens#BRACKET_OPEN},
	 * {@link ITokens#BRACKET_CLOSE} token then a new {@link RuleChain} is creator, which can try to
	 * resolve the additional arguments of the function. All correspondent tokens (with appropriate 
	 * corresponding indicator) are added to a new {@link RuleChain} and then referenced by this 
	 * field. The {@link RuleElement}s within contain their own information.
	 */
	public RuleChain inBrackets;
	/**
	 * The chain contained in a filter '[...]'; may be null.
	 */
	public RuleChain inFilter;

	/**
	 * Represents the successive navigation within a {@link RuleChain}. Contains all the 
	 * {@link RuleElement}s that follow after a {@link ITokens#NAV_SEP}. The {@link RuleChain} 
	 * therein contains results found by testing the succeeding tokens (after a '.' token) of 
	 * the regular expression. The {@link RuleChain} of this element consists of a 
	 * {@link RuleOperator} parsed from the regular expression and a {@link RuleElement} that references
	 * a hierarchical segment. Those consist of again a {@link RulePartition} and a {@link RuleOperator}
	 */
	public RuleChain nextSegment;
	/**
	 * Set through setContainer, which RuleOperation.add calls for every added entry.
	 */
	private RuleOperation container;
	/**
	 * <i>null</i> if no analyzation has been established. 
	 */
	private IOperand analyzed;
	/**
	 * True, if the indentation process should write some appendable.
	 */
	public boolean forAppending;

	/**
	 * @param part
	 *            - containing {@link ITokens#NAME} token; may be null
	 * @param name
	 *            - the name without '$' prefix; may be empty for textual field
	 *            searches
	 * @param operator
	 *            - connecting operator to forefront; may be null
	 */
	public RuleElement(RulePartition part, String name, RuleOperator operator) {
		this.partition = part;
		this.name = name;
		this.operator = operator;
	}

	/**
	 * The original type of the referenced textual expression.
	 * 
	 * @return - corresponding {@link RulePartition#token} or
	 *         {@link Tokens#EMPTY} if not referencing a {@link RulePartition}
	 */
	public ITokens getType() {
		// Without a partition the element reports EMPTY.
		return partition != null ? partition.token : Tokens.EMPTY;
	}

	/**
	 * See {@link #operator} for more details.
	 * 
	 * @return - may be null
	 */
	public RuleOperator getOperator() {
		return operator;
	}

	/**
	 * Contains information about the operation in which this entry is contained in.
	 * 
	 * @return - other {@link RuleOperation} or null, if root
	 */
	public RuleOperation getContainer() {
		return container;
	}

	/**
	 * Set the container of this entry. If it was not set correctly then items
	 * might be lost!
	 * 
	 * @param container
	 *            - a {@link RuleOperation}; may be null
	 */
	public void setContainer(RuleOperation container) {
		this.container = container;
	}

	/**
	 * If this {@link RuleElement} is contained in a {@link RuleOperation} then
	 * also the container priority is returned.
	 * 
	 * @return - directly the priority of the correspondent {@link RuleOperation}
	 * will be returned
	 */
	public OperationPriorities getContainerPriority() {
		// Requires a container to have been set; its priority is read directly.
		return container.priority;
	}

	/**
	 * If a test was run on this rule element, then this {@link IOperand}
	 * contains the analyzation.
	 * 
	 * @return - null if no analyzation has been assigned to this {@link RuleElement}
	 */
	public IOperand getAnalyzed() {
		return analyzed;
	}

	public void setAnalyzed(IOperand operand) {
		this.analyzed = operand;
	}

	@Override
	public boolean hasError() {
		// Errors are stored on the partition, so an element without a partition never reports one.
		if(partition != null && partition.error != null){
			return true;
		}
		return false;
	}

	@Override
	public II18nMsg getError() {
		return partition != null ? partition.error : null;
	}

	@Override
	public void setError(II18nMsg info) {
		if(partition != null){
			// Without a partition the message is not kept anywhere.
			partition.error = info;
		}
	}

	/**
	 * Regards the container as well as the local error field.
	 * @return - the container error, otherwise the local error; may be null
	 */
	public II18nMsg getOverallError() {
		// The container's error takes precedence over the partition's own. Without
		// a container, only the partition's own error is regarded.
		II18nMsg info = getContainer() != null ? getContainer().getError() : null;
		return info != null ? info : partition != null ? partition.error : null;
	}

	@Override
	public List<RulePartition> getPartitionChain() {
		List<RulePartition> result = new ArrayList<>();
		// Partitions are collected in source order: operator, unary operator, own partition with
		// trailing whitespace, bracket content, filter, next segment.
		if (operator != null) {
			result.addAll(operator.getPartitionChain());
		}

		if(unaryOperator != null){
			result.addAll(unaryOperator.getPartitionChain());
		}

		if(partition != null){
			// An opening bracket partition is not added here.
			if(partition != null && Tokens.BRACKET_OPEN != partition.token){
				// Side effect: every chain build stores the current analysis on the partition, so
				// its data follows the latest setAnalyzed.
				partition.data = analyzed;
				result.addAll(partition.getPartitionWithWhiteSpaceChain());
			}
			
			if(inBrackets != null){
				partition.data = analyzed;
				result.addAll(inBrackets.getPartitionChain());
				if(inBrackets.trailingPartition == null) {
					//it is possible that there are no brackets to follow after the function name
					result.add(NavRuleManager.createRulePartition(Tokens.BRACKET_CLOSE));
				}
			}else if(Tokens.FUNCTION == partition.token) {
				// A function without bracket content still gets a synthetic closing bracket,
				// created anew on each call.
				result.add(NavRuleManager.createRulePartition(Tokens.BRACKET_CLOSE));
			}
				
		}
		
		if(inFilter != null){
			result.addAll(inFilter.getPartitionChain());
			if(inFilter.trailingPartition == null) {
				//the closing filter bracket may be missing
				result.add(NavRuleManager.createRulePartition(Tokens.FILTER_CLOSE));
			}
		}
		
		if(nextSegment != null){
			result.addAll(nextSegment.getPartitionChain());
		}
		
		return result;
	}

	/**
	 * @return - the last partition that is neither white space nor new line; may be null
	 */
	private RulePartition getLastNonWSPartition() {
		// Rebuilds the full chain and walks it backwards, skipping null, WS and NL entries.
		List<RulePartition> chain = getPartitionChain();
		ListIterator<RulePartition> iter = chain.listIterator(chain.size());
		RulePartition part;
		do{
			if(iter.hasPrevious()){
				part = iter.previous();
			}else{
				return null;
			}
		}while(part == null || part.token == Tokens.WS || part.token == Tokens.NL);
		return part;
	}
	
	/**
	 * Returns the indented sub rule contained at the current position.
	 */
	public String toIndentedString() {
		// Without a partition there is no indent to keep, so the plain text is used.
		if(partition == null){
			return toString();
		}

		StringBuilder result = new StringBuilder();
		
		// No space follows a RANGE or EMPTY operator, nor one whose indented text already ends in
		// a space.
		result.append(operator != null ? operator.toIndentedString() : "")
				.append(operator != null && 
						Tokens.RANGE != operator.token && 
						Tokens.EMPTY != operator.token && 
						!result.toString().endsWith(" ") ? " " : "")
				.append(unaryOperator != null ? unaryOperator.toIndentedString() : "")
				.append(name);
		
		// A function name is always followed directly by '(', even when there is no bracket
		// content.
		if(partition.token == Tokens.FUNCTION){
			result.append("(");
		}

		result.append(partition.getIndent());

		if(inBrackets != null){	
			String indented = inBrackets.toIndentedString();
			// The closing ')' is inserted before the trailing indent of the last non-whitespace
			// partition. For example, "x\r\n" with indent "\r\n" becomes "x)\r\n". This assumes
			// the indented text ends with that indent.
			if(inBrackets.trailingPartition == null) {
				RuleElement lastElement = inBrackets.getLastEntry();
				// This local shadows the field of the same name inside this block.
				RulePartition partition = lastElement != null ? lastElement.getLastNonWSPartition() : null;
				if(partition != null){
					String trailingWS = partition.getIndent();
					indented = indented.substring(0, indented.length() - trailingWS.length()) + ")"+trailingWS;
				}else{
					indented += ")";	
				}
			}
			result.append(indented);
		}else if(partition.token == Tokens.FUNCTION){
			result.append(")");
		}

		// Same handling for a filter whose ']' is missing.
		if(inFilter != null){
			String indented = inFilter.toIndentedString();
			if(inFilter.trailingPartition == null) {
				RuleElement lastElement = inFilter.getLastEntry();
				RulePartition partition = lastElement != null ? lastElement.getLastNonWSPartition() : null;
				if(partition != null){
					String trailingWS = partition.getIndent();
					indented = indented.substring(0, indented.length() - trailingWS.length()) + "]"+trailingWS;
				}else{
					indented += "]";	
				}
			}
			result.append(indented);
		}

		if(nextSegment != null){
			result.append(nextSegment.toIndentedString());
		}

		return result.toString();
	}
	/**
	 * Returns the rebuild rule that is contained in this {@link RuleElement}.
	 * 
	 * @return - segment that is hierarchically equivalent to <code>this
	 *         element</code>
	 */
	public String getChainText() {
		StringBuilder result = new StringBuilder();

		// Plain rebuild without indentation. A space follows the operator except for RANGE and
		// EMPTY; the next segment is joined with '.'.
		result
			.append(operator != null ? operator.getText()+(Tokens.RANGE != operator.token && Tokens.EMPTY != operator.token ? " " : "") : "")
			.append(unaryOperator != null ? unaryOperator.getText() : "")
			.append(name)
			.append(inBrackets != null ? "(" + inBrackets + ")" : "")
			.append(inFilter != null ? "[" + inFilter + "]" : "")
			.append(nextSegment != null ? "."+nextSegment : "");

		return result.toString();
	}
	
	@Override
	public String toString() {
		// Once analysed, the operand's text is shown instead of the parsed source.
		if(analyzed != null){
			return analyzed.toString();
		}else{
			return getChainText();
		}
	}
}
