package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

/**
 * This class is used to propose some text. The text is just attached to a
 * {@link RuleElement} but not directly linked to the correct {@link RuleChain}.
 * The link of a placeholder can be determined by looking for
 * {@link RuleElement#getAnalyzed()}.
 * <br>The {@link #purpose} tells what has to be done with the text afterwards.
 * The element that preceded the placeholder is kept in {@link #previous}.
 */
public class Placeholder extends RuleElement {

	/**
	 * Values for purpose; which one is set decides what is done with the proposed text later.
	 */
	public static final int PARAMETER = 1;
	public static final int EQUATION = 2;
	public static final int FILTER = 3;
	public static final int OPTIONAL_PARAMETER = 4;
	public static final int OPERATION = 5;
	
	public IRuleElement previous;
	public final int purpose;
	/**
	 * If the purpose is <i>EQUATION</i> then this field contains now just
	 * a {@link ParamDefinition}. These are hierarchical structured and 
	 * always test for the type.
	 */
	public ParamDefinition typeTester;
	
	public Placeholder(IRuleElement previous, int purpose) {
		// A placeholder has no source text of its own. It gets a fresh EMPTY partition, an empty
		// name and no operator.
		super(NavRuleManager.createRulePartition(Tokens.EMPTY), "", null);
		this.previous = previous;
		this.purpose = purpose;
	}

}
