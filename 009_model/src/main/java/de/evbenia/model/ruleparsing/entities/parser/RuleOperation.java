package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Groups {@link IRuleElement}s of one {@link OperationPriorities priority}.
 * Entries added via {@link #add(IRuleElement)} get this operation set as
 * their container.
 */
public class RuleOperation implements IRuleElement{

	/**
	 * May be null; getChain() then falls back to the container's chain.
	 */
	public RuleChain chain;
	public final OperationPriorities priority;
	public final List<IRuleElement> entries = new ArrayList<>();
	private II18nMsg error;
	public RuleOperation container;
	public TypeDefinition proposalBaseTd;
	/**
	 * If a test was run on this rule element, then this {@link IOperand}
	 * contains the analyzation.
	 * <br>For {@link OperationPriorities#SINGLE_ITEM} the {@link IOperand}
	 * of the first entry is returned by {@link #getAnalyzed()} instead.
	 */
	private IOperand analyzed;

	public RuleOperation(OperationPriorities priority) {
		this.priority = priority;
	}
	@Override
	public boolean hasError() {
		if(error != null){
			return true;
		}
		return false;
	}
	@Override
	public II18nMsg getError() {
		return error;
	}
	@Override
	public void setError(II18nMsg info) {
		error = info;
	}
	public IRuleElement getEntry(int index){
		// An out-of-range index yields null instead of an exception.
		return index < 0 || index >= entries.size() ? null : entries.get(index);
	}
	/**
	 * Adding makes this operation the entry's container. An entry added to two operations keeps
	 * only the last one.
	 */
	public void add(IRuleElement entry){
		entries.add(entry);
		entry.setContainer(this);
	}
	public int size(){
		return entries.size();
	}
	public boolean isEmpty(){
		return entries.isEmpty();
	}
	/**
	 * From a {@link #container} level the enclosing {@link #chain} is queried 
	 * if not set. Thus if this {@link RuleOperation} is contained in a token 
	 * chain (not one single bracket) then the correct {@link RuleChain} is returned.
	 * 
	 * @return - the local reference or the one of the container; null if nothing available
	 */
	public RuleChain getChain(){
		// Walks up the containers until one has a chain; null if none does.
		return chain == null && container != null ? container.getChain() : chain;
	}
	@Override
	public RuleOperator getOperator() {
		// The first entry's operator stands for the whole operation; null when empty.
		return entries.isEmpty() ? null : entries.get(0).getOperator();
	}
	@Override
	public RuleOperation getContainer() {
		return container;
	}
	@Override
	public void setContainer(RuleOperation container) {
		this.container = container;
	}
	@Override
	public IOperand getAnalyzed() {
		// For SINGLE_ITEM with entries, the first entry's analysis is returned and the value given
		// to setAnalyzed is not consulted.
		return priority == OperationPriorities.SINGLE_ITEM && !entries.isEmpty() ? entries.get(0).getAnalyzed() : analyzed;
	}
	@Override
	public void setAnalyzed(IOperand analyzed) {
		this.analyzed = analyzed;
	}
	@Override
	public List<RulePartition> getPartitionChain() {
		List<RulePartition> result = new ArrayList<>();
		for(IRuleElement e: entries){
			Collection<RulePartition> c = e.getPartitionChain();
			result.addAll(c);
		}
		if(priority == OperationPriorities.EQUATION){
			checkTextOperand();
		}
		return result;
	}
	
	/**
	 * Looks within an equation for the first operand with content (TEXT, NUMBER,
	 * DECIMAL) and the first NAME operand.
	 */
	private void checkTextOperand(){
		RuleElement txt = null;
		RuleElement name = null;
		for(IRuleElement element : entries){
			if(element instanceof RuleElement){
				RuleElement el = (RuleElement)element;
				if(el.partition == null){

				}else	if(txt == null && el.partition.token == Tokens.TEXT){
					txt = el;
				}else if(txt == null && el.partition.token == Tokens.NUMBER){
					txt = el;
				}else if(txt == null && el.partition.token == Tokens.DECIMAL){
					txt = el;
				}else if(name == null && el.partition.token == Tokens.NAME){
					name = (RuleElement)element;
				}
			}
		}
	}
	
	@Override
	public String toString() {
		return priority.toString()+" Container";
	}
}
