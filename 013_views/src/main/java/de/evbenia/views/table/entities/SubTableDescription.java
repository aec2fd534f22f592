package de.evbenia.views.table.entities;

/** Mainly used for de-/serializing sub tables
*/
public class SubTableDescription extends TableDescription{
    /**
     * Starts empty rather than null, like the other path fields.
     */
    public String path="";  
}
