/*
 * Serves as the head cell of one grid column, built once at construction. layout centres a button
 * at the top of the cell, shrunk to fit narrow columns, and centres a selection area three times
 * its width over it. selectAll asks the owning grid to select every cell of this column.
 * fillContextMenu attaches a menu built lazily on first request; its lock entry toggles this
 * column's lock through the grid.
 */
package de.evbenia.forms.ui.config.view;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.activities.IActivityProvider;
import de.evbenia.core.activities.MenuElementContainer;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.system.ui.Cursor;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.facades.GridColumnFacade;
import de.evbenia.model.ui.rule.view.NavRuleEditorPopup;

/**
 * Renders one column's head in the {@link GridDesignerFigure}.
 */
public class GridColumnCell extends GridHeadCell {

   private Label label;
   private NavRuleEditorPopup ruleEditor;
   /**
    * Background for the head label, built from the two colour constants with the boolean flag off.
    */
   private GradientFigure labelBg = new GradientFigure(
         GridColumnCell.SECTION_LABEL_BG_COLOR1,
         GridColumnCell.SECTION_LABEL_BG_COLOR2,
         false);

   public GridColumnCell(GridColumnFacade facade, GridDesignerFigure grid) {
      super(grid);
      this.facade = facade;
      // Runs after facade is set, so content set up here can read it.
      addContent();
   }

   @Override
   protected void addContent() {
      super.addContent();
      // Only the cursor is changed here; the rest of the content comes from the superclass.
      select.setCursor(Cursor.ARROW_DN);
   }

   @Override
   public void layout() {
      Dimension size = moreImg.getOriginalSize();
      // Shrinks the button to a square 4 px narrower than the cell when the cell is too narrow for
      // the image. Example: a 20 px cell and a 24x24 image give 16x16, placed at x = (20-16)/2 =
      // 2.
      if(bounds.width<size.width+4){
         size.setSize(bounds.width-4,bounds.width-4);
      }
      more.setBounds((bounds.width-size.width)/2,0,size);
      moreImg.setSize(more.bounds.getSize());

      // The selection area is three button widths wide and centred, so it can extend past the
      // cell's edges. Example: 16 px tripled is 48, placed at x = (20-48)/2 = -14.
      size.width *= 3;
      select.setBounds((bounds.width-size.width)/2,0,size);
   }

   @Override
   protected void selectAll() {
      grid.selectCells(this);
   }

   @Override
   protected void fillContextMenu() {
      more.menuEntries = new MenuElementContainer(new IActivityProvider() {

         private MenuElementContainer menu;
         private Activity lockIcon;

         @Override
         public MenuElementContainer getEntries(ActivityContext context) {
            // The menu and its entries are built only on the first request and reused afterwards.
            if (menu == null) {
               menu = new MenuElementContainer();

               Activity icon = new Activity(I18NKeys.setColumnRule) {
                  @Override
                  public void run() {
                     System.out.println("set column rule");
                  }
               };
               icon.image = "grid_add_column";
               menu.addElement(icon);

               icon = new Activity(I18NKeys.setColumnVars) {
                  @Override
                  public void run() {
                     System.out.println("open variables dialog");
                  }
               };
               icon.image = "line_variables_sm";
               menu.addElement(icon);

               lockIcon = new Activity(I18NKeys.lockColumn) {
                  @Override
                  public void run() {
                     // The grid toggles the lock and reports the old and new shares to its facade.
                     grid.switchColumnLock((GridColumnFacade)facade);
                  }
               };
               lockIcon.image = "grid_unlocked";
               menu.addElement(lockIcon);
            }
            // Runs on every request, not only on the first, because the lock state can change
            // between openings; label and icon always show the action that is now available.
            lockIcon.setMsg(facade.locked ?I18NKeys.unlockColumn :I18NKeys.lockColumn);
            lockIcon.image = facade.locked ?"grid_locked" :"grid_unlocked";
            return menu;
         }
      });
   }
}
