/*
 * Describes one import column: the column path text is parsed by an import rule manager, and for
 * each type mapping a property mapping tells where the column's value is stored.
 * getImportFieldElement reads the value from a line's fields, either by a 1-based column number or
 * by evaluating the path. initialize has to run before the path-based methods, since the rule
 * manager is created only there.
 */
package de.evbenia.importing.entities;

import de.evbenia.core.undo.UndoManager;
import de.evbenia.importing.process.ImportSchemeManager;
import de.evbenia.importing.ruleparsing.entities.ColumnSegment;
import de.evbenia.importing.ruleparsing.process.ImportNavRuleManager;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.functions.PatternFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColumnMapping implements IRuleFacade {
  
  public final ImportSchemeManager mgr;
  
  /**
   * Keyed by type mapping; a second put for the same type mapping replaces the earlier property
   * mapping.
   */
  public Map<TypeMapping, PropertyMapping> pMappings = new HashMap<>();
  
  private ImportNavRuleManager ruleMgr;

  
  
  public ColumnMapping(ImportSchemeManager mgr) {
    this.mgr = mgr;
  }

  @Override
  public UndoManager getUndoManager() {
    // Column paths are edited without undo support.
    return null;
  }

  public void initialize(String path, ValidationContext ctx) {
    ruleMgr = new ImportNavRuleManager(ctx);
    ruleMgr.setInitialText(path);
  }
  
  public boolean isSamePath(String columnPath) {
    // Compares the text as it would be saved with the given column path.
    return ruleMgr.getTextForSave().equals(columnPath);
  }

  @Override
  public NavRuleManager getRuleManager() {
    return ruleMgr;
  }

  public PropertyMapping getPropertyMapping(TypeMapping tm) {
    return pMappings.get(tm);
  }
  
  public void addPropertyMapping(TypeMapping tm, PropertyMapping pm) {
    pMappings.put(tm, pm);
    // Sets the back reference so the property mapping knows its column.
    pm.column = this;
  }

  /**
   * True when no property mapping has a path, including when there are none.
   */
  public boolean isEmpty() {
    for (PropertyMapping pm : pMappings.values()) {
      if (pm.getPath() != null) return false;
    }
    return true;
  }
  
  /*****************
   *    helpers    *
   *****************/
  
  
  /**
   * Get the index of the imported column, or -1 if it isn't known.
   */
  public int getIndex() {
    IOperand path = ruleMgr.getCorrectPath();
    // The index comes from a column segment or is decoded from the first operand of a pattern
    // function.
    if (path instanceof ColumnSegment) return ((ColumnSegment) path).getIndex();
    if (path instanceof PatternFunction) {
      return ImportUtil.decodeIndex(((PatternFunction) path).operands.get(0).toString());
    }
    return -1;
  }


  public boolean isPureColumn() {
    IOperand path = ruleMgr.getCorrectPath();
    if (path instanceof ColumnSegment || path instanceof NumberOperand) return true;
    return false;
  }


  public IElement getImportFieldElement(ImportedFields fields, EvaluationContext ctx) {
    IElement imported = null;
    IOperand path = getPath();
    if (path instanceof NumberOperand) {
      // Import numbers are 1-based, e.g. path 3 reads fields.get(2); numbers outside the field
      // range give null.
      int index = ((NumberOperand) path).getIntValue() - 1; // 1-indexing of imports to 0-indexing
      if (index >=0 && index < fields.size())
        imported = fields.get(index);
    } else {
      try {
        List<IElement> list = Evaluator.evaluateElement(fields, path, ctx);
        imported = !list.isEmpty() ? list.get(0) : null;
      } catch (Exception e) {
        // Evaluation errors are printed and null is returned.
        e.printStackTrace();
      }
    }
    return imported;
  }
}
