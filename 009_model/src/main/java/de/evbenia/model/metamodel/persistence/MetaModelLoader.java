/*
 * Connects the meta model manager to the repository. loadData parses the stored XML through a
 * memento and announces the model; initializeData then checks every property, rewrites old number
 * formats and assigns ids. The memento is built in the constructor around mmm.getMetaModel(), so
 * when that model is set, parsing fills the same instance the manager holds.
 * setRepositoryPersistor has to come before loadData and initializeData, since both read pers
 * without a check. None of the change-record hooks reads or applies an item, and admin history
 * records are read through MMHistoryDataRecord.
 */
package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IAdminHistoryLoader;
import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.history.MMHistoryDataRecord;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;

/**
 * Loads the meta model from the repository file.
 */
public class MetaModelLoader implements IDataLoader, IAdminHistoryLoader {

  /**
   * Indicates that meta model data has been loaded.
   */
  public static EventType MM_DATA_LOADED = new EventType();

  /**
   * The repository file to read from.
   */
  private RepositoryPersistor pers;

  /**
   * Memento instance
   */
  private MetamodelMemento memento;
  

  /**
   * The meta model manager.
   */
  private final MetaModelManager mmm;

  /**
   * Constructor
   * @param mmm meta model manager
   */
  public MetaModelLoader(MetaModelManager mmm) {
    this.mmm = mmm;
    memento = new MetamodelMemento( mmm.getMetaModel());
  }

  @Override
  public void setRepositoryPersistor(RepositoryPersistor pers) {
    this.pers = pers;
  }

  @Override
  public double getPriorityLevel() {
    return 3.0;
  }

  @Override
  public II18nMsg getLoadDescription() {
    return I18NKeys.mmLoadTask;
  }

  @Override
  public II18nMsg getInitDescription() {
    return I18NKeys.mmInitTask;
  }

  @Override
  public void dispose() {
    Notifier.removeListener( MM_DATA_LOADED);
  }

  @Override
  public void loadData() throws InconsistentDataStructureException {
    // Without a repository file the current meta model stays as it is and isNew is left alone, but
    // the event below still fires, so listeners receive the model in both cases.
    if( pers.hasRepositoryFile()) {
      try {
        memento.loadAndInstantiate( new StringReader( pers.getMetaModel()));
        mmm.isNew = false;
      } catch (IOException e) {
        // A read failure is rethrown as an inconsistent data structure, with the IOException kept
        // as its cause.
        throw new InconsistentDataStructureException( "Cannot load Meta Model from repository.", e);
      }
    }
    Notifier.notify( MM_DATA_LOADED, mmm.getMetaModel());
  }

  @Override
  public void initializeData() throws CompositeProblemException {
    // Problems are gathered under one cover message, so every broken property is reported together
    // instead of stopping at the first.
    Message problems = Message.createCoverMessage( this, new I18NWrapper( "Cannot load Meta Model from repository."));
    NumberFormatter f = new NumberFormatter( "", false, true);
    StringBuilder sb = new StringBuilder();
    for( TypeDefinition td  : mmm.getMetaModel().types) {
      for( PropertyDefinition pd : td.propDefs) {
        // A null entry or a property without a type is recorded and skipped. Date-typed properties
        // have their value list cleared before the format check.
        if( pd == null) {
          problems.addError( new I18NWrapper( "Type '" + td.getName() + "' has an invalid property."), null);
          continue;
        } else if( pd.getType() == null) {
          problems.addError( new I18NWrapper( "Property '" + pd.getName() + "' has an invalid type."), null);
          continue;
        } else if( pd.getType() == BaseTypeFactory.getDateType()) {
          pd.setValues( null);
        }
        try {
          // Only integer and decimal properties that have a default format and come from a
          // repository older than version 5302 are converted. The one formatter is reused, so
          // setInteger is set again for each property.
          if( pd.defltFormat != null && pers.getVersion() < 5302 && 
              (pd.getType() == BaseTypeFactory.getIntegerType() || pd.getType() == BaseTypeFactory.getDecimalType())) {
            // 5302: number format scheme modified 
            f.setInteger( pd.getType() == BaseTypeFactory.getIntegerType());
            f.setOldPattern( pd.defltFormat);
            String pattern = f.getPattern();
            // Each conversion adds a log line such as amount: old="<old pattern>" new="<new
            // pattern>", followed by CR LF.
            sb.append( pd.getPropName()).append( ": old=\"").append( pd.defltFormat).append( "\" new=\"");
            sb.append( pattern).append( "\"\r\n");
            pd.defltFormat = pattern;
          }
        } catch( InconsistentDataStructureException x) { // ignore
        }
      }
    }
    // If any format changed, the text is logged, the model is marshalled back into the persistor,
    // and finalDirty is set so that the saver's isFinalDirty reports it.
    if( sb.length() > 0) {
      Logger.logInternalError( this, "MM number formats updated\n" + sb.toString(), null);
      pers.setMetaModel( StringUtil.toByteArray( memento.marshal()));
      mmm.finalDirty = true;
    }
    // Problems end the method before assignIds, so ids are assigned only when no property is null
    // or lacks a type.
    if( !problems.isEmpty()) {
      problems.severity = 5;
      throw new CompositeProblemException( problems);
    }
    mmm.assignIds();
  }

  @Override
  public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) {
    // No change-record entry is created from the stream, and applyChangeItem reports that no item
    // was applied.
    return null;
  }

  @Override
  public boolean applyChangeItem(IChangeItem item, String userId, long lastModified) {
    return false;
  }

  @Override
  public void finalizeChangeRecordReading() {
  }

  @Override
  public int getAdminHistoryRecordType() {
    return 3;
  }

  @Override
  public IAdminHistoryDataRecord loadHistoryRecord(DataInputStream in) throws IOException {
    return MMHistoryDataRecord.load( in);
  }

}
