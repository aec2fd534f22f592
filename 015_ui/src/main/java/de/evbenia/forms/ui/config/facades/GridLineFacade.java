/*
 * Holds the editor state of one grid line: its navigation rule, lock flag, height share and one
 * cell facade per grid column. refresh loads these from a GridLineDescription and update writes
 * them back. Both walk the grid's visible columns in order, so the n-th saved cell belongs to the
 * n-th visible column. The rule text lives in a lazily built NavRuleManager whose base type is
 * reset from the grid container's resulting type on every access.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.views.forms.old.entities.GridCellDescription;
import de.evbenia.views.forms.old.entities.GridLineDescription;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridLineFacade extends GridHeaderFacade
{
  public static final int DEFAULT_HEIGHT = 60;
  public static final int MIN_HEIGHT = 3;
  
  public GridLineDescription desc;
  /**
   * Keyed by column facade; refresh and updateCells rebuild it so that it holds one entry for each
   * of the grid's visible columns.
   */
  private Map<GridColumnFacade,GridCellFacade> cells = new HashMap<GridColumnFacade,GridCellFacade>();
  public NavRuleManager ruleMgr;
  /**
   * Text last passed to setRuleText; setRule hands it to the controller as the previous rule.
   */
  protected String lastRule;

  /**
   * Guards against recursion: adaptBaseType calls getRuleManager, which without this flag would
   * call adaptBaseType again.
   */
  private boolean adapting;

  public GridLineFacade(GridFacade grid, GridLineDescription desc)
  {
    super(grid);
    this.desc = desc;
  }
  
  public NavRuleManager getRuleManager()
  {
    if (ruleMgr == null)
      ruleMgr = new NavRuleManager(getController().getValidationContext());
    // Runs on every access so the base type follows the container's current resulting type.
    if (!adapting)
      adaptBaseType();
    return ruleMgr;
  }

  public GridColumnFacade getColumn(GridCellFacade cell)
  {
    // Reverse lookup by identity over the map values; returns null when the cell is not in this
    // line.
    for(Map.Entry<GridColumnFacade,GridCellFacade> entry : cells.entrySet())
      if (entry.getValue() == cell)
        return entry.getKey();
    return null;
  }

  public List<GridCellFacade> getVisibleCells()
  {
    List<GridCellFacade> lCells = new ArrayList<>();
    // A visible column with no entry in the map yields null in the list.
    for(GridColumnFacade column : grid.getVisibleColumns())
      lCells.add(cells.get(column));
    return lCells;
  }

  public GridCellFacade getCell(GridColumnFacade column)
  {
    return cells.get(column);
  }

  public void refresh()
  {
    if (desc == null)
      return;
    locked = desc.locked;
    share = desc.height;
    setRuleText(desc.path);
    
    // build cache map
    Map<GridCellDescription,GridCellFacade> cacheMap = new HashMap<>();
    // Existing facades are indexed by their description, so a facade whose description is still
    // listed is reused rather than rebuilt.
    for(GridCellFacade facade : cells.values())
      if (facade.desc != null)
        cacheMap.put(facade.desc,facade);
    cells.clear();
    // refresh cells according to grid
    int i = 0;
    for(GridColumnFacade column : grid.getVisibleColumns())
    {
      GridCellDescription cell = null;
      GridCellFacade facade = null;
      // Cells are matched by position: with three visible columns and two saved cells, the third
      // column gets a new facade with a null description.
      if (i < desc.cells.size())
      {
        cell = desc.cells.get(i);
        facade = cacheMap.get(cell);
      }
      if (facade == null)
        facade = new GridCellFacade(this,cell);
      cells.put(column,facade);
      facade.refresh();
      i++;
    }
  }
  
  public GridLineFacade getCopy(GridFacade widget, List<GridColumnFacade> copiedColumns)
  {
    // The copy has no description, so its own update will create one.
    GridLineFacade copy = new GridLineFacade(widget,null);
    // copy
    copy.setRuleText(getRuleText());
    copy.locked = locked;
    copy.share = share;
    // cells
    for(GridColumnFacade column : copiedColumns)
      copy.cells.put(column,cells.get(column).getCopy(copy));
    return copy;
  }

  public void update()
  {
    if (desc == null)
      desc = new GridLineDescription();
    desc.path = getRuleManager().getTextForSave();
    desc.locked = locked;
    // cells
    desc.cells.clear();
    // Writes cells in visible column order, the same order in which refresh reads them by index.
    for(GridColumnFacade column : grid.getVisibleColumns())
    {
      GridCellFacade facade = cells.get(column);
      facade.update();
      desc.cells.add(facade.desc);
    }
  }
  
  public void updateCells()
  {
    // Keeps facades for columns that stay visible, drops those for columns no longer visible and
    // adds empty ones for new columns; unlike refresh it does not refresh the cells.
    Map<GridColumnFacade,GridCellFacade> temp = new HashMap<>();
    temp.putAll(cells);
    cells.clear();
    for(GridColumnFacade column : grid.getVisibleColumns())
    {
      GridCellFacade cell = temp.get(column);
      if (cell == null)
        cell = new GridCellFacade(this, null);
      cells.put(column, cell);
    }
  }

  public void setRule()
  {
    if (getRuleManager().isTextChanged())
    {
      // The controller must get lastRule before setRuleText below overwrites it with the new text.
      getController().gridLineRuleChanged(this,lastRule);
      setRuleText(ruleMgr.getText());
      grid.fireModified();
    }
  }

  public String getOneLinePath()
  {
    return getRuleManager().getOneLineText();
  }

  private void adaptBaseType()
  {
    // Without a container the rule manager keeps its previous base type.
    if (grid.container != null)
    {
      adapting = true;
      getRuleManager().setBaseType(grid.container.getResultingType());
      adapting = false;
    }
  }

  public void setRuleText(String text)
  {
    // Fetched first so the base type is adapted before the initial text is set.
    NavRuleManager ruleManager = getRuleManager();
    lastRule = text;
    ruleManager.setInitialText(text);
  }

  public String getRuleText()
  {
    return getRuleManager().getText();
  }
  
  public TypeDefinition getResultingType()
  {
    ParsedRule rule = getParsedRule();
    // Null when the manager yields no parsed rule.
    return (rule != null) ? rule.getResultingType() : null;    
  }

  public ParsedRule getParsedRule()
  {
    return getRuleManager().getParsedRule();
  }
}
