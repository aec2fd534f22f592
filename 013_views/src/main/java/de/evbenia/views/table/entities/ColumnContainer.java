package de.evbenia.views.table.entities;

import java.util.ArrayList;
import java.util.List;

/** Mainly used for de-/serializing columns. This is needed to realize subtables
*/
public class ColumnContainer{
    /**
     * One container per table level; compareDescription matches containers by position, so their
     * order matters.
     */
    public String typeName;
    public final List<ColumnDescription> columns=new ArrayList<>();
    public final List<SubTableDescription> subviews=new ArrayList<>();
}
