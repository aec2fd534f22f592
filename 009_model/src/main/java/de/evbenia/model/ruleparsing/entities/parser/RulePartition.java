package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

import java.util.ArrayList;
import java.util.List;

/**
 * A pointer to the built up lexer representation. This instance holds relevant
 * information about text partitions within the lexer.
 * <br>In this view, a link between {@link #lexer} and {@link #index} allows for
 * a partial restore of the decoded rule.
 */
public class RulePartition {

	/**
	 * Within this lexer the pointer {@link #index} points to.
	 */
	public final Lexer lexer;
	/**
	 * Contains the index position within the {@link #lexer} partitions.
	 */
	public final int index;
	/**
	 * Token and text stay mutable. Equality ignores text, error and data.
	 */
	public ITokens token;
	public String text;
	public II18nMsg error;
	/**
	 * Several fields may contain {@link IOperand data}. This partition does only 
	 * store them.
	 */
	public IOperand data;
	
	/**
	 * The space that directly follows the current element. If the space-text
	 * contains a CRLF then it acts as a line breaker for the following
	 * {@link RulePartition} element. Only partitions whose token is
	 * {@link Tokens#WS white space} or {@link Tokens#NL new line} are
	 * accepted as space.
	 */
	private RulePartition space;

	public RulePartition(ITokens token, String text, Lexer lexer, int index ) {
		this.token = token;
		this.text = text;
		this.lexer = lexer;
		this.index = index;
	}
	public String getText() {
		return this.text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public II18nMsg getError() {
		return this.error;
	}
	public boolean isNLPartition(){
		if(token == Tokens.NL){
			return true;
		}
		return false;
	}
	public boolean isSectionFocused(){
		if(token != Tokens.TEXT){
			return true;
		}
		return false;
	}
	/**
	 * @param space
	 *            - a white space or new line partition, never null
	 */
	public void setSpace(RulePartition space) {
		// Keeps the space chain to WS and NL only. The getIndent loop relies on this, since it
		// advances only on those two tokens.
		if (space.token != Tokens.WS && space.token != Tokens.NL) {
			throw new de.evbenia.core.utils.InternalError("Space partition expected, but found: " + space);
		}
		this.space = space;
	}
	/**
	 * Returns the correctly ordered (token.space) list of elements.
	 *
	 * @return chain of this and the following white space chain
	 */
	public List<RulePartition> getPartitionWithWhiteSpaceChain() {
		List<RulePartition> result = new ArrayList<>();
		result.add(this);
		if(space != null && (space.token == Tokens.WS || space.token == Tokens.NL)){
			result.addAll(space.getPartitionWithWhiteSpaceChain());
		}

		return result;
	}
	/**
	 * Returns the position at which the proposal will place its text.
	 * For a function whose text ends at the cursor the cursor itself is returned,
	 * otherwise 0.
	 * 
	 * @param pos
	 *            - the cursor position within the partition text
	 */
	public int getProposalOffset(int pos) {
		// For a FUNCTION with text of length 4, cursor 4 yields 4 and cursor 2 yields 0; any other
		// token always yields 0.
		if(token == Tokens.FUNCTION && pos == text.length()){
			return pos;
		}
		return 0;
	}
	/**
	 * Returns the line breaks and indentation that follow this {@link RulePartition}.
	 * <br>
	 * Collapse a row in the following case:
	 * <li>Take code just after a line break
	 * <li>Insert a new line if one leading line break is encountered prior to a text line (or appending 
	 * white space) 
	 * <li>Stop after the second line break
	 *
	 * @example Text[line-break}[white space]
	 */
	public String getIndent() {
		StringBuilder result = new StringBuilder();
		int nlCount = 0;
		for(RulePartition s = space; s != null;){
			if(s.token == Tokens.WS){
				s = s.space;
			}else if(s.token == Tokens.NL){
				result.append(s.getText());
				s = s.space;
				// A WS after a line break is kept if it ends the chain, or if it follows the
				// second break and is itself followed by NL. For example, NL,WS,NL,WS,NL gives the
				// two NL texts followed by the last WS.
				if(s != null && s.token == Tokens.WS && (s.space == null ||(nlCount >= 1 && s.space.token == Tokens.NL))){
					result.append(s.getText());
				}
				// Stops after two line breaks, so longer runs of blank lines collapse to one empty
				// line.
				if(++nlCount > 1) break;
			}
		} 
		return result.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof RulePartition)){
			return false;
		}
		// Identity is token, index and the same lexer instance; hashCode uses the same three
		// fields.
		if(token == ((RulePartition)o).token && 
				index == ((RulePartition)o).index &&
				lexer == ((RulePartition)o).lexer){
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return token.hashCode() + 
				index + 
				(lexer != null ? lexer.hashCode() : 0);
	}
	
	@Override
	public String toString() {
		return token.toString()+":'"+text+"'"+(error != null ? " {"+error+"}" : "");
	}

}
