package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.logging.Logger;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.lexer.AbstractRule;
import de.evbenia.model.ruleparsing.entities.lexer.DecimalRule;
import de.evbenia.model.ruleparsing.entities.lexer.FunctionRule;
import de.evbenia.model.ruleparsing.entities.lexer.NLIndentRule;
import de.evbenia.model.ruleparsing.entities.lexer.NameRule;
import de.evbenia.model.ruleparsing.entities.lexer.NumberRule;
import de.evbenia.model.ruleparsing.entities.lexer.StringRule;
import de.evbenia.model.ruleparsing.entities.lexer.TextRule;
import de.evbenia.model.ruleparsing.entities.lexer.WSRule;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayList;
import java.util.List;

/**
 * Standard implementation for the lexer.
 * Extend this class to provide different rules or different behavior.
 */
public class Lexer {

  /**
   * Marks end of text.
   */
  public static final char EOF = (char)-1;
  
  /**
   * Numbers partitions in scan order; scan resets it to 0.
   */
  private int counter = 0;
  
  private int start;
  private int pos;
  private String text;
  
  /**
   * All Rules.
   */
  protected static AbstractRule[] fRules;
  
  static {
    List<AbstractRule> rules = new ArrayList<>();

    // Rule order decides precedence: the first rule returning something other than UNDEFINED
    // claims the text.
    for( Tokens token : Tokens.getStringTypes() ) {
      rules.add( new StringRule(token) );
    }
    
    rules.add(new StringRule(Tokens.TRUE));
    rules.add( new StringRule(Tokens.FALSE) );
    rules.add( new NLIndentRule(Tokens.NL) );
    rules.add( new WSRule(Tokens.WS) );
    rules.add( new TextRule(Tokens.TEXT) );
    rules.add( new DecimalRule("([.,)]!=<>\"|&+-*/\r\n", Tokens.DECIMAL) );
    rules.add( new NumberRule("([.,)]!=<>\"|&+-*/\r\n", Tokens.NUMBER) );
    rules.add( new FunctionRule("([.,)]!=<>\"|&+-*/\r\n", Tokens.FUNCTION ));
    rules.add( new NameRule("([.,)]!=<>\"|&+-*/\r\n", Tokens.NAME) );
    
    // Static, so all lexer instances share one rule array unless getRules is overridden.
    fRules = rules.toArray(new AbstractRule[rules.size()]);
  }

  /**
   * Performs lexical analysis of the assigned text 
   * and returns (and assigns internally) partitions.
   * @param text Text to partition.
   * @return Created list of partitions.
   */
  public List<RulePartition> scan(String text) {
    this.text = text;
    pos = 0;
    start = 0;
    counter = 0;
    List<RulePartition> partitions = new ArrayList<>();
    
    // Undefined tokens also become partitions; only EOF ends the scan.
    for(ITokens token = nextToken(); token != Tokens.EOF; token = nextToken()){
      partitions.add(getRulePartition(token, this.text.substring(start, pos)));
    }
    return partitions;
  }

  /**
   * Returns a rule partition instance.
   * This method could be overwritten by subclasses to 
   * instantiate subclasses of RuleParition.
   * @param token Token to identify parition's type.
   * @param text Text repesented by this partition.
   * @return Created {@link RulePartition}.
   */
  protected RulePartition getRulePartition(ITokens token, String text) {
    return new RulePartition(token, text, this, counter++);
  }

  /**
   * Evaluate next token.
   * @return Next {@link ITokens}.
   */
  protected ITokens nextToken() {
    start = pos;
    
    for(AbstractRule r : getRules()) {
      ITokens token = r.evaluate(this); 
      if(token != Tokens.UNDEFINED) {
        return token;
      }
    }
    
    // check for end of file
    if(read() == EOF) {
      return Tokens.EOF;
    } 
    
    return Tokens.UNDEFINED;
  }

  /**
   * Get rules to consider.
   * @return Rules configured for this lexer.
   */
  protected AbstractRule[] getRules() {
    return fRules;
  }
  
  /**
   * @return Current read element and increases position;
   * returns EOF at end of text.
   */
  public char read() {
    // The finally block advances pos even when EOF is returned, so pos can move past the text
    // length.
    try{
      if( text == null || pos >= text.length()) {
        return EOF;
      } else if( pos < 0 ) {
        Logger.logInternalError(this, "Problem lexing text '"+text+"' --> try to position at "+pos 
            ,null);
        // A negative position is logged and yields '\0' instead of throwing.
        return '\0';
      }
      return text.charAt(pos);
    } finally {
      pos++;
    }
  }
  
  /**
   * Reduces the current position (if not yet at first
   * position --> throws a runtime exception).
   */
  public void unread() {
    pos--;
    if(pos<0) {
      throw new RuntimeException("too much unread. Text: '"+text+"', start="+start);
    }
  }
  
  /**
   * Rewind to the start of the current token (e.g. to try another algorithm
   * on the same text region).
   */
  public void rewind() {
    // Resets to the token's start so another rule can try the same region.
    pos = start;
  }
  
  /**
   * The currently processed text.
   * @return String to be analyzed.
   */
  public String getCurrentText() {
    return text;
  }
  
  /**
   * Replace the characters before the current position with the given character
   * and move the position behind it.
   * @param c Character to replace with.
   * @param count Number of characters before the current position to be replaced.
   */
  public void replace(char c, int count) {
    // Example: text "abcd" at pos 3 with replace('x', 2) becomes "axd" with pos 2. If count
    // reaches before the start of the text, both text and pos stay unchanged.
    try {
      int cutStart = pos-count;
      // Later partitions are cut from this modified text.
      text = text.substring(0,cutStart)+c+text.substring(pos);
      pos = pos-count + 1;
    } catch (IndexOutOfBoundsException e) {
      // positions outside the text are ignored
    }
  }
  
}
