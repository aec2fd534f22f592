package de.evbenia.views.table.entities;

/**
 * Header of one table column, holding its title, a width that starts at INITIAL_WIDTH, an id and a
 * fix flag.
 */
public class HeadlineDescription{
    public static final int INITIAL_WIDTH=100;
    public String title="";
    public int width=INITIAL_WIDTH;
    public int id;
    public boolean fix;

    @Override
    public String toString() {
        return "HeadlineDescription "+title+"', "+width+")";
    }
}
