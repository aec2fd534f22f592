/*
 * Turns one saved change of a table view into history records and hands them to the repository
 * persistor in a single call. Creation and renaming map directly to one record each. A content
 * change is split by compareDescription into line-rule, column-rule and variable records. Only
 * when none of those apply is the serialized XML of the old and new descriptions compared, to
 * detect a pure layout change. The manager supplies both the view manager the records refer to and
 * the saver used for that XML.
 */
package de.evbenia.views.table.history;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.history.ViewHistoryDataRecord;
import de.evbenia.views.history.ViewHistoryDataRecordKey;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.persistence.TableDescriptionChangeItem;
import de.evbenia.views.table.persistence.TableDescriptionSaver;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.util.ArrayList;
import java.util.List;

/** Extracts the changes that are relevant for the change history
 * from a TableDescriptionChangeItem and registers them.
*/
public class TableViewHistoryAnalyser{
    private TableDescriptionManager mgr;
    private RepositoryPersistor pers;
    
    public TableViewHistoryAnalyser(TableDescriptionManager mgr, RepositoryPersistor pers){
        this.mgr=mgr;
        this.pers=pers;
    }
    
    /**
     * userId and lastModified are passed unchanged to the persistor, and when no record results
     * the persistor is not called at all.
     */
    public void analyseChangeItem(TableDescriptionChangeItem ci, String userId, long lastModified){
        List<IAdminHistoryDataRecord> records=new ArrayList<>();
        // Change types other than DESC_CREATE, DESC_RENAME and DESC_CONTENT produce no record.
        switch(ci.getChangeType()){
            case TableDescriptionChangeItem.DESC_CREATE:{
                ViewHistoryDataRecord record=new ViewHistoryDataRecord(mgr.vMgr, ViewHistoryDataRecordKey.viewCreated, 
                    ci.getId(), ci.getName());
                // For a new view, the change item's section is stored as the reference name.
                record.refName=ci.section;
                records.add(record);                
                break;
            }
            case TableDescriptionChangeItem.DESC_RENAME:{
                // A rename to the same name records nothing.
                if (!ci.getName().equals(ci.oldName)){
                    ViewHistoryDataRecord record=new ViewHistoryDataRecord(mgr.vMgr, ViewHistoryDataRecordKey.viewRenamed, 
                        ci.getId(), ci.getName());
                    record.refName=ci.oldName;
                    records.add(record);               
                }
                break;
            }
            case TableDescriptionChangeItem.DESC_CONTENT:{
                TableDescription newDesc=(TableDescription)ci.desc;
                TableDescription oldDesc=(TableDescription)ci.oldDesc;
                // If the new description is null, compareDescription returns null and no record is
                // written.
                boolean[] changes=oldDesc.compareDescription(newDesc);
                if (changes!=null){
                    // The length checks match the three flags returned for lines, columns and
                    // variables. Each true flag adds its own record, so one save can yield up to
                    // three records.
                    if (changes.length>0 && changes[0]){
                        records.add(new ViewHistoryDataRecord(mgr.vMgr, ViewHistoryDataRecordKey.lineRuleChanged, 
                            newDesc.getID(), newDesc.getName()));            
                    }
                    if (changes.length>1 && changes[1]){
                        records.add(new ViewHistoryDataRecord(mgr.vMgr, ViewHistoryDataRecordKey.columnRuleChanged, 
                            newDesc.getID(), newDesc.getName()));            
                    }
                    if (changes.length>2 && changes[2]){
                        records.add(new ViewHistoryDataRecord(mgr.vMgr, ViewHistoryDataRecordKey.variablesChanged, 
                            newDesc.getID(), newDesc.getName()));            
                    }
                    TableDescriptionSaver saver = (TableDescriptionSaver)mgr.saver;
                    // Layout is checked only when no rule or variable change was found. A save
                    // with a changed column path therefore records columnRuleChanged but not
                    // layoutChanged, while the XML comparison catches any other difference in the
                    // saved form.
                    if (records.isEmpty()){
                        if (!saver.getDescriptionXML(oldDesc).equals(saver.getDescriptionXML(newDesc))){
                            records.add(new ViewHistoryDataRecord(mgr.vMgr, 
                            ViewHistoryDataRecordKey.layoutChanged, newDesc.getID(), 
                            newDesc.getName()));    
                        }
                    }
                }
                break;
            }
        }
        if (!records.isEmpty()){
            pers.registerChangesForHistory(records, userId, lastModified);
        }
    }
}
