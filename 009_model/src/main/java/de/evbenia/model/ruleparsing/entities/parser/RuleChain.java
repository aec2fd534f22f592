package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a chain of {@link RuleElement}. A new entry is appended at the end.
 * The last entry is returned by the invoking method. 
 * A {@link RuleChain} also contains whitespace lexems and reflects therefore
 * all error type informations found in the given rule expression by adding a 
 * corresponding {@link RulePartition} and setting its
 * {@link RulePartition#error} field.
 */
public class RuleChain {

	public final List<RuleElement> entries = new ArrayList<>();
	public RulePartition leadingPartition;
	public RulePartition trailingPartition;
	public RuleOperation operation;
	/** 
	 * This flag indicates if a context info is used to complete the rule.
	 * If it <code>true</code> then the context might be NULL, since anything
	 * is possible.
	 */
	public boolean isNew;

	/**
	 * Parsing is strictly from left to right, since we start with scanning
	 * the next {@link RulePartition}.
	 * 
	 * @param part	- contains the {@link RulePartition} where the name is derived from
	 * @param name	- within the given {@link RulePartition}
	 * @param operator	- preceding operator; ignored for the first entry; may be null
	 * 
	 * @return - a new {@link RuleElement} initialized with the given information; never null
	 */
	public RuleElement newElement(RulePartition part, String name, RuleOperator operator) {
		// The first entry never keeps an operator, matching the rule documented on
		// RuleElement#operator.
		RuleElement entry = new RuleElement(part, name, !entries.isEmpty() ? operator : null);
		entries.add(entry);
		return entry;
	}

	/**
	 * @return - the current last {@link RuleElement}
	 */
	public RuleElement getLastEntry(){
		// Null on an empty chain.
		return entries.isEmpty() ? null : entries.get(entries.size() -1);
	}

	/**
	 * @return - returns the element prior to the {@link #getLastEntry()} element
	 */
	public RuleElement getSecongToLastEntry() {
		// Null with fewer than two entries.
		return entries.size() < 2 ? null : entries.get(entries.size() -2);
	}
	/**
	 * This method is also a source for noting error types into the
	 * {@link RulePartition}s. The error of the operation is noted on the
	 * leading partition, if both are present. If no operation is set only the
	 * entries are returned.
	 * 
	 * @return - chained {@link RulePartition} of the entries including preceding and trailing Whitespaces
	 */
	public List<RulePartition> getPartitionChain(){
		List<RulePartition> result = new ArrayList<>();
		if (leadingPartition != null) {
			result.addAll(leadingPartition.getPartitionWithWhiteSpaceChain());
			if(operation != null && operation.hasError()){
				// Side effect: the operation's error is copied onto the leading partition. Because
				// the partition was already added by reference, getError() below finds it when
				// scanning.
				leadingPartition.error = operation.getError();
			}
		}
		
		List<RulePartition> entryList = new ArrayList<>();
		// With an operation set, its partitions replace those of the entries list; the two are
		// never both walked.
		if(operation == null){
			for (RuleElement entry : entries) {
				entryList.addAll(entry.getPartitionChain());
			}
		}else{
			entryList.addAll(operation.getPartitionChain());
		}
		result.addAll(entryList);
		if (trailingPartition != null) {
			result.addAll(trailingPartition.getPartitionWithWhiteSpaceChain());
		}
		return result;
	}
	
	/**
	 * Returns all partitions that have an error.
	 * @return - may be empty
	 */
	public List<RulePartition> getError() {
		// Rebuilds the whole partition chain, including the error copy above, on every call.
		// hasErrors() pays the same cost.
		List<RulePartition> partitions = getPartitionChain();
		List<RulePartition> result = new ArrayList<>();
		for(RulePartition part : partitions){
			if(part.error != null){
				result.add(part);
			}
		}
		return result;
	}

	public boolean hasErrors() {
		return !getError().isEmpty();
	}

	/**
	 * Returns the rebuild and correctly indented rule that is contained in
	 * this {@link RuleChain}.
	 * @return - never null 
	 */
	public String toIndentedString() {
		StringBuilder result = new StringBuilder();
		if (leadingPartition != null) {
			result.append(leadingPartition.getText()+leadingPartition.getIndent());
		}

		for (int i = 0; i < entries.size(); i++) {
			RuleElement entry = entries.get(i);
			// A space goes before an entry only if text precedes and the entry has an operator
			// other than comma, range or empty. For example, "a" followed by ", b" stays "a, b",
			// while "a" followed by "and b" becomes "a and b".
			if (result.length() != 0 && 
					entry.getOperator() != null &&
					Tokens.COMMA != entry.getOperator().token && 
					Tokens.RANGE != entry.getOperator().token &&
					Tokens.EMPTY != entry.getOperator().token &&
					!result.toString().endsWith(" ") &&		//avoid duplicates
					!result.toString().endsWith(StringUtil.CRLF)) {		//avoid duplicates
				result.append(" ");
			}
			result.append(entry.toIndentedString());
		}
		if (trailingPartition != null) {
			result.append(trailingPartition.getText()+trailingPartition.getIndent());
		}

		return result.toString();
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (RuleElement entry : entries) {
			// Same spacing rule as toIndentedString, but without indentation or duplicate-space
			// checks.
			if (result.length() != 0 && 
					entry.getOperator() != null &&
					Tokens.COMMA != entry.getOperator().token && 
					Tokens.RANGE != entry.getOperator().token &&
					Tokens.EMPTY != entry.getOperator().token) {
				result.append(" ");
			}
			result.append(entry.getChainText());
		}
		return result.toString();
	}
}
