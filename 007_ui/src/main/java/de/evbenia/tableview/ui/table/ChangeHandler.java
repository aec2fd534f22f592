package de.evbenia.tableview.ui.table;

import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.ui.treetable.TreeItemIterator;
import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.ExecutionResult;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.process.EditRelationHandler;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.evaluation.process.ModelTreeTableViewActionExecuter;
import de.evbenia.model.evaluation.process.UniqueElementException;
import de.evbenia.model.history.entities.transactions.PasteTextTransaction;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Handler of model changes triggered by actions in EvbeNiaTableView. It holds references to
 * an {@link ModelTreeTableViewActionExecuter} to do the actual changes which are essentially
 * defined as the changes have to be applied to a concrete {@link EvaluationResultSegment}. 
 * Here, the changes are dissolved to the elements these segments actually point to, needed
 * contexts are determined etc. 
 */
public class ChangeHandler {
	
	/** The main class of the tableview. */
	private TreeStructure tree;
	
	/** The executer to perform the actions. */
	private final ModelTreeTableViewActionExecuter executer = new ModelTreeTableViewActionExecuter();
	
	/** A cache which avoids repeatedly executing property rules. */
	Map<TypeDefinition,Map<String,TypedElement>> cache;
	
	/**
	 * Constructor.
	 * @param tree the associated {@link TreeStructure}
	 */
	public ChangeHandler(TreeStructure tree) {
		this.tree = tree;
	}
	
	/** 
	 * initializes this change handler.
	 */
	public void initialize() {
		executer.initialize(tree.ctx.getEditor());
	}
	
	/**
	 * Tests editability. The values which are handed in are typically corresponding elements of a cell.
	 * @param line a {@link LineElement} for which editability should be determined
	 * @param cell a {@link CellElement} for which editability should be determined
	 * @return the editability check result for the cell given
	 */
	public EditabilityCheckResult confirmEditability(LineElement line, CellElement cell) {
		if (cell == null || cell.column == null)
			return null;
		boolean enabled = cell.column.isEditable() && UndoService.getDefault().canSave();
		if (enabled) {
			IOperand path = cell.column.getPath();
			PropertyDefinition pd = path != null ? path.getSegmentPropDef() : null;
			EvaluationResultSegment element = line.getData();
			TypedElement te = element != null ? element.getTypedElement() : null;
			boolean checkToMany = true;
			try {
				// A to-many relation with at most one related element is checked like a to-one
				// one; if the related elements cannot be read the to-many check stays on.
				if (pd != null && te != null && pd.isToMany()) {
					if (PropertyHandler.getRelatedAsList( te, pd ).size() <= 1)
						checkToMany = false;
				}
			} catch (InvalidArgumentException e) {
				// keep checking to-many relations
			}
			return EditabilityTester.testPropertyEditability( path, checkToMany );
		}
		return null;
	}
	
		
	/**
	 * Uses the handed path to modify a property of the handed line element.
	 * @param line the {@link LineElement} to change
	 * @param cell the {@link CellElement} which corresponds to that line
	 * @param text the new text value
	 * @return a problem message
	 */
	public Message setValue(LineElement line, CellElement cell, String text) {
		if (line == null || cell == null)
			return null;
		ColumnFacade column = cell.column;
		if (!column.isEditable()) {
			return Message.createInfoMessage( EvaluationMessage.ColumnNotEditable );
		}
		IOperand path = column.getPath();
		if (path == null) {
			return Message.createInfoMessage( EvaluationMessage.InvalidPath );
		}
		synchronized (this) {
			tree.isEditing = true;
			LineElement element = line;
			// Checked before checkNewLine, which creates the element and refills the new line.
			boolean isNewLine = element == tree.getNewLine();
			EvaluationResultSegment segment;
			try {
				segment = checkNewLine(element);
			} catch (EvaluationException e) {
				if (isNewLine) {
					getUndoManager().commitTransaction();
				}
				return e.getProblems();
			}
			Object data = getFormatted( column.getRuleManager().getFormatter(), text );
			Message msg  = null;
			if (segment != null) {
				msg = setValue( segment, path, data);
			}
			// checkNewLine opened a new-line transaction; committing after the value is set makes
			// creation and value one undo step.
			if (isNewLine) {
				getUndoManager().commitTransaction();
			}
			return msg;
		}
	}
	
	/**
	 * Uses the handed formatter to format the handed text.
	 * @param formatter the formatter to use
	 * @param text the text to be formated
	 * @return the formated text.
	 */
	private Object getFormatted(IEvalResultFormatter formatter, String text) {
		return formatter != null ? formatter.parse(text) : text;
	}

	/** 
	 * Sets value. Helper for setValue.
	 * @param path the path for which the value should be set
	 * @param element the {@link EvaluationResultSegment} to modify
	 * @param data the value or target element to relate
	 *  
	 * @return a problem message
	 */
	private Message setValue(EvaluationResultSegment element, IOperand path, Object data) {
		Message problems = null;
		// A null value is handled as an empty text.
		String text = data != null ? data.toString() : "" ;
		EditabilityCheckResult editability = EditabilityTester.testPropertyEditability( path, false );
		if (editability.error != null) {
			problems = Message.createInfoMessage( editability.error );
		} else if (path instanceof IfFunction) {
			problems = executer.relateIfFunction(element, (IfFunction)path, text).problems;
		} else if (editability.type == 2) {
			// Blank text removes the relation by relating null.
			if (!text.isBlank()) {
				try {
					List<TypedElement> elements = EditRelationHandler.getRelatingElement( 
							path, data, element.lineContext );
					if (elements != null && !elements.isEmpty()) {
						// Each found element is related in turn; only the message of the last
						// relate call is returned.
						for (TypedElement te : elements) {
							problems = relateElement( element, path, te );
						}
					}
				} catch (EvaluationException e) {
					problems = e.getProblems();
				}
			} else {
				problems = relateElement( element, path, null );
			}
		} else {
			problems = executer.setElementValue(element, path, data).problems;		
		}
		return problems;
	}
	
	/**
	 * Uses the handed path to modify a property of the handed line element.
	 * @param base the {@link LineElement} to change
	 * @param column the {@link ColumnFacade} to which the element belongs
	 * @param data the value or target element to relate
	 * @return a problem message
	 */
	public Message setData(LineElement base, ColumnFacade column, Object data) {
		if (base == null || column == null)
			return null;
		if (!column.isEditable()) {
			return Message.createInfoMessage( new I18NMessage(
				EvaluationMessage.ColumnNotEditable, column.getHl().getName() ));
		}
		IOperand path = column.getPath();
		if (path == null) {
			return Message.createInfoMessage( EvaluationMessage.InvalidPath );
		}
		tree.isEditing = true;
		synchronized (this) {
			boolean isNewLine = base == tree.getNewLine();
			EvaluationResultSegment segment;
			try {
				segment = checkNewLine(base);
			} catch (EvaluationException e) {
				return e.getProblems();
			} finally {
				if (isNewLine) {
					getUndoManager().commitTransaction();
				}
			}
			// Date paths take an Integer or null as the value itself; otherwise null or a
			// TypedElement is related. Any other data changes nothing and returns null.
			if (path.getResultingType() instanceof DateTypeDefinition &&
				( data == null || data instanceof Integer ) ) {
				return executer.setElementValue(segment, path, data).problems;
			} else if (data == null || data instanceof TypedElement) {
				try {
					TypedElement te = (TypedElement) data;
					IOperand seg = path.getThisOrNextRelevantSegment();
					// A navigation segment with a range variable is not the relation itself, so
					// the next regular segment is used.
					if (seg instanceof NavigationSegment && ((NavigationSegment) seg).var != null) {
						seg = seg.getNextRegularSegment();
					}
					if (seg == null)
						return null;
					EvaluationResultSegment cascade = getRelateCascade( seg.getSegmentType(), base, column );
					ExecutionResult result = relateElement( base, cascade, te );
					return result.problems;
				} catch (EvaluationException e) {
					return e.getProblems();
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets possible labels or values of an if ( condition, value, value ) function
	 * in the context of the given {@link EvaluationResultSegment}.
	 * @param element the element providing the context for the path
	 * @param column the column to examine
	 * @return a list of strings
	 */
	public List<String> getFixValues(LineElement element, ColumnFacade column) {
		IOperand path = column != null ? column.getPath() : null;
		if (path instanceof IfFunction) {
			return EditRelationHandler.getIfValues( element.getData(), (IfFunction)path );
		}
		PropertyDefinition pd = column != null ? column.getResultingPropDef() : null;
		// Booleans without a value list offer the false label first, then the true one.
		if (pd != null && !pd.hasValues() && BaseTypeFactory.getBooleanType() == pd.getType()) {
			List <String> labels = new ArrayList<>();
			labels.add( I18NKeys.falseValue.getText() );
			labels.add( I18NKeys.trueValue.getText() );
			return labels;
		}
		return pd != null ? pd.getValuesList() : Collections.emptyList();
	}
	
	/**
	 * Gets all types that can be used for new elements regarding the handed context.
	 * @param element the parent element of the element to create
	 * @param subview whether a subview is active (dominating the general rules)
	 * @return all relevant types, ordered (the actual list may contain more types and 
	 *   more rules than needed for the context in question since the types are merged) 
	 */
	public ListSortedMap<TypeDefinition,IOperand> collectNewElementTypes(EvaluationResultSegment element, boolean subview) {
		// first case: no element, so use first rule
		// second case: element, but working in subview, again first rule
		// other cases: no first rule: missing new line rule hinders any interpretation
		// but if a first rule exists: check context for applicable rules 
		ListSortedMap<TypeDefinition,IOperand> candidates = new ListSortedMap<>();
		List<LineFacade> lineFacades = tree.config.lineRules.getElementsWithoutNew();
		// Index 0 is the new-line rule; it is used only without line rules, with no element or in
		// a subview. Otherwise only the remaining rules rooted at the element's type are used.
		if (lineFacades.isEmpty() || (element != null && !subview) ) {  
			for (int i = 1; i < lineFacades.size(); i++) {
				LineFacade facade = lineFacades.get(i);
				if (facade.getRootType() == element.getType()) {
					collectTypeAndRule(candidates, facade, element);
				}
			}
		} else {	
			collectTypeAndRule(candidates, lineFacades.get(0), element);
		}
		if (element != null) {
			TypeDefinition refType = element.getType();
			TypeDefinition prntType = element.getParent() != null ? element.getParent().getType() : refType;
			if (prntType == null)
				return candidates;
			// collectTypeAndRule keeps the first rule per type, so the calls above take priority
			// over these context rules.
			for (LineFacade facade : lineFacades) {
				ParsedRule rule = facade.getParsedRule();
				// for virtual rules be aware of both possibilities (extend tree / relate to tree)
				if ( (rule.isTypeRule() && facade.getRootType() == refType) || 
					(facade.isToMany() && rule.getBaseType() == prntType && rule.getResultingType() == refType) ) {
					collectTypeAndRule(candidates, facade, element);
				}
			}	
			return candidates;		
		} else {
			return candidates;
		}
	}

	/**
	 * Stores type and rule for a new element.
	 * @param result the result list
	 * @param line the rule and type to collect
	 * @param element the {@link EvaluationResultSegment} which is perhaps the target when relating
	 */
	private void collectTypeAndRule(Map<TypeDefinition, IOperand> result, 
			LineFacade line, EvaluationResultSegment element) {
		if (!line.isEditable()) 
			return;
		ParsedRule rule = line.getParsedRule();
		IOperand path = rule != null ? rule.getCorrectPath() : null;
		if (path == null)
			return;
		if (rule != null) {
			TypeDefinition td = path.getResultingType();
			if (td != null && !result.containsKey( td ) && 
			    EditabilityTester.checkPathWritePermission( path )) {
				try {
					// A to-one non-type rule that already yields a value for this element cannot
					// take another new element; type rules are left to later handling.
					if (element != null && 
						!rule.isTypeRule() && !line.isToMany() &&
						!Evaluator.evaluateElement(element, path, element.lineContext).isEmpty())
						return; // no mixing possibilities for to-one; no relating to new line, but for type rules lazy handling
					result.put( td, path);
				} catch (EvaluationException e1) {
					// evaluation problems: the rule is skipped
				}
			}
		}
	}
	
	/**
	 * Creates new elements, one element, a sequence of related elements or a 'vertical' column.
	 * @param base the element defining the context together with the path
	 * @param path the path to use
	 * @param amount how many elements should be created
	 * @return a result object
	 */
	public ExecutionResult createMultipleElements(EvaluationResultSegment base, IOperand path, int amount) {
		ModelHistoryManager history = tree.connector.getUndoManager();
		ExecutionResult result = new ExecutionResult(EvaluationMessage.CannotCreate);
		// An active find filter is switched off before the new elements are made: a single one is
		// committed as it is made, and the refresh adding its line is dropped while restoring runs.
		if (tree.findController != null && tree.findController.hasFilter()) {
			tree.findController.filterHits();
		}
		try {
			EvaluationContext ctx = base != null ? base.lineContext : tree.ctx;
			EvaluationResultSegment ref = null;
			TypeDefinition td = path.getResultingType();
			// we have two possibilities: new line and line base for line relation
			if (base != null && base.getType() == td && path.getBaseType() != td) {
				ref = base;
				base = base.getLineParent();
			}
			// Several elements share one create transaction, each created one being the reference
			// for the next; an amount of 0 creates nothing.
			if (amount != 1) {		
				history.startCreateTransaction( true );
				for (int i = 0; i < amount; i++) {
					ExecutionResult created = createNewElement(base, path, ref, ctx);
					result.addProblems( created.problems );
					ref = created.getFirstResult( false );
					if (ref != null) 
						result.addResult( ref );
				}
			} else {
				result = createNewElement(base, path, ref, ctx);
			}
		} finally {
			// Runs in finally so the history transaction is closed even if creation throws.
			history.commitTransaction();
		}
		return result;
	}
	
	/**
	 * Deletes the element or rows related to the given element.
	 * The parameter is kept generic s it may be used on both line and cell elements.
	 * @param elements a {@link LineElement} to delete
	 * @return a result object
	 */
	public ExecutionResult deleteElements(List<Object> elements) {
		// Entries that are not TypedElement are dropped.
		return executer.deleteElements(elements.stream().filter( e -> e instanceof TypedElement)
			.map(e -> (TypedElement)e).collect(Collectors.toList()));
	}
		
	/**
	 * Cuts the handed elements from the next level above the corresponding base elements.
	 * @param elements the elements to affect
	 * @return a result object with status about the process
	 */
	public ExecutionResult cutFromNextUp(List<EvaluationResultSegment> elements) {
		return executer.cutFromNextUp( elements );
	} 
	
	/**
	 * Cuts the handed elements, that is stores them in a special clipboard and removes the corresponding relations. 
	 * @param elements the elements to affect
	 * @param pd the property to use in cutting
	 * @return a result object with status about the process
	 */
	public ExecutionResult cutElements(List<EvaluationResultSegment> elements, PropertyDefinition pd) {
		// Each element is replaced by its nearest ancestor of the property's type.
		return executer.cutElements(findElementsForType(elements, pd.getType()));
	} 
	
	/**
	 * Copies the handed elements by putting them on a special clipboard.
	 * @param elements the elements to affect
	 * @param td the type to search for
	 */
	public void copyToClipboard(List<EvaluationResultSegment> elements, TypeDefinition td) {
		executer.copyToClipboard(findElementsForType(elements, td));
	}
	
	/**
	 * Copies the handed element by putting it on a special clipboard.
	 * @param element the element to affect
	 */
	public void copyToClipboard(Object element) {
		// The element must be an EvaluationResultSegment; anything else fails the cast.
		executer.copyToClipboard(Arrays.asList( (EvaluationResultSegment) element) );
	}
	
	/**
	 * Gets the current elements on the clipboard.
	 * @return a list of {@link EvaluationResultSegment}
	 */
	public List<EvaluationResultSegment> getClipboardElements() {
		return executer.getClipboardElements();
	}
	
	/**
	 * Checks whether there is a cascading rule for this type.
	 * @param td the type to check
	 * @return true if there is at least one cascading rule for the given type
	 */
	public boolean hasCascadingRule(TypeDefinition td) {
		return tree.ctx.validationCtx.hasCascadingRule( td );
	}

	/**
	 * Relates the handed element to the line element.
	 * @param line the base element to receive the relation
	 * @param cascade the cascade to use (e.g. containing a 'range var') 
	 * @param te the element to relate
	 * @return a problem message
	 */
	private ExecutionResult relateElement(LineElement line, EvaluationResultSegment cascade, TypedElement te) {
		tree.isEditing = true;
		EvaluationResultSegment element = line.getData();
		// A new line first gets its element, and the cascade is merged with it so the relation
		// lands on that element.
		if (line == tree.getNewLine()) {
			try {
				element = checkNewLine(line);
				Evaluator.mergeCascades(cascade, element);
			} catch (EvaluationException e) {
				return new ExecutionResult(null,  e.getProblems());
			}
		}
		return executer.relateElement(cascade, te, element.lineContext);
	}
	
	/**
	 * Relates the handed element to the base element.
	 * @param base the base element to receive the relation
	 * @param path the path inducing the relation
	 * @param te the element to relate
	 * @return a problem message
	 */
	public Message relateElement(EvaluationResultSegment base, IOperand path, TypedElement te) {
		try {
			// For base-type results the type of the relating segment is used instead.
			TypeDefinition td = path.getResultingType().isBaseType() ? 
					path.getSegmentType() : path.getResultingType();
			EvaluationResultSegment cascade = executer.getRelateCascade( td, base, path );
			ExecutionResult result = executer.relateElement(cascade, te, base.lineContext);
			return result.problems;	
		} catch (EvaluationException e) {
			return e.getProblems();
		}
	}
	
	/**
	 * Creates a cascade for relating an element to the given source base element.
	 * @param sourceTd the type of the element which wants to find related elements using the cascade
	 * @param target the the line which contains the data entry
	 * @param col the column which induces the path
	 * @return an element, representing the cascade for relating
	 * @throws EvaluationException if the element is undefined or the path is invalid
	 */
	public EvaluationResultSegment getRelateCascade(TypeDefinition sourceTd, LineElement target, ColumnFacade col) throws EvaluationException {
		if (col == null || !col.isEditable()) {
			II18nMsg msg = EvaluationMessage.ColumnNotEditable;
			if (col != null) 
				msg = new I18NMessage(msg, col.getHl().getName() );
			throw new EvaluationException(msg);
		}
		IOperand path = col.getPath();
		if (path == null) {
			throw new EvaluationException( EvaluationMessage.InvalidPath );
		}
		EvaluationResultSegment element = target.getData();
		// For the new line the cascade is built from the connector's base element along the line
		// rule, in the tree context and with a single candidate.
		if (target == tree.getNewLine()) {
			element = Evaluator.extendElementCascade(
					tree.connector.getBaseElement(), target.facade.getPath(), tree.ctx);
			element.lineContext = tree.ctx;
			element.multipleCandidates = false;
		}
		return executer.getRelateCascade(sourceTd, element, path);
	}
		
	/**
	 * Relates the target elements to the source elements.
	 * @param targetCells the {@link CellElement} to affect 
	 * @param cascade the cascadeto use (e.g. containing a 'range var')
	 * @param sourceElements the source elements
	 * @param copy whether to copy or move
	 * @return a result object
	 */
	public ExecutionResult relateElements(List<Object> targetCells, EvaluationResultSegment cascade, List<EvaluationResultSegment> sourceElements, boolean copy) {
		tree.isEditing = true;
		List<EvaluationResultSegment> targetElements = new ArrayList<>();
		// might be a line element or a cell element
		for (Object o : targetCells) {
			// Only CellElement entries are used; a failure while creating a new line aborts before
			// anything is related.
			if (o instanceof CellElement) {
				CellElement cell = (CellElement) o;
				EvaluationResultSegment element = cell.line.getData();
				if (cell.line == tree.getNewLine()) {
					try {
						element = checkNewLine(cell.line);
						Evaluator.mergeCascades(cascade, element);
					} catch (EvaluationException e) {
						return new ExecutionResult(null,  e.getProblems());
					}
				}
				targetElements.add( element );
			} 
		}
		return executer.relateElements(targetElements, cascade, sourceElements, copy);
	}
	
	/**
	 * Creates a cascade for relating lines of the target line by the source element.
	 * @param source the source element
	 * @param target the line which contains the data entry
	 * @param onto whether to relate source onto target or target onto source
	 * @param replace replace hint for type rules
     * @return an element, representing the cascade for relating
	 * @throws EvaluationException if the element is undefined or the path is invalid
	 */
	public EvaluationResultSegment getLineRelationCascade(EvaluationResultSegment source, LineElement target, boolean onto, boolean replace) throws EvaluationException {
		return executer.getLineRelationCascade(source, target.getData(), onto, replace);
	}
	
	/**
	 * Relates the source elements to the target line.
	 * @param target the element which receives the relation 
	 * @param cascade a cascade to use (e.g. containing a 'range var')
	 * @param source the elements to use
	 * @param onto whether to relate source onto target or target onto source
	 * @param after whether to insert the relation after the 'target' tree entry (only needed if ordered to-many)
	 * @param copy whether to copy or move (only for source or target collections)
	 * @param replace true if type rules should be replaced
	 * @return a result object
	 */
	public ExecutionResult relateElements(EvaluationResultSegment target, 
		EvaluationResultSegment cascade, List<EvaluationResultSegment> source, 
		boolean onto, boolean after, boolean copy, boolean replace) {
		tree.isEditing = true;
		return executer.relateElements(cascade, target, source, onto, after, copy, replace);
	}
	
	/**
	 * Makes sure the line element has an context for evaluation despite the actual element.
	 * @param line the line element to check
	 * @throws EvaluationException if the context could not be created
	 * @return evaluation the context of the corresponding line
	 */
	private EvaluationResultSegment checkNewLine(LineElement line) throws EvaluationException {
		// For the new line an element is created inside a new-line transaction and the line gets
		// its context. Problems are still thrown when an element was created.
		if (line == tree.getNewLine()) {
			tree.ctx.getEditor().startNewLineTransaction();
			ExecutionResult result = createNewElement(tree.connector.getBaseElement(), line.facade.getPath(), null, tree.ctx);
			EvaluationResultSegment newEl = result.getFirstResult(false);
			if (newEl != null) {
				line.ctx = newEl.lineContext;
				tree.fillNewLineElement(true);
			}
			if (result.problems != null) {
				throw new EvaluationException( result.problems );
			}
		}
		// Other lines return the element of their existing context.
		return line.ctx.element;
	}
	
	/** Little helper class containing column, its text and eventually a relation marker. */
	private class Wrapper {
		ColumnFacade col;
		String text;
		int editLevel;
		public Wrapper(ColumnFacade col) {
			this.col = col;
		}
	}
	
	
	/**
	 * Handles the insertion of a text into the tree. The text is used to replace the text
	 * of all handed cells, thus better used for a single cell.
	 * @param text the text to insert
	 * @param allMarkedCells the cells which have to be replaced by the given text
	 * @param problems a message showing possible problems
	 */
	public void handlePasting(String text, List<CellElement> allMarkedCells, Message problems) {
		startPasteTextTransaction();
		try {
			for (CellElement cell : allMarkedCells) {
				// The same trimmed text goes into every marked cell; a message is added only once.
				Message msg = setValue( cell.line, cell, text.trim() );
				if (msg != null && !problems.contains( msg )) {
					problems.add( msg );
				}
			}
		} finally {
			finishPasteTextTransaction();
		}
	}
	
	/**
	 * Handles the insertion of a text into the tree. The text may fill a column or a block.
	 * Row creation process is big enough to inform the user about progress.
	 * Thus, the method does NOT recover to a recent transaction, even if there are problems.
	 * @param lines the texts to insert, split into lines and columns
	 * @param width how many columns will be used
	 * @param firstline the first line to modify
	 * @param focusCell the cell to use first
	 * @param problems a message showing possible problems
	 * @param task the task showing the progress 
	 */
	public void handlePasting(List<List<String>> lines, int width, TreeLine firstline, 
			CellElement focusCell, Message problems, Task task) {	
		// The lookup cache lives for one block paste only.
		cache = new HashMap<>();
		TypeDefinition td = focusCell.line.facade.getResultingType();
		List<Wrapper> wrappers = new ArrayList<>();
		MapOfLists<PropertyDefinition,Wrapper> rels = new MapOfLists<>();
		List<Wrapper> props = new ArrayList<>();
		List<HeadlineFacade> columns = tree.config.headlines;
		int offset = columns.indexOf( focusCell.column.getHl() ); 
		// Columns from the focused one on, at most width many and never past the last headline.
		for (int i = offset; i < width + offset && i < columns.size(); i++) {
			// select all columns starting from focused column offset until reaching the width count
			HeadlineFacade hl = columns.get( i );
			ColumnFacade column = tree.config.getColumn( td, hl );
			Wrapper wrapper = new Wrapper( column ); 
			// A wrapper is added even for a missing column so that wrapper j always pairs with
			// text column j of each pasted line.
			wrappers.add( wrapper );
			if (column != null) {
				IOperand path = column.getPath();
				if (path != null) {		
					EditabilityCheckResult result = EditabilityTester.testPropertyEditability(path, false);
					if (result.error != null) {
						problems.add( result.getErrorMessage() );
					} else if (result.type == 2) {	
						Integer inType = focusCell.line.facade.relEditability.get( path.getSegmentType() );
						int level = inType != null ? inType : 0;
						wrapper.editLevel = level;
						if (level > 0) {
							rels.addElement( result.path.getSegmentPropDef(), wrapper );
						}
					} else if (column.isEditable()) { //check property
						props.add( wrapper );						
					} else {
						problems.add( Message.createInfoMessage( 
								new I18NMessage(EvaluationMessage.ColumnNotEditable, hl.getName()) ));
					}
				}
			}
		}	
		TreeLine activeLine = firstline;
		if (activeLine == null)
			return;
		try {
			startPasteTextTransaction();	
			TreeItemIterator<LineElement> it = new TreeItemIterator<>(tree.getRoot(), true);
			it.walkTo( firstline );
			TreeLine lastLine = null;
			boolean firstTime = true;
			for (int i = 0; i < lines.size(); i++) {
				LineElement element = null;
				// The first pasted row goes into the given line; later rows into the following
				// lines of the tree walk.
				if (firstTime) {
					element = activeLine.getValue();
					firstTime = false;
				} else { 
					lastLine = activeLine;
					activeLine = (TreeLine) it.next();
					if (activeLine != null) {
						element = activeLine.getValue();
					} else if (lastLine != null) {
						List<List<String>> remaining = lines.subList( i, lines.size() );
						setPastedLineValues( lastLine.getValue(), remaining, wrappers, rels, props, problems, task);
						return;
					}
				}
				processLine( lines.get( i ), element, wrappers, rels, props, problems);
			}
		} finally {
			finishPasteTextTransaction();
		}
	}
	
	/**
	 * Sets the line values for all lines. This is necessary if the select contains more
	 * lines than the table currently shows.
	 * @param ref the line facade which will be enlarged with new elements
	 * @param lines the lines between to use (the beginning may already have the wanted
	 *   number of lines)
	 * @param wrappers {@link Wrapper} objects collecting column related parameters 
	 * @param rels to-one relations
	 * @param props all remaining properties
	 * @param problems messages
	 * @param task the task showing the progress
	 */
	private void setPastedLineValues(LineElement ref, List<List<String>> lines, List<Wrapper> wrappers,
			MapOfLists<PropertyDefinition, Wrapper> rels, List<Wrapper> props, Message problems, Task task) {
		LineFacade facade = ref.facade;
		TypeDefinition td = facade.getResultingType();
		IOperand path = facade.getParsedRule().getCorrectPath();
		II18nMsg msg = null;
		// More lines can only be added through an editable rule with write permission that is a
		// type rule or a to-many relation.
		if (!facade.isEditable())
			msg = EvaluationMessage.CannotCreateAdditionalLineNotEditable;
		else if (!EditabilityTester.checkPathWritePermission( path ))
			msg = EvaluationMessage.CannotCreateAdditionalNotWritable;
		else if (!path.isTypeSegment() && !path.getResultingPropDef().isToMany()) {
			msg = EvaluationMessage.CannotCreateAdditionalLinesToOne;
		}
		if (msg != null) {
			problems.add( Message.createInfoMessage( 
				new I18NMessage( msg, path ) ));
		} else {
			EvaluationResultSegment refElement = ref.getElement();
			EvaluationResultSegment parent = refElement != null ? refElement.getLineParent() : null;
			EvaluationContext ctx = parent != null ? parent.lineContext : tree.ctx;
			IOperand adHocFilter = tree.filterer.getFilterCondition( td );
			tree.isEditing = true;
			// The quick path skips rule processing, so it is only taken when there is no parent
			// line, no ad hoc filter for the type and no filter in the rule path; otherwise every
			// element goes through the executer.
			boolean doQuick = parent == null && adHocFilter == null && !path.hasFilter();
			task.startProgressTask(task.msg, lines.size() );
			if (doQuick) {
				quickSetValues(td, lines, wrappers, rels, props, problems, task, tree.ctx);
			} else {
				// each new element is the reference for the next one
				EvaluationResultSegment current = refElement;
				for (List<String> line : lines) {
					task.stepProgress();
					ExecutionResult result = executer.newElement(parent, path, current, adHocFilter, ctx); 
					if (!problems.contains( result.problems ))
						problems.add( result.problems );
					current = result.getFirstResult(false);
					if (current != null) {
						processLine(line, new LineElement(null, current, ref.facade), wrappers, rels, props, problems);
					} else 
						return;
				}
			}
		}
	}
	
	
	/**
	 * Sets the line values without relating them to a top element and without fulfilling a 
	 * manually entered filter rule. Typically, this results in relations only containing
	 * those elements which were in the select. Thus no processing of rules does take place.
	 * Instead values are put directly to the model. <br>
	 * Main advantage: this method does not decrease the performance by updating not necessary
	 * contexts.
	 * @param td the basic type 
	 * @param lines a lines which were in the select
	 * @param wrappers {@link Wrapper} objects collecting column related parameters 
	 * @param rels to-one relations
	 * @param props all remaining properties
	 * @param problems messages
	 * @param task the task showing the progress
	 * @param ctx the used context
	 */
	private void quickSetValues(TypeDefinition td, List<List<String>> lines, 
		List<Wrapper> wrappers, MapOfLists<PropertyDefinition, Wrapper> rels, 
		List<Wrapper> props,  Message problems, Task task, EvaluationContext ctx) {
		ModelHistoryManager history = (ModelHistoryManager)ctx.validationCtx.env.getComponent( "HistoryManager" );
		TypeManager tm = ctx.validationCtx.getTypeManager(td);
		// The quick path needs the PasteTextTransaction opened by handlePasting on top; with no
		// transaction or a different one it logs and writes nothing.
		AbstractTransaction tr = (AbstractTransaction) history.getTopTransaction();
		if (tr == null) {
			Logger.logInternalError( this, "Internal error: no top PasteTextTransaction", null, 
					new Object[0]);
			return;
		} 
		if (!(tr instanceof PasteTextTransaction)) {
			String msg = "Internal error: another top transaction found which should already be committed here: "+tr;
			if (!tr.operations.isEmpty()) 
				msg += tr.operations.toString();
			Logger.logInternalError( this, msg, null, new Object[0]);
			return;
		}
		// The quick path writes to the model directly, so every touched property is registered on
		// the transaction, for relations also the reverse property, because both sides are set
		// below.
		for (Wrapper wrapper : props) {
			( (PasteTextTransaction) tr).pds.add( wrapper.col.getResultingPropDef() );
		}
		for (List<Wrapper> list : rels.values()) {
			IOperand path = list.get(0).col.getPath();
			PropertyDefinition pd = path.getSegmentPropDef();
			( (PasteTextTransaction) tr).pds.add( pd );
			if (pd.reverse != null)
				( (PasteTextTransaction) tr).pds.add( pd.reverse );
		}	
		// Event update listeners are unhooked while the elements are written and rehooked at the
		// end.
		history.unhookEventUpdateListeners();
		try {
		List<TypedElement> elements = new ArrayList<>();
		int earlierProblems = problems.getChildren().size();
		// One primary key per pasted line, taken in order from the type manager's next key and
		// increased once per line.
		int pk = tm.getNextPk();
		for (int i = 0; i < lines.size(); i++) {
			List<String> textes = lines.get( i );
			for (int j = 0; j < textes.size() && j < wrappers.size(); j++) {
				wrappers.get( j ).text = textes.get( j );
			}
			Message iProblems =
				Message.createInfoMessage( new I18NMessage(
					EvaluationMessage.PasteRuleProblems, i ) );
			task.stepProgress();
			TypedElement te = null;
			// create element
			te = tm.loadElement(pk);
			elements.add( te );
			// first related elements, this makes them easier searchable
			for (List<Wrapper> list : rels.values()) {
				Wrapper wrapper = list.get(0);
				IOperand path = wrapper.col.getPath();
				PropertyDefinition pd = path.getSegmentPropDef();	
				TypeDefinition rtd = path.getSegmentType();
				List<TypedElement> found = findRelatedElement(list, ctx, problems);
				// With an edit level above 1 a missing related element is created and filled from
				// the group's texts; at level 1 a missing one stays unrelated.
				if (found.isEmpty() && wrapper.editLevel > 1) {
					// need to create relation here
					ExecutionResult relResult = createNewElement(new EvaluationResultSegment(te), 
						new NavigationSegment(pd), null, tree.ctx);
					EvaluationResultSegment relel = relResult.toSelect.get(0); 
					TypedElement rel = relel.getTypedElement();
					found.add( rel );
					// Never null here: findRelatedElement just above created the map for this
					// segment type.
					Map<String,TypedElement> relCache = cache.get( rtd );
					StringBuilder sb = new StringBuilder();
					for (Wrapper other : list) {
						sb.append( other.text );
					}
					relCache.put( sb.toString(), rel );
					elements.add( rel );
					for (Wrapper other : list) {
						quickSetValue( rel, other, iProblems );
						PropertyDefinition ppd = other.col.getResultingPropDef();
						if (ppd != null)
							( (PasteTextTransaction) tr).pds.add( ppd );
					}
				}
				if (!found.isEmpty()) {
					if (pd != null) { 
						for (TypedElement rel : found) {
							if (!pd.isToMany()) {
								setEntry( te, pd, rel, iProblems );
							} else {
								( (PasteTextTransaction) tr).setToManyRelation( te, pd, rel );
							}
							if (pd.reverse != null) {
								if (!pd.reverse.isToMany()) {
									setEntry( rel, pd.reverse, te, iProblems );
								} else {
									( (PasteTextTransaction) tr).setToManyRelation( rel, pd.reverse, te );
								}
							}
						}
					}
				}
			}
			// then properties
			for (Wrapper wrapper : props) {
				quickSetValue( te, wrapper, iProblems );
			}
			pk++;
			if (!iProblems.isEmpty())
				problems.add( iProblems );
		}
		// Messages from before this call are not counted; any problem found here erases every
		// element created here, related ones included. Only a problem-free run hands the elements
		// to the transaction so undo covers them.
		if (problems.getChildren().size() > earlierProblems) {
			for (TypedElement te : elements) {
				te.erase();
			}
		} else {
			// filling manually history transiction
			( (PasteTextTransaction) tr).setElements( elements );
		}
		} finally {
			history.rehookEventUpdateListeners();
		}
	}

	/**
	 * Sets a property in the quick lane
	 * @param te the element to set
	 * @param wrapper info
	 * @param iProblems problem info
	 */
	private void quickSetValue(TypedElement te, Wrapper wrapper, Message iProblems) {
		PropertyDefinition pd = wrapper.col.getResultingPropDef();
		if (pd != null) { 
			// The text is converted to the property's entry type before being set.
			IFieldEntry value = pd.adaptValue( wrapper.text );
			setEntry( te, pd, value, iProblems );
		}
	}
	

	/**
	 * Sets a value in the element. 
	 * This includes a check for a uniquely identifying property. 
	 * @param te the element to set
	 * @param pd the property 
	 * @param value the value
	 * @param iProblems problems
	 */
	private void setEntry(TypedElement te, PropertyDefinition pd,
			IFieldEntry value, Message iProblems) {
		// For a unique property a value already held by other elements is reported and not set.
		if (pd.unique != 0) {
			List<TypedElement> same = te.checkUnique( pd, value );
			if (!same.isEmpty()) {
				iProblems.add( new UniqueElementException(pd, same, value).getProblems() );
				return;
			}
		}
		te.setProperty(pd, value);
	}
	
	/**
	 * Processes one line. This includes a creation of a new line element if needed.
	 * This method works without safety marks or rollbacks, it expects the caller
	 * to do that.
	 * @param texts the values for each row column
	 * @param element the related element, used as context for the new element 
	 * @param wrappers {@link Wrapper} objects collecting column related parameters 
	 * @param rels to-one relations
	 * @param props all remaining properties
	 * @param problems messages
	 */
	private void processLine(List<String> texts, LineElement element,
		List<Wrapper> wrappers, MapOfLists<PropertyDefinition, Wrapper> rels, 
		List<Wrapper> props, Message problems) { 
		// Missing trailing texts are treated as empty so no wrapper keeps a text from the previous
		// line.
		for (int j = 0; j < wrappers.size(); j++) {
			wrappers.get( j ).text = j < texts.size() ? texts.get( j ) : "";
		}
		EvaluationResultSegment segment = null;
		synchronized (this) {
			tree.isEditing = true;
			try {
				segment = checkNewLine( element );
			} catch (EvaluationException e) {
				problems.add( e.getProblems() );
				return;
			}
		}
		if (segment != null) {
			for (PropertyDefinition pd : rels.keySet() ) {
				List<Wrapper> list = rels.getElements( pd );
				List<TypedElement> found = findRelatedElement(list, segment.lineContext, problems);
				Wrapper wrapper = list.get(0);
				IOperand path = wrapper.col.getPath();
				if (found.isEmpty() && wrapper.editLevel > 1) {
					// need to create relation here
					if (!pd.isToMany()) {
						ExecutionResult relResult = createNewElement(segment, new NavigationSegment(pd), null, tree.ctx);
						EvaluationResultSegment relel = relResult.toSelect.get(0); 
						for (Wrapper other : list) {
							IOperand propPath = other.col.getPath().getNextSegment();
							IEvalResultFormatter formatter = other.col.getRuleManager().getFormatter();
							problems.add( setValue( relel, propPath, getFormatted(formatter, other.text)) );
						}
					}
				} else {
					// Relating stops at the first element that fails; the others are not tried.
					for (TypedElement rel : found) {
						try {
							EvaluationResultSegment cascade = executer.getRelateCascade(rel.getType(), segment, path);
							ExecutionResult result = executer.relateElement( cascade, rel, segment.lineContext );
							if (result.problems != null) {
								problems.add( result.problems );
								break;
							}
						} catch (EvaluationException e) {
							problems.add( e.getProblems() );
							break;
						}
					}
				}
			}
			// Plain properties come after the relations of the line.
			for (Wrapper wrapper : props) {		
				Object data =  getFormatted( wrapper.col.getRuleManager().getFormatter(), wrapper.text );
				Message msg = setValue( segment, wrapper.col.getPath(), data);
				if (msg != null && !problems.contains( msg )) {
					problems.add( msg );
				}
			}
		}
	}
	
	/**
	 * Tries to find related matching elements from the rules found in the corresponding columns
	 * (the columns were used to fill the handed wrappers).
	 * @param wrappers containing related cells
	 * @param ctx an evaluation context kept by the line
	 * @param problems sent messages in case of exceptions
	 * @return a list of related elements
	 */
	private List<TypedElement> findRelatedElement(List<Wrapper> wrappers, EvaluationContext ctx, Message problems) {
		IOperand path = null;
		StringBuilder sb = new StringBuilder(); 
		TypeDefinition td = null;
		// create key for cache
		for (Wrapper wrapper : wrappers) {
			if (td == null) {
				path = wrapper.col.getPath();
				td = path.getSegmentType();
			}
			sb.append( wrapper.text );
		}
		// Cache key is the texts of all wrappers in the group joined without a separator, e.g.
		// "Smith" and "Anna" give "SmithAnna"; quickSetValues builds the same key when it stores a
		// created element.
		Map<String,TypedElement> typeCache = cache.get( td );
		if (typeCache == null) {
			cache.put(td, typeCache = new HashMap<>());
		}
		List<TypedElement> els = new ArrayList<>();
		List<IElement> elements = null;
		List<IElement> newElements = null;
		TypedElement element = null;
		// For to-one groups each wrapper narrows the matches of the previous one: the first
		// searches all elements, later ones search only the earlier hits. A cache hit on the full
		// key ends the loop early, and a wrapper with no match ends the narrowing.
		for (Wrapper wrapper : wrappers) {
			IEvalResultFormatter formatter = wrapper.col.getRuleManager().getFormatter();
 			// start: cache; other times: loop over found elements and filter by wrapper text
			if (newElements != null)
				elements = newElements;
			// to-many rules instantly support 
			path = wrapper.col.getPath();
			// A to-many column ends the search at once: its text is split at commas and each
			// trimmed part is looked up and cached on its own, e.g. "a, b" looks up "a" and "b";
			// an evaluation error returns the elements found so far.
			if (path.getSegmentPropDef().isToMany()) {
				String[] parts = wrapper.text.split( "," );
				newElements = new ArrayList<>();
				for (String part : parts) {
					part = part.trim();
					element = typeCache.get( part );
					if (element == null) {	
						try {	
							Object data =  getFormatted( formatter, part );
							newElements = EditRelationHandler.findMatches(null, path, data, ctx);
							if (newElements != null && !newElements.isEmpty()) {
								typeCache.put(part, element = getFirstCandidate(newElements));							
							} 
						} catch (EvaluationException e) {
							problems.add( e.getProblems() );
							return els;
						} 
					}
					if (element != null)
						els.add( element );
				}
				return els;
			}
			element = typeCache.get( sb.toString() );
			if (element != null) {
				break;
			}
			try {
				Object data =  getFormatted( formatter, wrapper.text );
				newElements = EditRelationHandler.findMatches(elements, path, data, ctx);
				if (newElements != null && !newElements.isEmpty()) {
					continue;
				} 
			} catch (EvaluationException e) {
				problems.add( e.getProblems() );
			}
			break;
		}
		// Only the first candidate of the last search is used and cached under the full key.
		if (element == null) {
			element = getFirstCandidate(newElements);
			if (element != null)
				typeCache.put(sb.toString(), element);
		}
		if (element != null)
			els.add( element );
		return els;
	}
	
	/**
	 * Gets the first usable candidate from the handed list of possible ones.
	 * @param newElements a list of found elements
	 * @return the first found typed element or null
	 */
	private TypedElement getFirstCandidate(List<IElement> newElements) {
		if (newElements != null && !newElements.isEmpty()) {
			IElement el = newElements.get(0);
			// Only an EvaluationResultSegment at the first position yields an element; anything
			// else gives null.
			if (el instanceof EvaluationResultSegment) {
				return ((EvaluationResultSegment)el).getTypedElement();
			}
		}
		return null;
	}
	
	/**
	 * Creates a new element related to the given base element (null if no parent, new line or sub view).
	 * @param base the base to be relatable to the new element 
	 * @param path the path used to create the new line element
	 * @param ref another possible source to be relatable to the new element 
	 * @param ctx the evaluation context to be used
	 * @return the evaluation result of the transaction 
	 */
	private ExecutionResult createNewElement(
			EvaluationResultSegment base, IOperand path, EvaluationResultSegment ref,
			EvaluationContext ctx) {
		TypeDefinition td = path.getResultingType();
		IOperand adHocFilter = tree.filterer.getFilterCondition( td );
		tree.isEditing = true;
		return executer.newElement(base, path, ref, adHocFilter, ctx);
	}
	
	/**
	 * Duplicates the ref element reusing the related other elements.
	 * @param ref the reference element which we want to duplicate
	 * @param parent the (new) parent for the new element
	 * @param path the path which is affected by the duplication
	 * @param children the list of elements 
	 */
	public ExecutionResult duplicateElement(EvaluationResultSegment ref, 
			EvaluationResultSegment parent, IOperand path, List<EvaluationResultSegment> children) {
		TypeDefinition td = ref.getType();
		EvaluationContext ctx = parent != null ? parent.lineContext : tree.ctx;
		IOperand adHocFilter = tree.filterer.getFilterCondition( td );
		tree.isEditing = true;
		return executer.duplicateElement(ref, parent, path, children, adHocFilter, ctx);
	}
	
	/**
	 * Finds all elements to be used for the handed type by walking up the tree to the type search.
	 * @param elements a list of {@link EvaluationResultSegment}
	 * @param td the type to search for
	 * @return all matching elements or an empty list
	 */
	public List<EvaluationResultSegment> findElementsForType(List<EvaluationResultSegment> elements, TypeDefinition td) {
		List<EvaluationResultSegment> toUse = new ArrayList<>();
		for (Object o : elements) {
			EvaluationResultSegment element = (EvaluationResultSegment) o;
			boolean wasLineBase = false;
			// Walks up the parents until the type matches; the line base is the last element
			// checked, and elements are added only once.
			do  {
				if (element.getType() == td) {
					if (!toUse.contains(element))
						toUse.add(element);
					break;
				}
				wasLineBase = element.isLineBase();
				element = element.getParent();
			} while (element != null && !wasLineBase);
		}
		return toUse;
	}

	/**
	 * Starts a pastetext transiction for tracking pastetext operations.
	 */
	public void startPasteTextTransaction() {
		tree.isEditing = true;
		getUndoManager().startPasteTextTransaction();
	}
	/**
	 * Ends a pastetext transiction for tracking pastetext operations.
	 */
	public void finishPasteTextTransaction() {
		ModelHistoryManager history = getUndoManager();
		// The committed top transaction is told about the commit only when the commit succeeds.
		if (history.commitTransaction()) {
			( (PasteTextTransaction)history.getTopTransaction() ).transactionCommitted();
		}
	}
	
	
	/**
	 * Gets the undo manager.
	 * @return the undo manager.
	 */
	public ModelHistoryManager getUndoManager() {
		return tree.ctx.getEditor().getHistoryManager();
	}
}
