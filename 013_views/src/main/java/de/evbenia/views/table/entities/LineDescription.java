/*
 * Describes a line rule of a table by its path and edit settings, with an optional colour held as
 * three or four integers.
 */
package de.evbenia.views.table.entities;

public class LineDescription{
    public String path="";
    public boolean isEditEnabled;
    public String relEdit="";
    public int[] lineColor;
    
    public String getLineColorString(){
        return lineColor!=null ? lineColor[0]+","+lineColor[1]+","+ lineColor[2]+
                (lineColor.length>3 ? ","+lineColor[3] : ""): "";
    }
    
    /**
     * For example, "10,20,30" gives {10,20,30}. A null value keeps the old colour. Parse errors,
     * or fewer than three parts, are swallowed and leave the new array only partly filled.
     */
    public void setLineColorString(String value){
        if (value!=null){
            String[] values=value.split(",");
            try{
                lineColor=new int[values.length];
                lineColor[0]=Integer.parseInt (values[0]);
                lineColor[1]=Integer.parseInt (values[1]);
                lineColor[2]=Integer.parseInt (values[2]);
                if (values.length>3){
                    lineColor[3]=Integer.parseInt (values[3]);
                }
            }catch (Exception dummy){}
        }
    }
}
