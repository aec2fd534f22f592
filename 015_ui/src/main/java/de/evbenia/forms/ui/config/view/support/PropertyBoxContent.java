/*
 * Builds the property panel rows for the form designer and turns edits in those rows into changes
 * on the figures currently selected in the content pane. createFigureBar or createDefaultFigureBar
 * starts a fresh list and fills the four bounds fields first. createFigureBar then adds one row
 * per known property name, keeping each editable figure in a field so its listener can read it
 * back later. Every listener fetches the selection from pane.selectionHandler when the value is
 * applied, not when the row is built, so the same rows act on whatever is selected at that moment.
 */
package de.evbenia.forms.ui.config.view.support;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.ui.figures.Checkbox;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.FigureBar;
import de.evbenia.core.ui.figures.SwitchableImageFigure;
import de.evbenia.core.ui.figures.labeled.LabeledTextFigure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.facades.RuledWidgetFacade;
import de.evbenia.forms.ui.config.view.AbstractDesignerFigure;
import de.evbenia.forms.ui.config.view.FormDesignerContentPane;
import de.evbenia.forms.ui.config.view.RectangleDesignerFigure;
import de.evbenia.forms.ui.config.view.SeparatorDesignerFigure;
import de.evbenia.model.ui.rule.view.NavRuleEditorPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PropertyBoxContent implements IImageNames {

  /**
   * Rebuilt from scratch by each createFigureBar or createDefaultFigureBar call; the private
   * create methods append to whichever list is current, so they may only run after one of those
   * two has set it.
   */
  List<FigureBar> figureBars;
  /**
   * Source of the selection and of the bounds used to clamp position and size edits.
   */
  FormDesignerContentPane pane;
  /**
   * Created lazily on the first mouse press on a rule row and then kept for later presses.
   */
  private NavRuleEditorPopup ruleEditor;

  // ********************* FIGURES ********************* //
  private LabeledTextFigure x;
  private LabeledTextFigure y;
  private LabeledTextFigure width;
  private LabeledTextFigure height;

  /**
   * Unlike most figure fields this one is built once, at construction, and reused, so each
   * createText call puts the same figure into its new bar.
   */
  private LabeledTextFigure text=new LabeledTextFigure(I18NKeys.propertyBoxTextLabel);

  /**
   * Replaced in createSectionRule by a figure from createRuledLabeledTextFigure; this initial
   * instance is only held until then.
   */
  private LabeledTextFigure sRule=new LabeledTextFigure(I18NKeys.propertyBoxSectionRuleLabel);
  
  /**
   * Shared by the Background, Start and Line color properties; a later one replaces the figure of
   * an earlier one.
   */
  private LabeledTextFigure firstColor;
  
  /**
   * Shared by the Text color and End color properties.
   */
  private LabeledTextFigure secondColor;
  
  private LabeledTextFigure lRule;

  private LabeledTextFigure horizontalDistance;

  private LabeledTextFigure verticalDistance;

  /**
   * Only built for the Vertical property; its listener swaps the orientation of the selected
   * rectangles.
   */
  private Checkbox cBVerticalGradient;

  private Checkbox dynamic;

  PropertyBoxContent(FormDesignerContentPane formPane) {
    this.pane=formPane;
  }
  
  /**
   * props and vals are parallel arrays: vals entries 0 to 3 hold x, y, width and height in that
   * order and their props entries are not read, while every later index is dispatched by name, so
   * vals needs at least four entries and props at least as many as vals. The two distance rows are
   * always appended last, with empty text, whatever the properties were.
   */
  public List<FigureBar> createFigureBar(String[] props, String[] vals) {
    this.figureBars = new ArrayList<FigureBar>();
    this.createBasic(new String[]{vals[0],vals[1],vals[2],vals[3]});
    for (int i=4; i<vals.length; i++) {
      this.create(props[i], vals[i]);
    }
    this.create("HorizontalDistance", "");
    this.create("VerticalDistance", "");
    return this.figureBars;
  }
  
  /**
   * Used when there are no property values: only the bounds row is built, with all four fields
   * empty.
   */
  public List<FigureBar> createDefaultFigureBar() {
    this.figureBars = new ArrayList<FigureBar>();
    this.createBasic(new String[] {"","","",""});
    return this.figureBars;
  }
  
  private void createBasic(String[] bounds) {
    FigureBar fB=new FigureBar();
    this.x=new LabeledTextFigure(I18NKeys.propertyBoxXLabel);
    this.y=new LabeledTextFigure(I18NKeys.propertyBoxYLabel);
    this.width=new LabeledTextFigure(I18NKeys.propertyBoxWLabel);
    this.height=new LabeledTextFigure(I18NKeys.propertyBoxHLabel);
    this.x.setText(bounds[0]);
    this.y.setText(bounds[1]);
    this.width.setText(bounds[2]);
    this.height.setText(bounds[3]);
    fB.add(this.x);
    fB.add(this.y);
    fB.add(this.width);
    fB.add(this.height);
    // The four bounds fields share one bar and get width 45, against 150 for every single-field
    // row.
    for (Figure f : fB.children) {
      ((LabeledTextFigure)f).figureWidth=45;
    }
    this.figureBars.add(fB);
    // Runs after the four fields are assigned, since each anonymous listener reads x, y, width and
    // height through those fields when applied.
    this.addBasicHooklisteners();
  }
 
  /**
   * Each name is tested by a separate if and no name matches two tests, so at most one builder
   * runs; a name matching none adds nothing. Color names pick a slot, not a color: Background,
   * Start and Line go to the first color, Text and End to the second.
   */
  private void create(String prop, String val) {
    if (prop.equals("Text")) { this.createText(val); }
    if (prop.equals("Section rule")) { this.createSectionRule(val); }
    if (prop.equals("Label rule")) { this.createLabelRule(val); }
    if (prop.equals("Background color") || 
        prop.equals("Start color") || 
        prop.equals("Line color")) { this.createFirstColor(prop, val); }  
    if (prop.equals("Text color") || 
        prop.equals("End color")) {this.createSecondColor(prop, val); }
    if (prop.equals("HorizontalDistance")) { this.createHorizontalDistance(); }
    if (prop.equals("VerticalDistance")) { this.createVerticalDistance(); }
    if (prop.equals("Vertical")) { this.createVerticalCheckBox(prop, val); }
    if (prop.equals("Dynamic")) { this.createDynamicCheckBox(prop, val); }
  } 
  
  private void createText(String val) {
    FigureBar fB=new FigureBar();
    this.text.setText(val);
    this.text.figureWidth=150;
    fB.add(this.text);
    this.figureBars.add(fB);
    this.addTextHooklistener();
  }
  
  private void createSectionRule(String val) {
    FigureBar fB=new FigureBar();
    // The shared initial sRule is dropped here for a figure whose mouse presses reach the rule
    // listener.
    this.sRule=this.createRuledLabeledTextFigure("Section rule");
    this.sRule.setText(val);
    this.sRule.figureWidth=150;
    fB.add(this.sRule);
    this.figureBars.add(fB);
  }
  
  private void createLabelRule(String val) {
    FigureBar fB=new FigureBar();
    this.lRule=this.createRuledLabeledTextFigure("Label rule");
    this.lRule.setText(val);
    this.lRule.figureWidth=150;
    fB.add(this.lRule);
    this.figureBars.add(fB);
  }
  
  private void createFirstColor(String prop,String val) {
    FigureBar fB=new FigureBar();
    // The raw property name is wrapped as the label, so the row shows whichever of the three color
    // names was passed.
    this.firstColor=new LabeledTextFigure(new I18NWrapper(prop));
    this.firstColor.setText(val);
    this.firstColor.figureWidth=150;
    fB.add(this.firstColor);
    this.figureBars.add(fB);
    this.addFirstColorHooklistener();
  }
  
  private void createSecondColor(String prop,String val) {
    FigureBar fB = new FigureBar();
    this.secondColor = new LabeledTextFigure(new I18NWrapper(prop));
    this.secondColor.setText(val);
    this.secondColor.figureWidth = 150;
    fB.add(this.secondColor);
    this.figureBars.add(fB);
    this.addSecondColorHooklistener();
  }
  
  private void createHorizontalDistance() {
    FigureBar fB=new FigureBar();
    this.horizontalDistance=new LabeledTextFigure(I18NKeys.propertyBoxHoriLabel);
    // Distance rows always start empty; their value is only read when the user applies one.
    this.horizontalDistance.setText("");
    this.horizontalDistance.figureWidth=150;
    fB.add(this.horizontalDistance);
    this.figureBars.add(fB);
    this.addHorizontalDistanceHooklistener();
  }
  
  private void createVerticalDistance() {
    FigureBar fB=new FigureBar();
    this.verticalDistance=new LabeledTextFigure(I18NKeys.propertyBoxVertLabel);
    this.verticalDistance.setText("");
    this.verticalDistance.figureWidth=150;
    fB.add(this.verticalDistance);
    this.figureBars.add(fB);
    this.addVerticalDistanceHooklistener();
  }
  
  private void createVerticalCheckBox(String prop, String val) {
    // Any value other than exactly true leaves the box unchecked; val must not be null here,
    // unlike in the Dynamic case.
    this.cBVerticalGradient=new Checkbox(I18NKeys.propertyBoxVerticalLabel,val.equals("true"));
    ((List)this.figureBars).add(this.cBVerticalGradient);
    this.addVerticalCheckBoxListener();
  }
  
  private void createDynamicCheckBox(String prop,String val) {
    this.dynamic=new Checkbox(
        I18NKeys.propertyBoxDynamicLabel,val!=null && val.equals("true"));
    ((List)this.figureBars).add(this.dynamic);
    this.addDynamicCheckBoxListener();
  }

  /**
   * Builds a text row driven by mouse presses rather than edits; both rule rows use it and differ
   * only in label.
   */
  private LabeledTextFigure createRuledLabeledTextFigure(String label) {
    return new LabeledTextFigure(new I18NWrapper(label)) {
      protected void hookListeners() {
        this.addMouseListener(new MouseListener() {
          public void mousePressed(MouseEvent me) {
            Set<AbstractDesignerFigure> selected = PropertyBoxContent.this.pane.selectionHandler.getSelectedFigures();
            // The popup is made on the first press only and then shared by every rule row of this
            // instance.
            if (ruleEditor==null) { ruleEditor=new NavRuleEditorPopup(); }
            // With an empty selection nothing further happens; otherwise only the first figure the
            // set's iterator yields is used, and its facade must be a RuledWidgetFacade for the
            // cast.
            if (!selected.isEmpty()) {
              ((RuledWidgetFacade)selected.iterator().next().facade).getRuleManager();
            }
          }                
        });
      }
    };
  }
  
  private void addBasicHooklisteners() {
    this.x.text.addEditListener(new EditListener.Stub() {
      public boolean applyEditorValue() {
        try {
          // Integer.valueOf throws on empty or non-numeric text; the catch below swallows that, so
          // nothing moves and the edit is still accepted with true.
          int newX=(Integer.valueOf(x.getText()));
          // Negative input is raised to 0 before any clamping.
          if (newX<0) { newX=0; }
          Set<AbstractDesignerFigure> selected=pane.selectionHandler.getSelectedFigures();
          // Each widget whose right edge would pass the pane pulls newX back by the overflow and
          // rewrites the field; newX only shrinks, so afterwards newX plus each widget's width is
          // at most the pane width. Example: pane 500 wide, widgets 120 and 200 wide, input 450:
          // 570 overflows by 70 giving 380, then 580 overflows by 80 giving 300.
          for (AbstractDesignerFigure widget : selected) {
            if (widget.bounds.width+newX > pane.bounds.width) {
              newX-=(widget.bounds.width+newX)-pane.bounds.width;
              x.setText(newX);
            }
          }
          // Moving starts only after clamping is finished, so every widget gets the same final x.
          for (AbstractDesignerFigure widget : selected) {
            Rectangle rect=widget.bounds.getCopy();
            rect.x=newX;
            widget.move(rect);
          }
          // Called once for the whole batch, after every widget has moved.
          pane.selectionHandler.registerMoves();
          return true;
        }
        catch (Exception e) {
        }
        return true;
      }
    });
    this.y.text.addEditListener(new EditListener.Stub() {
      public boolean applyEditorValue() {
        try {
          // Same steps as the x field on the vertical axis: y plus each widget's height is clamped
          // against the pane height.
          int newY=(Integer.valueOf(y.getText()));
          if (newY<0) { newY=0; }
          Set<AbstractDesignerFigure> selected=pane.selectionHandler.getSelectedFigures();
          for (AbstractDesignerFigure widget : selected) {
            if (widget.bounds.height+newY > pane.bounds.height) {
              newY-=(widget.bounds.height+newY)-pane.bounds.height;
              y.setText(newY);
            }
          }
          for (AbstractDesignerFigure widget : selected) {
            Rectangle rect=widget.bounds.getCopy();
            rect.y=newY;
            widget.move(rect);
          }
          pane.selectionHandler.registerMoves();
          return true;
        }
        catch (Exception e) {
        }
        return true;
      }
    });
    this.width.text.addEditListener(new EditListener.Stub() {
      public boolean applyEditorValue() {
        try {
          // Width is clamped by each widget's own x, not its width: with the pane 500 wide and a
          // widget at x 350, an input of 200 becomes 150.
          int newWidth=(Integer.valueOf(width.getText()));
          if (newWidth<0) { newWidth=0; }
          Set<AbstractDesignerFigure> selected=pane.selectionHandler.getSelectedFigures();
          for (AbstractDesignerFigure widget : selected) {
            if (widget.bounds.x+newWidth > pane.bounds.width) {
              newWidth-=(widget.bounds.x+newWidth)-pane.bounds.width;
              width.setText(newWidth);
            }
          }
          // started is false only for the first widget, so registerMove can tell the first resize
          // of this edit from the ones that follow.
          boolean started=false;
          for (AbstractDesignerFigure widget : selected) {
            widget.setSize(newWidth,widget.bounds.height);
            widget.registerMove(started,true);
            widget.revalidate();
            started=true;
          }
          return true;
        }
        catch (Exception e) {
        }
        return true;
      }
    });
    // Height mirrors width on the vertical axis; unlike the other three bounds fields it repaints
    // the pane after the try, even when the input failed to parse.
    this.height.text.addEditListener(new EditListener.Stub() {
      public boolean applyEditorValue() {
        try {
          int newHeight=(Integer.valueOf(height.getText()));
          if (newHeight<0) { newHeight=0; }
          Set<AbstractDesignerFigure> selected=pane.selectionHandler.getSelectedFigures();
          for (AbstractDesignerFigure widget : selected) {
            if (widget.bounds.y+newHeight > pane.bounds.height) {
              newHeight-=(widget.bounds.y+newHeight)-pane.bounds.height;
              height.setText(newHeight);
            }
          }
          boolean started=false;
          for (AbstractDesignerFigure widget : selected) {
            widget.setSize(widget.bounds.width,newHeight);
            widget.registerMove(started,true);
            widget.revalidate();
            started=true;
          }
        }
        catch (Exception e) {
        }
        pane.repaint();
        return true;
      }
    });    
  }

  private void addTextHooklistener() {
    this.text.text.addEditListener(new EditListener.Stub() {
      public boolean applyEditorValue() {
        // Every selected figure gets the same text, read from the row when the edit is applied.
        Set<AbstractDesignerFigure> selected=pane.selectionHandler.getSelectedFigures();
        for (AbstractDesignerFigure widget : selected) {
          widget.setText(text.getText());
        }
        return true;
      }
    });  
  }
  
  private void addFirstColorHooklistener() {
    this.firstColor.text.addEditListener(new EditListener.Stub() { 
      public boolean applyEditorValue() {
        // Background, Start and Line color all end in setColor; only the row label showed which
        // property it was.
        Set<AbstractDesignerFigure> selected=pane.selectionHandler.getSelectedFigures();
        for (AbstractDesignerFigure widget : selected) {
          widget.setColor(new RGB(firstColor.getText()));
        }
        pane.repaint();
        return true;
      }
    });
  }
  
  private void addSecondColorHooklistener() {
    this.secondColor.text.addEditListener(new EditListener.Stub() {
      public boolean applyEditorValue() {
        // Text color and End color both go through setSecondColor.
        Set<AbstractDesignerFigure> selected=pane.selectionHandler.getSelectedFigures();
        for (AbstractDesignerFigure widget : selected) {
          widget.setSecondColor(new RGB(secondColor.getText()));
        }
        pane.repaint();
        return true;
    }
    });
  }
  
  private void addHorizontalDistanceHooklistener() {
    this.horizontalDistance.text.addEditListener(new EditListener.Stub() {
      public boolean applyEditorValue() {
        // xValues keeps selection order and sortedXValues the same values ascending; done holds
        // selection indexes already placed, so widgets sharing one x are each matched once.
        List<Integer> xValues=new ArrayList<Integer>();
        List<Integer> sortedXValues=new ArrayList<Integer>();
        List<Integer> done=new ArrayList<Integer>();
        List<MarkerFrame> selected=pane.selectionHandler.getSelection();
        for (MarkerFrame frame : selected) {
          xValues.add(frame.widget.bounds.x);
          sortedXValues.add(frame.widget.bounds.x);
        }
        Collections.sort(sortedXValues);
        AbstractDesignerFigure oldF=null;
        // Finds the first selection index with this x that is not yet done; with x values 40, 10,
        // 40 the sorted order 10, 40, 40 maps to indexes 1, 0, 2.
        for (int sX : sortedXValues) {
          int counter=-1;
          do {
            counter++;
          }
          while (sX!=xValues.get(counter) || done.contains(counter));
          done.add(counter);
          AbstractDesignerFigure newF=selected.get(counter).widget;
          // The leftmost widget stays put and each later one is placed after the previous one,
          // whose bounds already hold its new position, so the gaps chain left to right.
          if (oldF!=null) {
            int newX;
            // A separator that is not horizontal counts as 5 wide, whatever its bounds say.
            if (oldF instanceof SeparatorDesignerFigure && 
                !((SeparatorDesignerFigure)oldF).isHorizontal()) {
              newX=oldF.bounds.x+5+Integer.valueOf(horizontalDistance.getText());
            }
            else { newX=oldF.bounds.x+oldF.bounds.width+Integer.valueOf(horizontalDistance.getText()); }
            // A vertical separator being placed is shifted 5 further left.
            if (newF instanceof SeparatorDesignerFigure && 
                !((SeparatorDesignerFigure)newF).isHorizontal()) { newX-=5; }
            newF.move(new Rectangle(newX,newF.bounds.y,newF.bounds.getSize()));
          }
          oldF=newF;
        }
        pane.selectionHandler.registerMoves();
        return true;
      }
    });
  }
  
  private void addVerticalDistanceHooklistener() {
    this.verticalDistance.text.addEditListener(new EditListener.Stub() {
      public boolean applyEditorValue() {
        // Mirrors the horizontal distance on y: widgets are stacked top to bottom by their y, with
        // horizontal separators counted as 5 high.
        List<Integer> yValues=new ArrayList<Integer>();
        List<Integer> sortedYValues=new ArrayList<Integer>();
        List<MarkerFrame> selected=pane.selectionHandler.getSelection();
        List<Integer> done=new ArrayList<Integer>();
        for (MarkerFrame frame : selected) {
          yValues.add(frame.widget.bounds.y);
          sortedYValues.add(frame.widget.bounds.y);
        }
        Collections.sort(sortedYValues);
        AbstractDesignerFigure oldF=null;
        for (int sY : sortedYValues) {
          int counter=-1;
          do {
            counter++;
          }
          while (sY!=yValues.get(counter) || done.contains(counter));
          done.add(counter);
          AbstractDesignerFigure newF=selected.get(counter).widget;
          if (oldF!=null) {
            int newY;
            if (oldF instanceof SeparatorDesignerFigure && 
                ((SeparatorDesignerFigure)oldF).isHorizontal()) {
              newY=oldF.bounds.y+5+Integer.valueOf(verticalDistance.getText());
            }
            else { newY=oldF.bounds.y+oldF.bounds.height+Integer.valueOf(verticalDistance.getText()); }
            if (newF instanceof SeparatorDesignerFigure && 
                ((SeparatorDesignerFigure)newF).isHorizontal()) { newY-=5; }
            newF.move(new Rectangle(newF.bounds.x,newY,newF.bounds.getSize()));
          }
          oldF=newF;
        }
        pane.selectionHandler.registerMoves();
        return true;
      }
    });
  }
  
  private void addVerticalCheckBoxListener() {
    this.cBVerticalGradient.addListener(new SwitchableImageFigure.ISwitchImageListener.Stub() {
      public boolean imageAboutToSwitch() {
        Set<AbstractDesignerFigure> selected=pane.selectionHandler.getSelectedFigures();
        // Every figure in the selection must be a RectangleDesignerFigure for the cast;
        // orientation is swapped, not set from the box state.
        for (AbstractDesignerFigure widget : selected) { 
          ((RectangleDesignerFigure)widget).swapOrientation();
        }
        return true;
      }
    });
  }
  
  private void addDynamicCheckBoxListener() {
    this.dynamic.addListener(new SwitchableImageFigure.ISwitchImageListener.Stub() {
      public boolean imageAboutToSwitch() {
        return true;
      }
    });
  }
  
}
