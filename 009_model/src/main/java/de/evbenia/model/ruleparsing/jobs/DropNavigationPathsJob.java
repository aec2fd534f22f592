/*
 * Turns metamodel proposals dropped onto a navigation rule into rule texts inside one undo
 * transaction. execute registers the job with the rule's undo manager and casts the dropped
 * elements to proposals. handlePropertyDrop then builds distinct paths from the rule manager's
 * base type and applies them. Finally execute keeps the message of the first recorded change and
 * commits. The first path goes to the drop target and each later one to the next sibling rule, so
 * the sibling list limits how many paths are applied.
 */
package de.evbenia.model.ruleparsing.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.IReferenceContext;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.PathFinder;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.MMComponentProposal;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Job implementation for dropping metamodel elements onto a
 * navigation rule. Resolves the paths that reach the dropped elements
 * from the rule's base type. The first path is applied to the target rule,
 * each further path to the following sibling rule.
 */
public class DropNavigationPathsJob extends Transaction {
  
  {
    // Instance initializer that clears the inherited sameThread flag for every instance before any
    // constructor body runs.
    sameThread = false;
  }

  /** {@link CommandType} required for job instantiation. */
  public static final CommandType COMMAND = new CommandType(DropNavigationPathsJob.class);
      
  private II18nMsg msg;

  @Override
  public boolean isPopulated() {
    // The job counts as populated only when the transaction recorded at least one change operation
    // during the drop.
    return !getOperations().isEmpty();
  }

  public void execute(JobContext ctx) {
    if(ctx instanceof IReferenceContext) {
      final IReferenceContext refCtx = (IReferenceContext)ctx;
      
      // A reorder drop is not handled here; returning before addTransaction leaves the undo
      // manager untouched.
      if( refCtx.reorder() ) return;
      
      final IRuleFacade ref = (IRuleFacade)refCtx.getReferenceElement();
      final UndoManager mgr = ref.getUndoManager();
      
      // The transaction is opened before any rule text changes, and commitTransaction closes it
      // once the paths are applied.
      mgr.addTransaction(this);

      // Every source element must be an MMComponentProposal, because the cast has no type check.
      List<MMComponentProposal> dropped = refCtx.getSourceElements().stream()
              .map(element -> (MMComponentProposal)element)
              .collect(Collectors.toList());
      
      handlePropertyDrop(ref, dropped, false);
      
      final List<IChangeOperation> operations = getOperations();
      
      if( !operations.isEmpty() ) {
        // The first operation's message becomes the job's message returned by getMsg; it stays
        // null when nothing changed.
        msg = operations.get(0).getMsg();
      }
      
      mgr.commitTransaction();
    }
  }

  private void handlePropertyDrop(IRuleFacade facade, List<MMComponentProposal> dropped, 
            boolean copy) {
    List<? extends IRuleFacade> siblings = facade.getSiblingList();
    TypeDefinition startTd = facade.getRuleManager().getBaseType();
    List<String> paths = new LinkedList<>();
    
    for( MMComponentProposal proposal : dropped ) {
      String path = "";
      
      if( proposal.td != null ) {
        // When the dropped type is the base type itself (identity comparison), each simple
        // property name becomes its own path, e.g. properties a and b give the paths "a" and "b".
        if( startTd == proposal.td ){
          for( PropertyDefinition pd : startTd.getSimpleProperties() ) {
            path = pd.getName();
            if( !paths.contains(path)) paths.add(path);
          }
          continue;
        } else if( startTd != null ) 
          path = new PathFinder().findPath(startTd ,proposal.td);
        else
          path = proposal.td.getName();
      } else if( proposal.pd != null ){
        path = new PathFinder().findPath(startTd ,proposal.pd);
      }
      
      // The proposal text is the fallback when no path was found; null or blank results are
      // skipped.
      if( path == null ) path = proposal.text;
      if( path == null ) continue;
      if( path.isBlank() ) continue;
      // The contains check keeps only the first occurrence of a path, in drop order.
      if( !paths.contains(path)) paths.add(path);
    }
      
    boolean firstLoop = true;
    
    for( String path : paths ) {
      
      if( !firstLoop ){
        if( siblings == null ) return;
         
        int pos = siblings.indexOf(facade);
        
        // A non-temporary rule moves on to its next sibling, and the remaining paths are dropped
        // once the last sibling is reached. A temporary rule keeps the same facade, so later paths
        // overwrite earlier ones: paths "a" then "b" leave "b".
        if( pos < siblings.size()-1 && !facade.isTemporary() ) 
          facade = siblings.get(pos+1);
        else if( !facade.isTemporary()) 
          return;
        
        if( facade == null ) return;
      }
      
      String old = facade.getRuleManager().getText();
      
      // applyText is skipped when the rule already holds the path.
      if( !old.equals(path)) {
        NavRuleManager mgr = facade.getRuleManager();
        mgr.applyText(path);
      }
      firstLoop = false;
    }
  }

  @Override
  public II18nMsg getMsg() {
    return msg;
  }
}
