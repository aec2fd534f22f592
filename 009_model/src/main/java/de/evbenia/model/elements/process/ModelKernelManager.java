/*
 * Registers table loading and saving with the repository persistor, then lazily creates one
 * TypeManager per user type definition and forwards its creation and deletion events to the
 * history manager. initialize must run before start: it fetches the metamodel manager and the
 * persistor, while start resolves the history manager that the listeners and PropertyHandler rely
 * on. Dirty and deletion flags live in each TypeManager, and this class only aggregates them
 * across the managers created so far. Deleting an element also marks as dirty the types that hold
 * properties of the deleted element's type.
 */
package de.evbenia.model.elements.process;

import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.TablesLoader;
import de.evbenia.model.elements.persistence.TablesSaver;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Facility class that manages creation, deletion and update of user defined
 * types and keeps track of actions that have to be carried out. Contains mapping
 * of existing TypeManagers for each user defined type.
 *
 */
public class ModelKernelManager implements IApplicationComponent {

    private Environment env;
    private MetaModelManager mmm;
    private ModelHistoryManager hMgr;

    @Override
    public String getId() {
        return "KernelManager";
    }

    @Override
    public double getPriorityLevel() {
        return 3.1;
    }

    @Override
    public void initialize(Environment env) {
        this.env = env;
        // The persistor may be absent; then no loader or saver is registered and saver stays null.
        RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
        mmm = (MetaModelManager) env.getComponent("MetaModelManager");
        if (pers != null) {
          pers.registerDataLoader(new TablesLoader(mmm.getMetaModel(),this));
          pers.registerDataSaver(saver = new TablesSaver(this));
          pers.registerInterimFileContributor(saver);
          // The saver gets the history manager only once loading has finished, since hMgr is
          // assigned later in start and may still be null here.
          pers.dataLoadingFinished.addListener((t) -> {
             if (saver != null) {
               saver.setHistoryManager(hMgr);
             }
          });
        }
    }

    @Override
    public void start() {
        hMgr = (ModelHistoryManager) env.getComponent("HistoryManager");
        // PropertyHandler keeps the history manager in a static field, so the latest call of start
        // or injectForTest applies to all handlers.
        PropertyHandler.hMgr = hMgr;
    }

    @Override
    public void dispose() {

    }

    /**
     * Sets the history manager without going through start, and rehooks its event update
     * listeners.
     */
    public void injectForTest(ModelHistoryManager hMgr) {
      this.hMgr = hMgr;
      PropertyHandler.hMgr = hMgr;
      hMgr.rehookEventUpdateListeners();
    }

    private final Map<TypeDefinition, TypeManager> typeManagers = new HashMap<>();
    public TablesSaver saver;

    public final ChangeTrigger<TypedElement> propChangeTrigger = new ChangeTrigger<>();

    /**
     * Both listeners use hMgr, so start or injectForTest must have run before any element is
     * created or deleted.
     */
    private ChangeTrigger.Listener<TypedElement> createdListener = (t) -> {
      hMgr.addCreationEvent(t.getData());
    };

    private ChangeTrigger.Listener<TypedElement> deletedListener = (t) -> {
        var dt = t.getData();
        hMgr.addDeletionEvent(dt);
        // Flags the owners of properties typed by the deleted element's type, using the non-CR
        // path.
        markRelatedTypesDirty(dt.getType(), false);
    };

    public TypeManager getTypeManager(int id) {
        return getTypeManager(mmm.getMetaModel().getUserType(id));
    }

    public TypeManager getTypeManagerByIndex(int index) {
        return getTypeManager(mmm.getMetaModel().getUserTypeByIndex(index));
    }

    /**
     * Synchronized so that concurrent callers share one manager per definition, and listeners are
     * attached only when a manager is first created. A null definition, for example from an
     * unknown id, yields null.
     */
    public synchronized TypeManager getTypeManager(TypeDefinition td) {
        TypeManager tm;
        if (td == null) {
            return null;
        }
        tm = typeManagers.get(td);
        if (tm != null) {
            return tm;
        }
        tm = new TypeManager(td);
        typeManagers.put(td, tm);
        tm.createdTrigger.addListener(createdListener);
        tm.deletedTrigger.addListener(deletedListener);
        return tm;
    }

    /**
     * Only managers already created through getTypeManager are examined, so types never requested
     * are not reported.
     */
    public List<TypeManager> getDirtyTypeManagers() {
        List<TypeManager> list = new ArrayList<>();
        for (TypeManager tm : typeManagers.values()) {
            if (tm.checkAndResetDirtyState()) {
                list.add(tm);
            }
        }
        return list;
    }

    public boolean isFinalDirty() {
        boolean b = false;
        for (TypeManager tm : typeManagers.values()) {
            // The non-short-circuit |= makes sure isFinalDirty is called on every manager, even
            // after one has returned true.
            b |= tm.isFinalDirty();
        }
        return b;
    }

    public void clearFinalDirty() {
        for (TypeManager tm : typeManagers.values()) {
            tm.clearFinalDirty();
        }
    }

    /**
     * Marks the managers of all types that own a property of the given type as dirty.
     */
    public void markRelatedTypesDirty(TypeDefinition td, boolean fromCR) {
        // An owner is marked once per matching property: if type A has two properties of type B,
        // A's manager is marked twice.
        for (TypeDefinition rtd : mmm.getMetaModel().types) {
            for (PropertyDefinition rpd : rtd.propDefs) {
                if (rpd.getType() == td) {
                    // The fromCR flag selects markDirtyFromCR instead of markDirty.
                    if (fromCR) {
                        getTypeManager(rpd.getOwner()).markDirtyFromCR();
                    } else {
                        getTypeManager(rpd.getOwner()).markDirty();
                    }
                }
            }
        }
    }

    /**
     * Collects the type ids of managers whose toBeDeleted flag is set.
     */
    public List<Integer> getTypesToBeDeleted() {
        List<Integer> list = new ArrayList<>();
        for (TypeManager tm : typeManagers.values()) {
            if (tm.toBeDeleted) {
                list.add(tm.getType().id);
            }
        }
        return list;
    }

}
