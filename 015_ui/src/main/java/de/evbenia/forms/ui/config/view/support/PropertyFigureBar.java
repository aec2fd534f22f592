/*
 * Holds the property rows as its children and lets callers replace the whole set or edit and
 * remove single rows by label text. Text fields are looked for one level down, inside a child bar,
 * while checkboxes are looked for as direct children.
 */
package de.evbenia.forms.ui.config.view.support;

import de.evbenia.core.ui.figures.Checkbox;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.FigureBar;
import de.evbenia.core.ui.figures.labeled.LabeledTextFigure;

import java.util.List;

public class PropertyFigureBar extends FigureBar {
  
  public String[] properties;
 
  /**
   * Matches on the label's shown text; the first match in a child bar is removed, and a bar left
   * empty is removed with it.
   */
  public void deleteTextField(String propertyName) {
    for (Figure figure : this.children) {
      for (Figure child : figure.children) {
        if (child instanceof LabeledTextFigure) {
          if (((LabeledTextFigure)child).label.getText().equals(propertyName)) {
            figure.remove(child);

            if (figure.children.isEmpty()) {
              this.remove(figure);
            }
            break;
          }
        }
      }
    }
  }

  public void deleteCheckBox(String propertyName) {
    for (int i=0; i<this.children.size(); i++) {
      if (children.get(i) instanceof Checkbox) {
        if (((Checkbox)children.get(i)).getText().equals(propertyName)) {
          this.remove(children.get(i));
          break;
        }
      }
    }
  }
  
  public void setTextField(String propertyName, String newText) {
    for (Figure figure : this.children) {
      for (Figure child : figure.children) {
        if (child instanceof LabeledTextFigure) {
          if (((LabeledTextFigure)child).label.getText().equals(propertyName)) {
            ((LabeledTextFigure)child).setText(newText);
            break;
          }
        }
      }
    }
  }

  PropertyFigureBar() { super(false); }
  
  PropertyFigureBar(List<FigureBar> figureBars) {
    super(false);
    this.setFigureBars(figureBars);
  }

  public void updateValues() {}

  /**
   * A null list leaves the current rows in place; otherwise all rows are replaced, with painting
   * turned off while they change.
   */
  public void setFigureBars(List<FigureBar> figureBars) {
    if (figureBars==null) return;
    this.enablePaint(false);
    this.removeAll();
    for (FigureBar fBs : figureBars) {
      this.add(fBs);
    }
    this.enablePaint(true);
  }

}
