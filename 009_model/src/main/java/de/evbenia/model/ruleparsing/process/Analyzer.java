/*
 * Walks a parsed RuleChain and builds the operand tree for it. Each result is stored on its rule
 * element via setAnalyzed, and problems are recorded as errors on elements, operations or
 * partitions instead of being thrown. analyze starts at the chain's top operation. From there
 * analyzeOperation and analyzeRuleElement recurse into each other through operations, function
 * parameters, brackets, filters and next segments. A base TypeDefinition is passed down and
 * replaced by each segment's resulting type, so a following segment is resolved against the type
 * its predecessor yields; proposalBaseTd records the base type on the operations visited.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.functions.AbstractBooleanFunction;
import de.evbenia.model.evaluation.entities.functions.AbstractNumericFunction;
import de.evbenia.model.evaluation.entities.functions.AllElementsFunction;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.BooleanOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.OperandsList;
import de.evbenia.model.evaluation.entities.operations.AbstractVectorOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.List;

/**
 * Class builds the result of the analyzing rules.
 */
public class Analyzer {

  
  /**
   * Analyze all operations.
   * @param chain Rule chain to analyze.
   * @param ctx Context to handle existing elements.
   * @param baseTd Base type for resulting chain.
   */
  public static void analyze(RuleChain chain, ValidationContext ctx, TypeDefinition baseTd) {
    // A null chain or context leaves everything unanalyzed.
    if( chain == null ) return;
    if( ctx == null ) return;
    
    // The top level passes no parent and no operation, so analyzeOperation creates the operation
    // from the chain's priority.
    analyzeOperation(chain.operation, ctx, null, null, baseTd);
    
    if( chain.operation != null ) {
      chain.operation.proposalBaseTd = baseTd;
    }
  }
  
  /**
   * 
   * @param cont {@link RuleOperation} to analyze.
   * @param ctx Context to handle existing elements.
   * @param parent Optional parent element.
   * @param operation Operation building the result.
   * @param baseTd Base type for resulting rule operation.
   */
  protected static void analyzeOperation(
      RuleOperation cont, ValidationContext ctx, IOperand parent, MultiOperand operation, TypeDefinition baseTd) {
    
    // Nothing to do
    if( cont == null ) return;
    
    // A new operation is created when none is given or the priority is above PARAMETER. A
    // function's parameter list at PARAMETER priority or lower therefore adds its entries straight
    // to the function passed in. If createOperation returns null, entries are still analyzed but
    // nothing collects them.
    if( operation == null ||
        cont.priority.greater(OperationPriorities.PARAMETER) ) {
      operation = cont.priority.createOperation();
      if( operation != null ) {
        operation.setParent(parent);
        operation.baseTd = baseTd;
        cont.proposalBaseTd = baseTd;
      }
    }
    
    II18nMsg error = null;
    IOperand operand = null;
    
    // Iterate through all operations
    for( int pindex = 0; pindex < cont.entries.size(); pindex++ ) {
      
      IRuleElement entry = cont.entries.get(pindex);
      // The operation chooses the parent for each parameter index; without an operation, the given
      // parent is used.
      IOperand pparent = operation != null ? operation.getParameterParent(pindex) : parent;
      
      // Analyze child operation
      if( entry instanceof RuleOperation ) {
        analyzeOperation((RuleOperation)entry, ctx, pparent, null, baseTd);
      } else {
        analyzeRuleElement((RuleElement)entry, ctx, pparent, baseTd);
      }
      
      // The result is read back from the entry after the recursive analysis and may be null.
      operand = entry.getAnalyzed();
      RuleOperator operator = entry.getOperator();

      if( operation != null ) {
        
        // Check operand and add it to current operation
        try {
          operation.checkOperandType(operand, pindex);
        } catch( ValidationFailedException e ) {
          // An error already on the entry is kept unless the exception demands to overrule it.
          if( !entry.hasError() || e.overrule ) {
            entry.setError(e.getProblem());
          }
          // An entry without partition cannot keep the problem, e.g. the missing operand after
          // a trailing operator; its operator shows it.
          if( !entry.hasError() ) {
            error = e.getProblem();
          }
        }
        // The problem goes to the operator's partition only when the entry could not keep it. It
        // is reset afterwards so it never carries over to the next entry.
        if( error != null && operator != null && operator.partition != null ) {
          operator.partition.error = error;
        }
        error = null;
        
        // addOperand is called for every entry, including null operands and ones that failed the
        // type check.
        operation.addOperand(operand, operator);
      }
    }

    if( operation != null ) {
      // The operation is initialized before its own error check runs.
      operation.initialize(ctx);
      checkOperationErrors(operation, cont, cont, ctx);
    }

    // Store the analyzed result
    if( cont.priority == OperationPriorities.SINGLE_ITEM ) {
      cont.setAnalyzed(operand);
    } else if( operation != null ) {
      cont.setAnalyzed(operation);
    }
  }
  
  /**
   * 
   * @param element Rule to analyze taking into account type cast, 
   * filter and segment information.
   * @param ctx Context to handle existing elements.
   * @param parent Optional parent operand.
   * @param baseTd Base type for the resulting operand.
   */
  private static void analyzeRuleElement(RuleElement element, ValidationContext ctx, IOperand parent, TypeDefinition baseTd) {
    if( element == null ) return;
    
    // Create (or get currently existing) operand
    IOperand operand = null;
    
    ITokens type = element.getType();
    
    if( type.isOperand() ) {
      operand = type.createOperand(element.name);
      if( operand != null ) {
        if( parent != null ) {
          // adaptOperand may return a different operand; the partition token is then adapted by
          // that returned operand.
          operand = parent.adaptOperand(operand);
          element.partition.token = operand.adaptToken(element.partition.token);
          operand.setParent(parent);
        }
        operand.setBaseTd(baseTd);
        element.setAnalyzed(operand);
      } 

      // Initialize operand and check it for errors
      TypeDefinition td = initializeOperand(element, operand, ctx);
      if( td != null ) baseTd = td;
      
    } else if( Tokens.FUNCTION == type ) {
      Function function = (Function)type.createOperand(element.name);
      operand = function;
      
      element.setAnalyzed(function);
      
      if( function != null ) {
        function.setParent(parent);
        function.setBaseTd(baseTd);
        // Analyze parameters of the function
        RuleOperation parameters = element.inBrackets.operation;
        if( parameters != null ) {
          // The function is both parent and collecting operation, so parameters at PARAMETER level
          // or lower are added to it entry by entry and checked inside analyzeOperation.
          analyzeOperation(parameters, ctx, function, function, baseTd);
          parameters.proposalBaseTd = baseTd;
          // Above PARAMETER the parameters form one expression with its own operation. That
          // expression is added as the function's first operand and type-checked at index 0.
          if( parameters.priority.greater(OperationPriorities.PARAMETER) ) {
            IOperand analyzed = parameters.getAnalyzed();
            if( analyzed != null ) {
              // a single expression becomes the first operand
              try {
                function.operands.add(analyzed);
                function.checkOperandType(analyzed, 0);
              } catch( ValidationFailedException e ) {
                if( !parameters.hasError() || e.overrule ) {
                  parameters.setError(e.getProblem());
                }
              }
            }
          }
        }
        
        // Otherwise analyzeOperation already initialized and checked the function with the
        // parameters as container, so only a parameter error is copied onto the element.
        if( parameters == null || parameters.priority.greater(OperationPriorities.PARAMETER) ) {
          function.initialize(ctx);
          checkOperationErrors(function, element, parameters, ctx);
        } else if( parameters.hasError() ){
          element.setError(parameters.getError());
        }
        
        // The function's segment type becomes the base type for a following filter or segment.
        TypeDefinition td = function.getSegmentType();
        if( td != null ) baseTd = td;
      } else {
        element.setError(ValidationError.NOT_VALID_FUNCTION);
      }
    } else if( Tokens.BRACKET_OPEN == type ) {
      RuleChain chain = element.inBrackets;
      if( chain != null ) {
        RuleOperation cont = chain.operation;
        if( cont != null ) {
          cont.proposalBaseTd = baseTd;
          MultiOperand operation = null;
          // Bracket contents at PARAMETER level or lower get a fresh PARAMETER operation as parent
          // and collector; higher priorities create their own operation.
          if( cont.priority.lessEqual(OperationPriorities.PARAMETER) ) {
            operation = OperationPriorities.PARAMETER.createOperation();
            operation.setParent(parent);
            operation.baseTd = baseTd;
          }
          analyzeOperation(cont, ctx, operation != null ? operation : parent, operation, baseTd);
          element.setAnalyzed(operand = cont.getAnalyzed());
          // The bracket's resulting type becomes the base type for what follows.
          TypeDefinition td = operand != null ? operand.getResultingType() : null;
          if( td != null ) baseTd = td;
        }
      }
    }
    
    RuleChain inFilter = element.inFilter;
    if( inFilter != null ) {
      RuleOperation cont = inFilter.operation;
      // The filter is analyzed with the operand as parent and against the operand's segment type;
      // without an operand, the outer parent and base type are used.
      analyzeOperation(cont, ctx, operand != null ? operand : parent, null
          , operand != null ? operand.getSegmentType() : baseTd );
      if( cont != null ) {
        cont.proposalBaseTd = baseTd;
      }
      
      IOperand analyzed = cont != null ? cont.getAnalyzed() : null;
      
      // Identify/create operand and set filter
      if( cont != null && analyzed != null ) {
        if(operand == null ) {
          // A filter with no preceding text gets an empty NAME operand to hold it; an element with
          // text but no operand gets NOT_ALLOWED_FILTER.
          if( element.partition == null ) {
            operand = Tokens.NAME.createOperand("");
            operand.setParent(parent);
            ((AbstractOperand)operand).baseTd = baseTd;
            TypeDefinition td = initializeOperand(element, operand, ctx);
            if( td != null ) baseTd = td;
            element.setAnalyzed(operand);
          } else {
            cont.setError(ValidationError.NOT_ALLOWED_FILTER);
          }
        }
        if( operand != null ) {
          // Only results that SegmentFilter accepts are attached. The type error is set only when
          // the filter chain has no other errors.
          if( SegmentFilter.accept(analyzed)) {
            SegmentFilter filter = new SegmentFilter(analyzed);
            operand.setFilter(filter);
            
            // Check filter operand types
            for( int i = 0; i < cont.entries.size(); i++ ) {
              IRuleElement el = cont.entries.get(i);
              IOperand member = el.getAnalyzed();
              try {
                // Filter entries are type-checked by position; failures go to the filter's leading
                // partition, where the last failing entry's problem remains.
                filter.checkOperandType(member, i);
              } catch (ValidationFailedException e) {
                element.inFilter.leadingPartition.error = e.getProblem();
              } 
            }
          } else if(!inFilter.hasErrors()) {
            cont.setError(ValidationError.NOT_VALID_FILTER_TYPE);
          }
        }
      } else if( cont != null ) {
        cont.setError(ValidationError.NOT_VALID_FILTER);
      }
    }

    RuleChain nextSegment = element.nextSegment;
    if( nextSegment != null && nextSegment.operation != null) {
      RuleOperation cont = nextSegment.operation;
      cont.proposalBaseTd = baseTd;
      
      // Analyze next segment
      if( operand != null ) {
        // The next segment is analyzed with this operand as parent. A null result, or a type
        // segment that is a NavigationSegment, is reported as an invalid element name.
        analyzeOperation(cont, ctx, operand, null, baseTd);

        IOperand analyzed = cont.getAnalyzed();
        
        if( analyzed == null || (analyzed instanceof NavigationSegment && analyzed.isTypeSegment() )) {
          cont.setError(ValidationError.NOT_VALID_ELEMENT_NAME);
        } else {
          operand.setNextSegment(analyzed);
        }
      } else {
        cont.setError(ValidationError.NOT_ALLOWED_NEXT_SEGMENT);
      }
    }
    
    // The unary operator is applied last, to whatever result the element holds after filter and
    // segment handling.
    initializeUnaryOperator(element, element.getAnalyzed());
  }
  
  /**
   * Validate internally the newly parsed operation.
   */
  private static void checkOperationErrors(MultiOperand operation, IRuleElement element, RuleOperation container,
          ValidationContext ctx) {
    try {
      operation.checkErrors(ctx);
      // An AllElementsFunction whose first operand is a type segment clears the error on the first
      // parameter entry, so a type name is accepted there.
      if( operation instanceof AllElementsFunction && !operation.operands.isEmpty() &&
          operation.operands.get(0).isTypeSegment() ) {
        ((RuleElement)container.entries.get(0)).setError(null);
      }
      if( container != null && operation instanceof Function ) {
        // The allowed count is mandatory plus optional parameters, or unlimited when multiple
        // optional parameters are allowed. For example, 1 mandatory and 2 optional give 3, so
        // entries 3 and 4 of five are removed if they have no partition.
        int noOfParams = ((Function)operation).getMandatoryParameters().size();
        List<ParamDefinition> opt = ((Function)operation).getOptionalParameter();
        if( !opt.isEmpty() ) {
          if( ((Function)operation).canHaveMultipleOptionalParams() )
            noOfParams = Integer.MAX_VALUE;
          else
            noOfParams += opt.size();
        }
        // remove empty parameters beyond the allowed number
        for(int i = noOfParams; i < container.entries.size(); i++) {
          IRuleElement param = container.entries.get(i);
          if( param instanceof RuleElement ) {
            if( ((RuleElement)param).partition == null ) {
              container.entries.remove(param);
              // Removal shifts later entries down, so the index steps back to visit the next one.
              i--;
            }
          }
        }
      }
    } catch( ValidationFailedException e ) {
      // report the problem on the element only if no parameter has an error
      boolean hasParameterError = false;
      // Unless the problem must overrule, errors on parameters take precedence over the
      // operation's own problem.
      if(container != null && !e.overrule ) {
        for( IRuleElement el : container.entries ) {
          hasParameterError |= el.hasError();
        }
      }
      if( !hasParameterError ) {
        element.setError(e.getProblem());
      }
    }
  }
  
  /**
   * Initialize operand and check for errors.
   * @param element Element to be processed.
   * @param operand Operand to be processed.
   * @param ctx Context to handle existing elements.
   * @return Resulting segment type.
   */
  private static TypeDefinition initializeOperand(RuleElement element, IOperand operand, ValidationContext ctx) {
    // Returns the segment type only when the checks pass. On failure the error goes on the element
    // and null is returned, so the caller keeps its previous base type.
    if( operand != null ) {
      operand.initialize(ctx);

      try {
        operand.checkErrors(ctx);
        return operand.getSegmentType();
      } catch( ValidationFailedException e ) {
        element.setError(e.getProblem());
        return null;
      }
    } else return null;
  }
  
  /**
   * Initialize the unary operator to the given operand.
   * @param element Element to be checked/processed.
   * @param operand Operand to negate.
   */
  private static void initializeUnaryOperator(RuleElement element, IOperand operand) {
    // Check for unary operator
    if( element.unaryOperator != null && operand != null ) {
      // Minus negates numeric operands of the listed kinds, plus is accepted without change, and
      // any other token is an error. For boolean kinds only NOT is accepted; every other operand
      // rejects a unary operator.
      if( operand.isNumericType() && 
          (operand instanceof NumberOperand || 
           operand instanceof AbstractVectorOperation || 
           operand instanceof AbstractNumericFunction || 
           operand instanceof OperandsList || 
           operand instanceof NavigationSegment) ) {
        if( element.unaryOperator.token == Tokens.MINUS ) 
          operand.setNegating(element.unaryOperator.token);
        else if( element.unaryOperator.token != Tokens.PLUS)
          element.unaryOperator.partition.error = ValidationError.NOT_ALLOWED_UNARY_OPERATOR;
      } else if( operand.isBooleanType() && 
          (operand instanceof BooleanOperand || 
           operand instanceof AbstractVectorOperation || 
           operand instanceof AbstractBooleanFunction || 
           operand instanceof EquationOperation || 
           operand instanceof OperandsList || 
           operand instanceof NavigationSegment) ) {
        if( element.unaryOperator.token == Tokens.NOT)
          operand.setNegating(element.unaryOperator.token);
        else
          element.unaryOperator.partition.error = ValidationError.NOT_ALLOWED_UNARY_OPERATOR;
      } else {
        element.unaryOperator.partition.error = ValidationError.NOT_ALLOWED_UNARY_OPERATOR;
      }
    }
  }
  
}
