/*
 * Draws a grid widget in the designer and manages its layout, selection, alignment and docking.
 * The cells are its children and are kept in line-by-line order, while the column and line head
 * bars are added to the parent figure and moved with the grid. refreshFromFacade rebuilds all
 * three lists from the facade's visible columns and lines and reuses existing figures. layout
 * sizes the two bars from each head's share, then copies the head bounds onto the cells. Resizing
 * a column or line, or toggling its lock, recomputes the shares, which the facade receives through
 * columnWidthChanged, lineHeightChanged or the lock methods. The bars are shown and the cells
 * respond to the pointer only between prepareGainingFocus and prepareLosingFocus.
 */
package de.evbenia.forms.ui.config.view;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.system.events.IFigureMoveListener;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.facades.GridCellFacade;
import de.evbenia.forms.ui.config.facades.GridColumnFacade;
import de.evbenia.forms.ui.config.facades.GridFacade;
import de.evbenia.forms.ui.config.facades.GridHeaderFacade;
import de.evbenia.forms.ui.config.facades.GridLineFacade;
import de.evbenia.forms.ui.config.view.control.GridSelectionHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <ul>
 * <li>Contains {@link GridCell}s, spanning cells hide the cells they cover.
 * <li>the headers are not part of the Children. the headers are put on the parent of this grid
 *    and positioned relative to this grid
 *    <ul><li>they are recreated to match the structural data of GridFacade
 *    </ul>
 * <li>Columns and lines can be locked: locked ones keep a fixed size, the others share the remaining space.
 * </ul>
 */
public class GridDesignerFigure extends AbstractDesignerFigure implements IAligningFigure {
   
   public static final boolean DEBUG = false;
   
   public final GridSelectionHandler selectionHandler;
   /**
    * One GridColumnCell per visible column, in column order. The bar is added to the parent rather
    * than to this figure and stays hidden while the grid has no focus.
    */
   public Figure columnBar = new Figure();
   /**
    * One GridLineCell per visible line, handled the same way as columnBar.
    */
   public Figure lineBar = new Figure();
   /**
    * Amount of visible columns.
    */
   public int amountColumns;
   /**
    * Amount of visible lines.
    */
   public int amountLines;
   /**
    * While false, getRespondingFigure answers with the grid itself, so pointer events do not reach
    * single cells.
    */
   private boolean activated;
   /**
    * The cell that shows drop feedback for a dragged widget; null when there is none.
    */
   public GridCell activeCell;
   
   public GridDesignerFigure(GridFacade facade) {
      super(facade);
      selectionHandler = new GridSelectionHandler(this);
      columnBar.setVisible(false);
      lineBar.setVisible(false);
   }

   @Override
   public AbstractDesignerFigure getCopy() {
      // Without a facade the copy gets an empty GridFacade and a default size of 100x60; otherwise
      // the facade is copied and the copy's children are built from it.
      GridFacade facade2 = facade != null ?(GridFacade)facade.getCopy() :new GridFacade(null,null);
      GridDesignerFigure figure = new GridDesignerFigure(facade2);
      if(facade==null){
         figure.setSize(100,60);
      } else {
         figure.refreshFromFacade(facade2);
      }
      return figure;
   }

   @Override
   public II18nMsg getDescription() {
      return I18NKeys.gridToolTip;
   }
   
   public void selectCells(GridColumnCell column){
      Set<GridCell> cells = new HashSet<GridCell>();
      // The column's position in the bar equals its column index. Stepping by amountColumns
      // through the line-ordered children visits that column in each line. Example: with 3
      // columns, column 1 selects children 1, 4, 7 and so on.
      int index = columnBar.children.indexOf(column);
      for(int i=index; i<this.children.size(); i+=amountColumns){
         Figure f = children.get(i);
         if(f instanceof GridCell){
            cells.add((GridCell)f);
         }
      }
      selectionHandler.selectCells(cells);
   }
   
   public void selectCells(GridLineCell line){
      Set<GridCell> cells = new HashSet<GridCell>();
      int index = lineBar.children.indexOf(line) * amountColumns;
      for(int i=0; i<amountColumns; i++){
         Figure f = children.get(index+i);
         if(f instanceof GridCell){
            cells.add((GridCell)f);
         }
      }
      selectionHandler.selectCells(cells);
   }

   @Override
   public void refresh() {
      super.refresh();
      refreshFromFacade((GridFacade)facade);
   }
   /**
    * Maps are keyed by facade, so cells and heads that remain visible keep their figure and its
    * state across a refresh. Only figures whose facade appears in the visible lists are added
    * back.
    */
   private void refreshFromFacade(GridFacade facade) {
      Map<GridHeaderFacade,GridColumnCell> existingColumns = new HashMap<GridHeaderFacade,GridColumnCell>();
      Map<GridHeaderFacade,GridLineCell> existingLines = new HashMap<GridHeaderFacade,GridLineCell>();
      Map<GridCellFacade,GridCell> existingCells = new HashMap<GridCellFacade,GridCell>();
      List<GridColumnFacade> columns = facade.getVisibleColumns();
      List<GridLineFacade> lines = facade.getVisibleLines();
      amountColumns = columns.size();
      amountLines = lines.size();
      
      for(Figure cell : children){
         if(cell instanceof GridCell){
            existingCells.put(((GridCell)cell).facade,(GridCell)cell);
         }
      }
      for(Figure cell : columnBar.children){
         if(cell instanceof GridColumnCell){
            existingColumns.put(((GridColumnCell)cell).facade,(GridColumnCell)cell);
         }
      }
      for(Figure cell : lineBar.children){
         if(cell instanceof GridLineCell){
            existingLines.put(((GridLineCell)cell).facade,(GridLineCell)cell);
         }
      }
      
      // Shares the lock with validate, so layout cannot run while the child lists are being
      // rebuilt.
      synchronized(this){
         revalidate();
         // Children are cleared and re-added line by line, column by column. selectCells,
         // layoutCells and layoutSpan depend on this order.
         removeAll();
         columnBar.removeAll();
         lineBar.removeAll();

         for(GridColumnFacade column : columns){
            GridColumnCell fig = existingColumns.get(column);
            if(fig==null){
               fig = new GridColumnCell(column,this);
            }
            fig.refresh();
            columnBar.add(fig);
         }
         
         Set<GridCell> toSelect = new HashSet<GridCell>();
         Set<GridCell> toShowMargins = new HashSet<GridCell>();
         for(GridLineFacade line : lines){
            GridLineCell fig = existingLines.get(line);
            if(fig==null){
               fig = new GridLineCell(line,this);
            }
            fig.refresh();
            lineBar.add(fig);

            for(GridColumnFacade column : columns){
               GridCellFacade cell = line.getCell(column);
               GridCell fig2 = existingCells.get(cell);
               if(fig2==null){
                  fig2 = new GridCell(cell,this);
               }
               add(fig2);
               fig2.refresh();
               // The selection and margin requests are one-shot: each flag is cleared once it is
               // seen, so a later refresh does not act on it again.
               if(cell.requestSelection){
                  cell.requestSelection = false;
                  toSelect.add(fig2);
               }
               if(cell.requestShowMargins){
                  cell.requestShowMargins = false;
                  toShowMargins.add(fig2);
               }
            }
         }
         // The bars were emptied above and are added to the parent again here, because they are
         // not children of the grid.
         parent.add(lineBar);
         parent.add(columnBar);
         // Selection is applied only after every cell of the new grid has been added.
         selectionHandler.selectCells(toSelect);
         selectionHandler.showMargins(toShowMargins);
      }
   }
   
   @Override
   public String[] getPropertyList() {
      return new String[]{"X","Y","W","H","Dynamic"};
   }
   @Override
   public String getPropertyString(String ptype) {
      if(ptype.equals("Dynamic")){
         return String.valueOf(((GridFacade)facade).dynamic);
      }
      return super.getPropertyString(ptype);
   }
   
   @Override
   public void validate() {
      synchronized(this){
         super.validate();
      }
   }

   @Override
   protected void layout() {
      // Columns and lines go first because layoutCells copies their bounds.
      layoutColumns();
      layoutLines();
      layoutCells();
   }
   
   private void layoutColumns(){
      
      // total is the width left for unlocked columns once every locked column's current width is
      // removed.
      int x = 0, height = 0, total = bounds.width;
      for(Figure f : columnBar.children){
         GridColumnCell column = (GridColumnCell)f;
         if(column.facade.locked){
            total -= column.bounds.width;
         }
      }
      for(Figure f : columnBar.children){
         GridColumnCell column = (GridColumnCell)f;
         Dimension size = column.getPreferredSize();
         // An unlocked column takes its share of total; a locked column's share is its width in
         // pixels. The last column takes whatever remains, which absorbs rounding. Example: width
         // 300, a locked 100 px column, then two unlocked columns at 0.5 each: the first two get
         // 100 each and the last gets 300-200 = 100.
         int width = f==columnBar.children.getLast() ?bounds.width - x :
            (int)(!column.facade.locked ?Math.round(total*column.share) :column.share);
         
         // Below preferred width plus 4, the head becomes width by width-4; otherwise only the
         // width changes. The bar is as tall as the tallest head.
         if(width < size.width+4){
            size.setSize(width,width-4);
         } else {
            size.width = width;
         }
         height = Math.max(height,size.height);
         column.setBounds(x,0, size);
         x += size.width;
      }
      columnBar.setBounds(bounds.x,bounds.y, bounds.width,height);
      columnBar.invalidate();
   }
   
   /**
    * Reassigns shares to each column and line reflecting their proportional size.
    */
   public void recalculateShares(){
      recalculateColumnShares();
      recalculateLineShares();
   }
   /**
    * Inverse of layoutColumns: an unlocked share becomes a fraction of the unlocked width, and a
    * locked share becomes the pixel width. Example: total 200 and a 50 px unlocked column give
    * 0.25.
    */
   private void recalculateColumnShares(){
      int total = bounds.width;
      for(Figure f : columnBar.children){
         if(((GridColumnCell)f).facade.locked){
            total -= f.bounds.width;
         }
      }
      for(Figure f : columnBar.children){
         ((GridColumnCell)f).share = !((GridColumnCell)f).facade.locked ?1.0 *f.bounds.width / total :f.bounds.width;
      }
   }
   /**
    * Mirrors layoutColumns for heights. The last line fills up to the grid's height, and the bar
    * is as wide as the widest head.
    */
   private void layoutLines(){
      
      int y = 0, width = 0, total = bounds.height;
      for(Figure f : lineBar.children){
         GridLineCell line = (GridLineCell)f;
         if(line.facade.locked){
            total -= line.bounds.height;
         }
      }
      for(Figure f : lineBar.children){
         GridLineCell line = (GridLineCell)f;
         Dimension size = line.getPreferredSize();
         int height = f==lineBar.children.getLast() ?bounds.height - y :
            (int)(!line.facade.locked ?Math.round(total*line.share) :line.share);
         
         if(height < size.height+4){
            size.setSize(height-4,height);
         } else {
            size.height = height;
         }
         width = Math.max(width,size.width);
         line.setBounds(0,y, size);
         y += size.height;
      }
      lineBar.setBounds(bounds.x,bounds.y, width,bounds.height);
      lineBar.invalidate();
   }
   /**
    * Mirrors recalculateColumnShares for heights.
    */
   private void recalculateLineShares(){
      int total = bounds.height;
      for(Figure f : lineBar.children){
         if(((GridLineCell)f).facade.locked){
            total -= f.bounds.height;
         }
      }
      for(Figure f : lineBar.children){
         ((GridLineCell)f).share = !((GridLineCell)f).facade.locked ?1.0 *f.bounds.height / total :f.bounds.height;
      }
   }
   /**
    * Walks the children in line order with a column and a line cursor. A null column cursor starts
    * a new line: the column is reset to the first one and the line moves on.
    */
   private void layoutCells(){
      if(lineBar.children.isEmpty() || columnBar.children.isEmpty()){
         return;
      }
      GridLineCell line = null;
      GridColumnCell column = null;
      boolean lastCol=false, lastLine=false;

      // reset the hiding cells before the spans are laid out again
      for(Figure f : children){
         if(f instanceof GridCell){
            ((GridCell)f).hidingCell = null;
         }
      }
      for(Figure f : children){
         if(f instanceof GridCell){
            if(column==null){
               column = (GridColumnCell) columnBar.children.get(0);
            
               if(line==null){
                  line = (GridLineCell) lineBar.children.get(0);
               } else {
                  line = (GridLineCell) lineBar.children.get(line.indexOf()+1);
               }
               // The outermost column and line get no extra border pixel, so the cells stay inside
               // the grid's bounds.
               lastLine = line.indexOf()+1 >= lineBar.children.size();
            }
            lastCol = column.indexOf()+1 >= columnBar.children.size();
            GridCell cell = (GridCell)f;
            // A spanning cell always comes before the cells it covers, which lie to its right and
            // below. It marks them first, and each covered cell is merged into it when the walk
            // reaches it.
            if(cell.facade!=null && (cell.facade.hSpan>1 || cell.facade.vSpan>1)){
               layoutSpan(cell);
            }
            // the +1 pixel makes sure that there's a border between the cells
            cell.setBounds(column.bounds.x,line.bounds.y, column.bounds.width+ (lastCol ?0 :1), line.bounds.height+ (lastLine ?0 :1));
            if(cell.hidingCell!=null){
               // The covered cell's area is added to the spanning cell, and the covered cell is
               // reduced to zero size.
               cell.hidingCell.setBounds(cell.hidingCell.bounds.getUnion(cell.bounds));
               cell.setSize(0,0);
            }
            column = (GridColumnCell)columnBar.children.get(column.indexOf()+1);
         }
      }
   }
   /**
    * Marks the hSpan by vSpan block that starts at the cell's index. Example: with 4 columns, a
    * cell at index 5 with both spans 2 covers 5, 6, 9 and 10; cells 6, 9 and 10 get it as
    * hidingCell.
    */
   private void layoutSpan(GridCell cell){
      int index = cell.indexOf();
      GridCell oCell = null;
      for(int y=0; y<cell.facade.vSpan; y++){
         for(int x=0; x<cell.facade.hSpan; x++){
            oCell = (GridCell)children.get(index + x + y*amountColumns);
            if(oCell!=cell){
               oCell.hidingCell = cell;
            }
         }
      }
   }
   @Override
   public Figure getRespondingFigure(Point loc, int eventType, Collection<Figure> ignoredFigures){
      Point pt = adjustRespondingFigureLocation(loc);
      if(!bounds.contains(pt)){
         return null;
      }
      // Outside the focus session the whole grid is the target; only when activated does the
      // search descend into the cells.
      if(!activated){
         return this;
      }
      return super.getRespondingFigure(loc, eventType, ignoredFigures);
   }
   /**
    * @return The cell containing the location, or null if there is none.
    */
   public GridCell getRespondingCell(Point loc){
      for(Figure f : children){
         if(f instanceof GridCell && f.bounds.contains(loc)){
            return (GridCell)f;
         }
      }
      return null;
   }
   
   /**
    * Passes the current column shares to the facade.
    */
   public void columnWidthChanged() {
      ((GridFacade)facade).columnWidthChanged(getShares(columnBar),new Point(bounds.x,bounds.width));
   }
   /**
    * When a column is found at index, a positive delta narrows it and widens the next one. For the
    * last column, or in a dynamic grid, the grid's width changes instead. Delta is clamped so the
    * column keeps at least 1 px: width 10 with delta 15 becomes delta 9. When no column is found,
    * the first column grows by delta and the grid moves left by the same amount, so its right edge
    * stays put. The method returns false when the clamped delta is zero.
    */
   public boolean resizeColumn(int delta, int index) {
      GridColumnCell column = (GridColumnCell)columnBar.children.get(index);
      if(column==null){
         column = (GridColumnCell)columnBar.children.get(0);
         if(column.bounds.width + delta <= 0){
            delta = 1-column.bounds.width;
         }
         if(delta==0){
            return false;
         }
         column.setSize(column.bounds.width+delta,column.bounds.height);
         setBounds(bounds.x-delta, bounds.y, bounds.width + delta, bounds.height);
      } else {
         if(column.bounds.width - delta <= 0){
            delta = column.bounds.width-1;
         }
         if(delta==0){
            return false;
         }
         column.setSize(column.bounds.width-delta,column.bounds.height);
         index++;
         if(index < amountColumns && ! ((GridFacade)facade).dynamic){
            GridColumnCell column2 = (GridColumnCell)columnBar.children.get(index);
            column2.setSize(column2.bounds.width+delta,column2.bounds.height);
         } else {
            setSize(bounds.width-delta, bounds.height);
         }
      }
      // Shares are rebuilt from the new pixel sizes, so the following layout reproduces those
      // sizes.
      recalculateColumnShares();
      validate();
      return true;
   }
   /**
    * Passes the current line shares to the facade.
    */
   public void lineHeightChanged() {
      ((GridFacade)facade).lineHeightChanged(getShares(lineBar),new Point(bounds.y,bounds.height));
   }
   /**
    * Same as resizeColumn for heights: a line at index gives height to the next line or to the
    * grid, and the null case grows the first line and moves the grid up.
    */
   public boolean resizeLine(int delta, int index) {
      GridLineCell line = (GridLineCell)lineBar.children.get(index);
      if(line==null){
         line = (GridLineCell)lineBar.children.get(0);
         if(line.bounds.height + delta <= 0){
            delta = 1-line.bounds.height;
         }
         if(delta==0){
            return false;
         }
         line.setSize(line.bounds.width,line.bounds.height+delta);
         setBounds(bounds.x,bounds.y-delta, bounds.width, bounds.height + delta);
      } else {
         if(line.bounds.height - delta <= 0){
            delta = line.bounds.height-1;
         }
         if(delta==0){
            return false;
         }
         line.setSize(line.bounds.width,line.bounds.height-delta);
         index++;
         if(index < amountLines && ! ((GridFacade)facade).dynamic){
            GridLineCell line2 = (GridLineCell)lineBar.children.get(index);
            line2.setSize(line2.bounds.width,line2.bounds.height+delta);
         } else {
            setSize(bounds.width, bounds.height-delta);
         }
      }
      recalculateLineShares();
      validate();
      return true;
   }
   /**
    * Returns the share of each head in bar order, matching the column or line order.
    */
   private double[] getShares(Figure bar){
      double[] shares = new double[bar.children.size()];
      int i = 0;
      for(Figure f : bar.children){
         shares[i++] = ((GridHeadCell)f).share;
      }
      return shares;
   }
   
   @Override
   public void prepareGainingFocus(Dimension offset){
      // The bars are rebuilt and placed above the parent's other figures before they are shown.
      refreshFromFacade((GridFacade)facade);
      parent.putOnTop(columnBar);
      columnBar.setVisible(true);
      parent.putOnTop(lineBar);
      lineBar.setVisible(true);
      activated = true;
      
      // The negated offset is the location within the grid; the cell found there is selected, with
      // its start point in parent coordinates.
      Point loc = new Point(-offset.width,-offset.height);
      GridCell cell = getRespondingCell(loc);
      if(cell!=null){
         translateToParent(loc);
         cell.start = loc;
         cell.setSelected(true);
      }
   }
   @Override
   public void prepareLosingFocus(){
      selectionHandler.unmarkAll();
      columnBar.setVisible(false);
      lineBar.setVisible(false);
      activated = false;
   }
   
   public void switchColumnLock(GridColumnFacade facade) {
      // Locking changes what a share means, from a fraction to pixels, so the shares are
      // recomputed. The facade receives the shares from before and after the toggle.
      double[] oldShares = getShares(columnBar);
      facade.locked = !facade.locked;
      recalculateShares();
      double[] newShares = getShares(columnBar);
      ((GridFacade)this.facade).switchColumnLock(facade,oldShares,newShares);
   }
   public void switchLineLock(GridLineFacade facade) {
      double[] oldShares = getShares(lineBar);
      facade.locked = !facade.locked;
      recalculateShares();
      double[] newShares = getShares(lineBar);
      ((GridFacade)this.facade).switchLineLock(facade,oldShares,newShares);
   }
   
   @Override
   public int getAlignment() {
      // Zero means not set yet, and -1 marks a conflict between the marked cells; conflicts are
      // turned back to 0. The result combines both axes with OR. Example: marked cells that agree
      // on hAlign 1 but differ in vAlign give 1.
      int hAlign = 0, vAlign=0;
      for(Figure f : children){
         if(f instanceof GridCell && ((GridCell)f).marked){
            int h2 = ((GridCell)f).facade.hAlign;
            if(hAlign==0){
               hAlign = h2;
            } else if(hAlign!=h2){
               hAlign = -1;
            }
            int v2 = ((GridCell)f).facade.vAlign;
            if(vAlign==0){
               vAlign = v2;
            } else if(vAlign!=v2){
               vAlign = -1;
            }
         }
      }
      if(hAlign<0){
         hAlign = 0;
      }
      if(vAlign<0){
         vAlign = 0;
      }
      return hAlign | vAlign;
   }
   @Override
   public void setAlignment(int alignment, boolean follower) {
      for(Figure f : children){
         if(f instanceof GridCell && ((GridCell)f).marked){
            ((GridCell)f).setAlignment(alignment,follower);
            // Only the first marked cell uses the caller's follower flag; every later cell is set
            // as a follower.
            follower = true;
         }
      }
   }

   /**
    * Switches on the rendering of dropping possibilities.
    */
   @Override
   public void enterWidget(AbstractDesignerFigure widget) {
      Point loc = widget.bounds.getCenter();
      translateFromParent(loc);
      GridCell cell = getRespondingCell(loc);
      // When the cell under the widget holds a nested grid, this grid clears its own feedback and
      // passes the drag on to the nested grid.
      if(cell!=null && cell.docked!=null && cell.docked instanceof GridDesignerFigure){
         exitWidget();
         ((GridDesignerFigure)cell.docked).enterWidget(widget);
         return;
      }
      // Feedback moves from the previous cell to the new one; with no cell under the widget, none
      // is shown.
      if(activeCell!=null && activeCell!=cell){
         activeCell.unshowDragOver();
      }
      activeCell = cell;
      if(activeCell!=null){
         activeCell.showDragOver(loc,widget);
      }
   }
   @Override
   public void exitWidget(){
      if(activeCell!=null){
         activeCell.unshowDragOver();
      }
      activeCell = null;
   }
   public boolean handleWidgetDropped(AbstractDesignerFigure widget, boolean resizing) {
      // While resizing, the widget's current cell is reused. Otherwise the widget's centre is
      // converted from absolute coordinates to the grid's child coordinates to find the target
      // cell.
      GridCell cell = resizing ?widget.cell :null;
      if(cell==null){
         Point loc = widget.bounds.getCenter();
         widget.translateToAbsolute(loc);
         translateToRelative(loc);
         translateFromParent(loc);
         cell = getRespondingCell(loc);
      }
      if(cell!=null){
         return cell.dockWidget(widget);
      }
      return false;
   }
   @Override
   public void move(Rectangle rect){
      for(Figure f : children){
         // Docked widgets are repositioned from their cells before the grid itself moves.
         if(f instanceof GridCell && ((GridCell)f).docked!=null){
            ((GridCell)f).positionDockedFigure();
         }
      }
      super.move(rect);
   }
   
   @Override
   public boolean registerMove(boolean follower, boolean resizing) {
      boolean doit = super.registerMove(follower, resizing);
      if(!doit){
         return false;
      }
      return true;
   }

   @Override
   protected void hookListeners(){
      super.hookListeners();
      addFigureMoveListener(new IFigureMoveListener(){
         @Override
         public void coordinateSystemChanged(Figure reference) {
            lineBar.setLocation(bounds.x,bounds.y);
            columnBar.setLocation(bounds.x,bounds.y);
         }
      });
   }
}
