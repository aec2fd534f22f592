/*
 * Records an edit of a navigation rule text as an undoable SetValueJob. execute runs only while
 * done is null. It takes the rule facade from the context's primary element, keeps the context
 * message and the previous text from ctx.params, and commits itself to the facade's undo manager.
 * Undo and redo both swap the stored text with the facade's current text, so each call restores
 * the other state.
 */
package de.evbenia.model.ruleparsing.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;

/**
 * Job class for editing and modifying navigation rules.
 */
public class EditNavRuleJob extends SetValueJob {
  
  /** {@link CommandType} required for job instantiation. */
  public static final CommandType COMMAND = new CommandType(EditNavRuleJob.class);
  
  /** Rule facade of edited navigation rule. */
  protected IRuleFacade facade;
  /** Old navigation rule stored in this instance. */
  protected String oldRule;
  
  private II18nMsg msg;
      
  public void execute(JobContext ctx) {
    // A null done means the job has never run, so repeated execute calls do nothing.
    if(done == null) {
      Object primary = ctx.getPrimaryElement();
      if( primary instanceof IRuleFacade ) {
        facade = (IRuleFacade)primary; 
        msg = ctx.msg;
        oldRule = ctx.params;
        
        UndoManager mgr = getUndoManager();

        if( mgr != null) {
          
          if( primary instanceof IManaged ) {
            // When the managed element accepts the manager, the transaction then on top is removed
            // and kept as newElementTransaction before this job is committed.
            if(((IManaged)primary).use(mgr)) {
              newElementTransaction = mgr.removeTransaction(); 
            }
          }
          
          mgr.addAndCommitTransaction(this);
        }
        done = true;
      }
    }
  }
  
  protected UndoManager getUndoManager() {
    return facade.getUndoManager();
  }

  public II18nMsg getMgsInternal() {
    String rule = facade.getTextAsIs();
    
    int length = rule.length();
    // Long rules are cut to their last 60 characters: a rule of 100 characters becomes "..."
    // followed by characters 40 to 99.
    if( length > 60 ) 
      rule = new StringBuilder("...").append(rule.substring(length-60,length)).toString();
    return new I18NMessage(msg, rule);
  }

  public void undo() {
    if(done!=null && done) {
      if( !handleNewElementUndo() ){
        doUndo();
      }
      done = false;
    }
  }

  protected void doUndo() {
    // Swaps texts: the current text is saved as oldRule before the stored one is restored.
    String rule = oldRule;
    oldRule = facade.getTextAsIs();
    facade.setText(rule);
  }

  public void redo() {
    if(done!=null && !done) {
      if( !handleNewElementRedo() ){
        doRedo();
      }
      done = true;
    }
  }

  protected void doRedo() {
    // After an undo, oldRule holds the edited text, so swapping again restores the edit.
    doUndo();
  }
  
  /**
   * Get rule facade of modified rule.
   * @return Modified rule facade.
   */
  public IRuleFacade getRuleFacade() {
    return facade;
  }
  
}
