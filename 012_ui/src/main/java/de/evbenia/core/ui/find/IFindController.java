/*
 * Contract between the find dialog and a searchable view: the dialog sets direction, case
 * sensitivity and search text, asks for marking or filtering, and binds to the client name,
 * message and no-matches flag.
 */
package de.evbenia.core.ui.find;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.StringProperty;

/**
 * Interface finding texts
 */
public interface IFindController {

    public StringProperty getClientName();
    public BooleanExpression noMatchesProperty();
    public boolean setDirection(boolean down);
    public void setCaseSensitive(boolean caseSensitive);
    public void setSearchString(String searchString);
    public boolean isSearching();
    public StringExpression getMessage();
    /**
     * The dialog calls this when it adopts the controller, passing its current direction, case
     * flag and text.
     */
    public void reset(boolean isDown, boolean caseSensitive, String searchString);
    public void setInactive();

    public void findResults();
    public void markNextHit();
    public int getResultCount();
    public void filterHits();
}
