/*
 * Column settings of a table view: the value path, editability, format, link, click action and a
 * cell alignment chosen from nine named positions. The alignment is kept as a name, and the first
 * position, "top-left", is stored as null so that it counts as the default. The older separate
 * vertical and horizontal values are folded into that name by adaptV5Alignment.
 */
package de.evbenia.views.table.entities;

import de.evbenia.core.actions.OnCellClickAction;

import java.util.Objects;

public class ColumnDescription{
    public static final String[] alignments={
        "top-left",  "top-center",  "top-right", 
        "center-left", "center", "center-right",
        "bottom-left",  "bottom-center",  "bottom-right"
    };
    public String path="";
    public boolean isEditEnabled;
    
    private String hAlignment;  // obsolete V5 parameter
    private String vAlignment;  // obsolete V5 parameter
    private String alignment;
    /**
     * Accepts only the names at index 1 to 8, so "top-left", an unknown name or null all leave
     * alignment null.
     */
    public void setAlignment(String value){
        for (int i=1; i<alignments.length;i++){
            if (alignments[i].equals(value)){
                alignment=value;
                return;
            }
        }
        alignment=null;
    }

    /**
     * A "top-left" value placed straight into the field, for example by deserialization, is turned
     * into null here.
     */
    public String getAlignment(){
        if (alignments[0].equals(alignment)){
            alignment=null;
        }
        return alignment;
    }
    
    /**
     * Example: vAlignment "bottom" with hAlignment null gives "bottom-left", while two "center"
     * values give "center" rather than "center-center". An alignment that is already set wins, and
     * the old values are cleared either way, so the conversion runs only once.
     */
    public void adaptV5Alignment(){
        if (vAlignment!=null || hAlignment!=null){
            if (alignment==null){
                if (vAlignment==null){vAlignment="top";}
                if (hAlignment==null){hAlignment="left";}
                setAlignment ("center".equals (hAlignment) && "center".equals (vAlignment) ? "center" : vAlignment+"-"+hAlignment);
            }
            hAlignment=null;
            vAlignment=null;
        }
    }

    /**
     * A null alignment maps to 0, the "top-left" slot.
     */
    public int getAlignmentIndex(){
        if (getAlignment()!=null){
            for (int i=0; i<alignments.length;i++){
                if (Objects.equals (alignments[i], alignment)){
                    return i;
                }
            }
            return 0;
        }
        return 0;
    }
    
    /**
     * Index 0 and any value outside 1 to 8 store null.
     */
    public void setAlignmentIndex(int value){
        if (value>=1 && value<9){
            alignment=alignments[value];
        }else{
            alignment=null;
        }
    }
    
    public String format="";
    public boolean no0Values;
    public String link="";
    public String action;
    public OnCellClickAction clickAction;

    @Override
    public String toString() {
        return "ColumnDescription('" + path + "', " + (isEditEnabled ? "editable" : "read only") + ")";
    }
    
}
