package de.evbenia.tableview.ui.view.control;

import de.evbenia.core.bindings.ObjectBinding;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.List;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

/**
 * Representation of a table cell containing elements, styling information {@link ColumnFacade} and various listeners to
 * be notified for changes.
 */
public class CellElement implements Comparable<CellElement>
{

    /**
     * An underlying column containing possible styling information.
     */
    public final ColumnFacade column;

    /**
     * Elements shown in this cell.
     */
    public final ObservableList<IElement> elements = FXCollections.observableArrayList();

    private II18nMsg msg;

    /**
     * Only set for customized cells. Marks this cells background specifically. E.g. depending on evaluation.
     */
    public ObjectProperty<Color> individualBgColor = new SimpleObjectProperty<>();

    /**
     * From column styling.
     */
    public ObjectProperty<Color> ownBgColor = new SimpleObjectProperty<>();

    /**
     * Either the specific color or the automatic cell color.
     */
    public final ObjectBinding<Color> bgColor = new ObjectBinding<>(() -> {
        // The individual color takes precedence over the column color; if both are null, the
        // binding yields null.
        Color color = individualBgColor.get();
        if (color == null) color = ownBgColor.get();
        return color;
    }, individualBgColor, ownBgColor);

    /**
     * see {@link ObjectBinding#get()}
     */
    public Color getBgColor()
    {
        return bgColor.get();
    }

    /**
     * Only from column.
     */
    public ObjectProperty<Color> fgColor = new SimpleObjectProperty<>();

    /**
     * see {@link ObjectProperty#get()}
     */
    public Color getFgColor()
    {
        return fgColor.get();
    }

    /**
     * Merged observable aggregating all listeners needed for formatting changes. Changes at column are, of course,
     * listened - but only if the cell is connected with the UI, see below.
     */
    public final ObjectBinding<CellElement> observable = new ObjectBinding<>(() -> this, bgColor, fgColor, elements);

    /**
     * Only for UI. Will be null for elements outside UI.
     */
    public LineElement line;

    public CellElement(LineElement line, ColumnFacade column)
    {
        this.line = line;
        this.column = column;
    }

    /**
     * Set new data to this cell (overriding the old ones). Mind the connection - a manual
     * {@link ObjectBinding#invalidate()} might be necessary if rules were changed.
     */
    public void setElements(List<IElement> list)
    {
        // Drop the message binding first: toString() checks the message before the elements, so a
        // leftover message would hide the new data.
        if (msg != null) {
            observable.unbind(msg.text());
            msg = null;
        }

        // A null list clears the cell instead of failing.
        if (list != null) elements.setAll(list);
        else elements.clear();
    }

    /**
     * Set (static) message as value.
     */
    public void setMsg(II18nMsg msg)
    {
        // Setting the same message again does nothing, so its text is never bound twice or unbound
        // while still in use.
        if (!Objects.equals(this.msg, msg)) {
            if (this.msg != null) observable.unbind(this.msg.text());
            this.msg = msg;
            if (msg != null) observable.bind(msg.text());
        }
    }

    /**
     * Fire {@link #observable} for UI update, if needed.
     */
    public void invalidate()
    {
        observable.invalidate();
    }

    /**
     * Repaints the cell when the color of its line's rule changes.
     */
    private final InvalidationListener lineColorListener = o -> invalidate();

    /**
     * Bind (necessary) property. Will be intended as call from UI item for initialization after recycling.
     */
    public void connected()
    {
        // Must be paired with disConnected() on the same column, or the alignment keeps notifying
        // a recycled cell. Cells without a column bind nothing.
        if (column != null) observable.bind(column.alignment);
        if (line != null) line.addFacadeListener(lineColorListener);
    }

    /**
     * Unbind (necessary) property. Will be intended as call from UI item for release before recycling.
     */
    public void disConnected()
    {
        if (column != null) observable.unbind(column.alignment);
        if (line != null) line.removeFacadeListener(lineColorListener);
    }

    /**
     * This might return null - check!
     */
    public HeadlineFacade getColumn()
    {
        return line != null ? line.getColumn(this) : null;
    }

    /**
     * Order matters: hidden beats a rule error, a rule error beats a message, and a message beats
     * the elements. A cell without a column shows as empty.
     */
    @Override
    public String toString()
    {
        if (column == null) return "";
        if (column.dontShow()) return I18NMessages.getMessage(I18NKeys.hiddenText);
        if (column.getParsedRule().hasErrors()) return I18NMessages.getMessage(I18NKeys.errorText);
        if (msg != null) return I18NMessages.getMessage(msg);
        if (elements.isEmpty()) return "";
        return FormatterFactory.formatText(elements, column.getRuleManager().getFormatter());
    }

    @Override
    public int compareTo(CellElement o)
    {
        // A cell without a column is placed after cells that have one.
        if (column == null) return 1;
        if (o.column == null) return -1;
        // different columns will compare by position
        if (column != o.column) {
            // Cells of different columns sort by their container's position in the controller's
            // list. A container not in that list gets index -1 and sorts first.
            List<ColumnsContainerFacade> list = column.container.controller.containers;
            return Integer.compare(list.indexOf(column.container), list.indexOf(o.column.container));
        }
        // if we cannot decide, compare texts
        if (elements.size() <= 1 && o.elements.size() <= 1) {
            // With at most one element on each side, the elements themselves are compared. If
            // either side is empty, or either side has several elements, the formatted texts are
            // compared.
            if (elements.isEmpty() || o.elements.isEmpty()) return toString().compareTo(o.toString());
            return elements.get(0).compareTo(o.elements.get(0));
        } else return toString().compareTo(o.toString());
    }
}
