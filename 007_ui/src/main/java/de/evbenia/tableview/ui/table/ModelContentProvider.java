/*
 * Supplies the table tree with model content by evaluating configured rules. Root lines come from
 * the first line rule evaluated against the tree's context, and children from every later rule
 * evaluated against the parent line's context. Each resulting segment is wrapped in a LineElement.
 * Segment line contexts are created once, parented to the evaluating context, and registered as
 * child contexts when the configuration has child functions. Cells are filled by evaluating a
 * column's parsed rule on the line's element, then applying colours set during evaluation or
 * inherited from the line. Per-context has-children maps and their clearing, plus matching lines
 * against segments, elements or types, complete the tree's needs.
 */
package de.evbenia.tableview.ui.table;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.views.table.process.TableFiltersManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.TreeItem;
import javafx.scene.paint.Color;

/**
 * The ModelContentProvider needs to access the model's data.
 */
public class ModelContentProvider {
    
    private final TreeStructure tree;




    public ModelContentProvider(TreeStructure tree) {
        this.tree = tree;
    }




    /**
     * Looks the manager up by component name on each call.
     */
    public TableFiltersManager getFiltersManager() { return (TableFiltersManager) tree.ctx.validationCtx.env.getComponent("TableFiltersManager"); }



    public ModelHistoryManager getUndoManager() {
        return tree.ctx.getEditor().getHistoryManager();
    }



    /**
     * Only the first line rule produces root lines. An empty rule list yields a new empty list and
     * leaves calculatingLinesBelow untouched.
     */
    public List<LineElement> getRootElements() {
        List<LineFacade> lineFacades = tree.config.lineRules.getElementsWithoutNew();
        if (lineFacades.isEmpty()) return new ArrayList<>();
        
        tree.ctx.calculatingLinesBelow = true;
        // A null parent line makes the tree context's own element the evaluation base.
        List<LineElement> list = evaluateElement(null, lineFacades.get(0), tree.ctx);
        
        // add new element row, if necessary
        LineElement newLine = tree.getNewLine();
        // The new-element line, when present, always comes last.
        if (newLine != null) list.add(newLine);
        
        return list;
    }
    
    public EvaluationResultSegment getBaseElement() { return null; }

    /**
     * The new-element line and lines without a context or element never have children.
     */
    public List<LineElement> getChildren(LineElement parent) {
        if (parent == tree.getNewLine()) return new ArrayList<>();
        
        EvaluationContext ctx = parent.ctx;
        if (ctx == null || ctx.element == null) return new ArrayList<>();

        EvaluationResultSegment parentElement = ctx.element;
        List<LineElement> list = new ArrayList<>();
        
        // Old child contexts are dropped first because evaluateLineElements registers them again.
        ctx.clearChildContexts();
        
        List<LineFacade> lineFacades = tree.config.lineRules.getElementsWithoutNew();
        // Starts at index 1 because rule 0 produces the root lines.
        for (int i = 1; i < lineFacades.size(); i++) {
            LineFacade facade = lineFacades.get(i);
            
            if (facade != null && !facade.isDeleted()) {
                // A parent segment flagged asList gets no children from a rule whose resulting
                // type equals its own.
                if (parentElement.asList && parentElement.getType() == facade.getResultingType()) {
                    continue;
                }
                
                list.addAll(evaluateElement(parent, facade, ctx));
            }
        }
        
        return list;
    }
    
    
    
    /**
     * Returns nothing when the grandparent context handles has-children but the parent context
     * does not. Only EvaluationResultSegment results become lines.
     */
    private List<LineElement> evaluateElement(LineElement line, LineFacade facade, EvaluationContext ctx) {
        List<LineElement> list = new ArrayList<>();
        if (ctx.parentCtx != null && ctx.parentCtx.parentCtx != null
                && ctx.parentCtx.parentCtx.handleHasChildren && !ctx.parentCtx.handleHasChildren) {
            
            return list;
        }
        
        List<IElement> newElements = evaluateLineElements(ctx.element, facade, ctx);
        for (IElement iElement : newElements) {
            if (iElement instanceof EvaluationResultSegment) {
                list.add(new LineElement(line, (EvaluationResultSegment) iElement, facade));
            }
        }
        
        return list;
    }



    /**
     * A missing facade, missing path or dontShow rule yields an immutable empty list, as does an
     * EvaluationException, which is printed. Otherwise the Evaluator's list is filtered in place
     * and returned.
     */
    @SuppressWarnings("null")
    public List<IElement> evaluateLineElements(EvaluationResultSegment line, LineFacade facade, EvaluationContext ctx) {
        IOperand path = facade != null ? facade.getPath() : null;

        if (path != null && !facade.dontShow()) {
            List<IElement> evaluatedElements = null;
            try {
                IOperand last = path.getLastRelevantSegment();
                // The last navigation segment is marked before evaluation so the evaluator knows
                // line contexts are needed.
                if (last instanceof NavigationSegment) {
                    ((NavigationSegment)last).needToCreateLineContext = true;
                }
                
                evaluatedElements = Evaluator.evaluateElement(line, path, ctx);
                
                for (Iterator<IElement> it = evaluatedElements.iterator(); it.hasNext();) {
                    IElement element = it.next();
                    // Removes non-segments, the base segment itself, and segments whose typed
                    // element isContainedInParentChain reports as already contained.
                    if (element instanceof EvaluationResultSegment && element != line && !isContainedInParentChain((EvaluationResultSegment) element)) {
                        EvaluationResultSegment seg = (EvaluationResultSegment) element;
                        if (seg.lineContext == null) {
                            // Created once per segment and reused on later evaluations; its parent
                            // is the evaluating context.
                            seg.lineContext = new EvaluationContext(ctx, ctx.validationCtx, seg);
                        }
                        
                        // Rule colours are copied into line colours so updateCellContent can fall
                        // back to them for cells without their own colour.
                        if (seg.lineContext.bgcolor != null) {
                            seg.lineContext.lineBgColor = seg.lineContext.bgcolor;
                        }
                        
                        if (seg.lineContext.fgcolor != null) {
                            seg.lineContext.lineFgColor = seg.lineContext.fgcolor;
                        }
                        
                        // add child context, if the configuration has child functions and thus lines might contain children
                        if (tree.config.hasChildFunctions()) {
                            ctx.addChildLineContext(seg.lineContext);
                        }
                    } else {
                        it.remove();
                    }
                }
                
                return evaluatedElements;
            } catch (EvaluationException e) {
                e.printStackTrace();
            }
        }
        
        return Collections.emptyList();
    }
    
    
    
    /**
     * Delegates to the segment's parent, checking its typed element relative to the tree context's
     * element; a segment without a parent is never contained.
     */
    private boolean isContainedInParentChain(EvaluationResultSegment chain) {
        EvaluationResultSegment test = chain.getParent();
        TypedElement element = chain.getTypedElement();
        if (test != null)
            if (test.isContained(element, tree.ctx.element)) return true;
        
        return false;
    }
    
    
    
    
    
    /**
     * The new-element line is always built. Any other line is hidden when its parent context
     * handles has-children, which requires ctx and parentCtx to be set.
     */
    public boolean shallBuildLine(LineElement element) {
        if (element == tree.getNewLine()) return true;
        
        // check if the children are to be shown
        if (element.ctx.parentCtx.handleHasChildren) {
            return false;
        }

        return true;
    }
    
    
    
    /**
     * Applies only when the line's context handles has-children. It rebuilds that context's map
     * from each direct child's typed element to whether the child has children of its own, and
     * returns whether the map was built. Lines without a value or context use the tree context.
     */
    public boolean analyseLines(TreeLine line) {
        
        LineElement value = line.getValue();
        EvaluationContext ctx = (value == null || value.ctx == null) ? tree.ctx : value.ctx;
        
        if (ctx.handleHasChildren) {
            Map<TypedElement, Boolean> map = ctx.hasChildrenMap;
            if (map == null) {
                map = ctx.hasChildrenMap = new HashMap<>();
            } else {
                // An existing map is cleared and reused rather than replaced.
                map.clear();
            }
            
            List<TreeItem<LineElement>> lines = line.getAllChildren();
            for (TreeItem<LineElement> child : lines) {
                
                List<TreeItem<LineElement>> grandChildren = ((TreeLine) child).getAllChildren();
                
                try {
                    // Children missing a value, context or element throw here and are left out of
                    // the map.
                    map.put(child.getValue().ctx.element.getTypedElement(), !grandChildren.isEmpty());
                }
                catch (NullPointerException e) {
                    // nothing to do.
                }
            }
            
            return true;
        }
        
        return false;
    }
    
    
    
    
    /**
     * A segment matches only if both parent chains have equal length and hold identical elements
     * at each level. For example, line chain b->a against b->a is true, but against b alone is
     * false. A TypedElement matches the line's element, a TypeDefinition its type, and anything
     * else never matches.
     */
    public boolean isLineElement(LineElement line, Object element) {
        EvaluationResultSegment result = line.getData();
        
        if (element instanceof EvaluationResultSegment) {
            EvaluationResultSegment lineSegment = result;
            EvaluationResultSegment otherSegment = (EvaluationResultSegment) element;
            
            while(lineSegment != null && otherSegment != null) {
                if (lineSegment.getElement() != otherSegment.getElement()) {
                    return false;
                }
                lineSegment = lineSegment.getParent();
                otherSegment = otherSegment.getParent();
            }
            
            if (lineSegment != null || otherSegment != null) {
                return false;
            }
            
            return true;
                
        } else if (element instanceof TypedElement) {
            if (result == null || result.getElement() != element) {
                return false;
            }
            return true;
            
        } else if (element instanceof TypeDefinition) {
            if (result == null || result.getType() != element) {
                return false;
            }
            return true;
            
        }
        
        return false;
    }
    
    
    
    /**
     * A null line clears the tree context's map; a line without a value or context is ignored via
     * the caught exception. analyseLines then creates a fresh map.
     */
    public void clearCache(TreeLine line) {
        try {
            if (line == null) {
                tree.ctx.hasChildrenMap = null;
            } else {
                line.getValue().ctx.hasChildrenMap = null;
            }
        } catch (NullPointerException e) {
            // nothing to do.
        }
    }
    
    
    
    
    
    
    

    /**
     * Cells are emptied when there is no line, element or column, and left untouched for dontShow
     * columns. Otherwise a rule is evaluated only if the column has an action or a path and the
     * rule parsed without errors. Any other exception is printed.
     */
    @SuppressWarnings("null")
    public void updateCellContent(LineElement line, CellElement cell) {
        if (cell == null) return;
        
        try {
            EvaluationResultSegment element = (line == null || line.ctx == null) ? null : line.ctx.element;
            
            if (line == null || element == null) {
                cell.setElements(null);
                
            } else if (cell.column == null) {
                cell.setElements(null);
                
            } else if (cell.column.dontShow()) {
                return;
                
            } else {
                ParsedRule parsedRule = cell.column.getParsedRule();
                if (cell.column.action != null || (parsedRule != null && parsedRule.path != null)) {
                    
                    if (parsedRule == null || !parsedRule.hasErrors()) {
                        try {
                            // Both colours are reset so only colours set by this evaluation count
                            // and a previous cell's colour does not carry over.
                            line.ctx.bgcolor = null;
							line.ctx.fgcolor = null;
                            // A column with an action but no path sets a null element list.
                            List<IElement> list = parsedRule != null && parsedRule.path != null ? Evaluator.evaluateElement(element, parsedRule.path, line.ctx) : null;
                            cell.setElements(list);
                            
                        } catch (EvaluationException e) {
                            // The cell shows the problem key instead of elements.
                            cell.setMsg(e.getProblems().key);
                        }
                    }
                }
                else cell.setElements(null);
                
                // A colour set by the cell's own evaluation wins over the line colour. For
                // example, bgcolor null with lineBgColor red gives red; with both null the cell
                // keeps its previous ownBgColor.
                Color color = line.ctx.bgcolor;
                
                if (color == null && line.ctx.lineBgColor != null) {
                    color = line.ctx.lineBgColor;
                }
                
                if (color != null) {
                    cell.ownBgColor.set(color);
                }
                
                color = line.ctx.fgcolor;
                
                if (color == null && line.ctx.lineFgColor != null) {
                    color = line.ctx.lineFgColor;
                }
                
                if (color != null) {
                    cell.fgColor.set(color);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    
    
    
    
    
    public void resetVariables(TreeItem<LineElement> line, Set<?> vars) {
    }


}
