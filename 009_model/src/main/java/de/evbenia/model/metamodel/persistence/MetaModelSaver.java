/*
 * Writes the meta model as XML into the repository through a memento built around the manager's
 * meta model, and passes the manager's dirty state on to the save process. The dirty property and
 * the finalDirty and dirtyRegistered flags are fields of the shared MetaModelManager, so the
 * loader and the saver read and reset the same state. Only dirtyRegistered decides whether
 * anything is written; finalDirty is just reported and cleared here.
 */
package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.IInterimFileContributor;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * Stores the meta model to the repository file.
 */
public class MetaModelSaver implements IDataSaver, IInterimFileContributor {

  /**
   * The repository file to write to.
   */
  private RepositoryPersistor pers;

  /**
   * The meta model manager to write the meta model from.
   */
  private final MetaModelManager mgr;

  /**
   * Memento instance
   */
  private MetamodelMemento memento;

  /**
   * @param mmm the meta model manager
   */
  public MetaModelSaver(MetaModelManager mmm) {
    mgr = mmm;
    this.memento = new MetamodelMemento( mmm.getMetaModel());
  }

  @Override
  public void setRepositoryPersistor(RepositoryPersistor pers) {
    this.pers = pers;
  }

  @Override
  public double getPriorityLevel() {
    return 2.0;
  }

  @Override
  public II18nMsg getDescription() {
    return I18NKeys.saveMMDesc;
  }

  @Override
  public BooleanExpression dirty() {
    return mgr.dirty;
  }

  @Override
  public boolean isFinalDirty() {
    return mgr.finalDirty;
  }

  @Override
  public void resetFinalDirty() {
    mgr.finalDirty = false;
  }
  
  @Override
  public List<IChangeItem> getChangeItems() {
    // Pending dirty elements are committed first. If reading the stored meta model then throws
    // FileNotFoundException, the whole model is written at once. No change items are produced, so
    // null is returned.
    mgr.commitDirtyElements();
    try {
      pers.getMetaModel();
    } catch (FileNotFoundException e) {
      saveData();
    }
    return null;
  }

  @Override
  public void saveData() {
    // The flag is cleared even when nothing was written, so a second call with no new registration
    // writes nothing.
    if( mgr.dirtyRegistered) {
      pers.setMetaModel( StringUtil.toByteArray( memento.marshal()));
    }
    mgr.dirtyRegistered = false;
  }

  @Override
  public boolean writeChangeItem(IChangeItem item, DataOutputStream out) {
    return false;
  }

  @Override
  public void commitChanges(ChangeRecord record) {
  }

}
