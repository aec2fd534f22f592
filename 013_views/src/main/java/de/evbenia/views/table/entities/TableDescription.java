/*
 * Holds everything needed to save a table view or to build it in the UI: the root and child line
 * rules, column headers, column containers and variables, plus the id, name and access protector
 * under which the view is listed. The name lives in a JavaFX property whose getter appends the
 * protector's owner when the system shows personal views, so getName, getDescription, compareTo
 * and toString all see that suffix. compareDescription reports which kinds of rules differ between
 * two versions, and TableViewHistoryAnalyser uses this to choose its change records.
 */
package de.evbenia.views.table.entities;

import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.views.I18NKeys;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** Stores the description of a view, i.e. all information needed to save the view
 * or to create it in the UI. This is all needed to de-/serialize a view.
*/

public class TableDescription extends ManagedElement implements IViewDescription{
 
    
    
    public static final int RAWTABLE=3;
    
    
    /**
     * Only the getter adds the suffix, and set stores the bare name. With owner O, "Sales" reads
     * as "Sales - O", while an empty or null name gets no suffix. The protector field is
     * initialised during construction, before this getter can run.
     */
    private StringProperty nameAndOwner=new SimpleStringProperty(){  
        /** Appends the owner when personal views are shown and a protector is set.*/      
        @Override
        public String get() {
            String result=super.get(); 
            if (SystemConfigManager.getDefault().showPersonalViews()){
                IViewProtector viewProtector=protector.get();
                if (viewProtector!=null && result!=null && !result.isEmpty()){
                    result+=" - "+viewProtector.getOwner();
                }
            }
            return result;
        }  
    };
    
    public int id;
    public int version=6;
    public String info="";
    public String responsibility="";
    public LineDescription rootLine= new LineDescription();
    public final List<LineDescription> childLines=new ArrayList<>();
    public final List<HeadlineDescription> headlines=new ArrayList<>();
    public final List<ColumnContainer> columns=new ArrayList<>();
    public final List<VariableDefinition> variables=new ArrayList<>();

    /**
     * Marked volatile so that a state written by one thread is seen by other threads without
     * locking.
     */
    public volatile int state;
    
    @Override
    public II18nMsg getDescription() {
        // An empty name falls back to the localized new-table name.
        String n=getName();
        return !n.isEmpty() ? new I18NWrapper(n) : I18NKeys.newTableName;
    }

    public StringProperty getNameProperty(){
        return nameAndOwner;
    }

    @Override
    public String getName() {
        return StringUtil.saveNullToString(nameAndOwner.get());
    }

    @Override
    public void setName(String name) {
        nameAndOwner.set(name);
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id=id;
    }
    
    @Override
    public void setState(int state) {
        this.state=state;
    }
        
    @Override
    public String getFileName() {
        return getFileName(id);
    }

    /**
     * Static so that a file name can be built from an id alone, without a description instance.
     */
    public static String getFileName(int id) {
        return FileUtil.appendExtension(""+id, "view");
    }
    
    public List<VariableDefinition> getVariables() {
        return variables;
    }

    public String getStyleId() {
        return "table-cell";
    }

    public String getExtension() {
        return "view";
    }

    private ObjectProperty<IViewProtector> protector=new SimpleObjectProperty<>();

    @Override
    public ObjectProperty<IViewProtector> protectorProperty() {
        return protector;
    }

    @Override
    public IProtector getProtector() {
        return protector.get();
    }

    public void setProtector(IViewProtector value) {
        protector.set(value);
    }
    
    @Override
    public boolean isPersonal() {
        IViewProtector p=protector.get();
        // Without a protector, a view is not personal.
        return p!=null ? p.personal().get() : false;
    }
    
    /**
     * Returns three flags in the order line rules, column rules, variables, or null when newView
     * is not a TableDescription. Only paths, and for variables also names, are compared position
     * by position, so reordering counts as a change: child paths ["a","b"] against ["b","a"] set
     * the first flag. Headlines, formats, alignments and other settings are ignored here.
     */
    public boolean[] compareDescription(IViewDescription newView) {
        if (newView instanceof TableDescription){
            final TableDescription newTable=(TableDescription)newView;
            boolean lineRulesChanged= !rootLine.path.equals (newTable.rootLine.path);
            if (!lineRulesChanged){
                lineRulesChanged=childLines.size()!=newTable.childLines.size();
            }
            if (!lineRulesChanged) {
                for (int i = 0; i < childLines.size(); ++i) {
                    LineDescription l1 = childLines.get(i);
                    LineDescription l2 = newTable.childLines.get(i);
                    if (!l1.path.equals(l2.path)) {
                        lineRulesChanged = true;
                        break;
                    }
                }
            }
            boolean columnRulesChanged=false;
            if (!columnRulesChanged) {
                columnRulesChanged = columns.size() != newTable.columns.size();
            }
            // Each container's own column list is compared, but its typeName and subviews are not.
            if (!columnRulesChanged){
                SCROLL:
                for (int i=0; i<columns.size();++i){
                    List<ColumnDescription> columns1= columns.get(i).columns;
                    List<ColumnDescription> columns2= newTable.columns.get(i).columns;
                    if (columns1.size()!=columns2.size()){
                        columnRulesChanged=true;
                        break;
                    }else{
                        for (int j=0; j<columns1.size(); ++j){
                            ColumnDescription c1=columns1.get(j);
                            ColumnDescription c2=columns2.get(j);
                            if (!c1.path.equals(c2.path)){
                                columnRulesChanged=true;
                                // The label leaves both loops at the first differing path, because
                                // one difference is enough to set the flag.
                                break SCROLL;
                            }
                        }
                    }
                }
            }
            boolean variablesChanged=false;
            if (!variablesChanged){
                variablesChanged=variables.size()!=newTable.variables.size();
            }
            if (!variablesChanged){
                for (int i=0; i<variables.size();++i){
                    VariableDefinition v1=variables.get(i);
                    VariableDefinition v2=newTable.variables.get(i);
                    // A variable counts as changed when either its path or its name differs at the
                    // same position.
                    if (!v1.getPath().equals(v2.getPath()) ||
                        !v1.getName().equals(v2.getName()))
                    {
                        variablesChanged=true;
                        break;
                    }
                }
            }
            return new boolean[]{lineRulesChanged, columnRulesChanged, variablesChanged};
        }
        return null;
    }

    private List<IExplorerEntry> containingList;
    /**
     * asSibling does not affect the result. The method returns whatever setContainingList last
     * stored, or null before that.
     */
    public List<IExplorerEntry> getContainingList(boolean asSibling){
        return containingList;
    }
    
    @Override
    public void setContainingList(List<? extends IExplorerEntry> value){
        // The list is kept as given rather than copied, so later changes to it are visible here.
        containingList=(List<IExplorerEntry>)value;
    }
    
    @Override
    public int compareTo(IViewDescription o) {
        // Sorts by the displayed name, which includes the owner suffix when personal views are
        // shown.
        return getName().compareTo(o.getName());
    }
    
    @Override
    public String toString(){
        return I18NMessages.getMessage(I18NKeys.tableName, getName());
    }
}
