package de.evbenia.views.process;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.elements.IViewDescriptionController;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.explorer.IViewManager;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.entities.Section;
import de.evbenia.views.persistence.IDescriptionExporter;
import de.evbenia.views.persistence.IDescriptionImporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;

/** Base class for managing {@link IViewDescription}s of one type of views. */
public abstract class ViewManagerBase<V extends IViewDescription> implements IApplicationComponent, IViewManager<V> {

    /** Class used for loading stored view descriptions. */
    public IViewLoader<V> loader;
    /** Class used for storing view descriptions. */
    public IViewSaver<V> saver;

    /** The {@link ViewDescriptionsManager} managing all sections and views. */
    public ViewDescriptionsManager vMgr;

    /** Set once a view description has been persisted. */
    public boolean finalDirty;

    /** Registry for all {@link IViewDescription}s that have been changed but haven't been stored. */
    public Map<V, IViewDescriptionController<V>> dirties = new HashMap<>();

    /** Registry for all dirty editors whose view has been deleted already. */
    public Map<V, IViewDescriptionController<V>> deletedDirties = new HashMap<>();

    /** Binding indicating whether at least one referenced {@link IViewDescription} has been changed. */
    public final BooleanBinding dirty = Bindings.createBooleanBinding(() -> !dirties.isEmpty());

    /** Listener taking care of the correct maintenance of the {@link #dirties} registry.*/
    private ListChangeListener<IViewDescription> viewListener = c -> {
        // A view removed from a section keeps its controller in deletedDirties, and re-adding it
        // restores the entry. A move between sections, seen as a remove on one list and an add on
        // another, therefore keeps the view dirty.
        boolean changed = false;
        while (c.next()) {
            for (IViewDescription view : c.getRemoved()) {
                IViewDescriptionController<V> removed = dirties.remove(view);
                if (removed != null) {
                    deletedDirties.put((V) view, removed);
                }
                changed |= removed != null;
            }

            for (IViewDescription view : c.getAddedSubList()) {
                IViewDescriptionController<V> wasDirty = deletedDirties.remove(view);
                if (wasDirty != null) {
                    dirties.put((V) view, wasDirty);
                }
                changed |= wasDirty != null;
            }
        }
        // Only invalidate when the registry actually changed.
        if (changed) {
            dirty.invalidate();
        }
    };

    /** Set by the first call to {@link #getAllViewDescriptions()}. */
    private Class<? extends IViewDescription> targetType;

    public void start() {
    }

    public void dispose() {
    }

    /** Returns the undo manager of the {@link ViewDescriptionsManager}. */
    public UndoManager getUndoManager() {
        return vMgr.undoMgr;
    }

    /** Clears all undo stacks which view controllers have created so far. */
    public void clearChanges() {
        // Clearing an undo list makes it empty, and the listener from getEmptyUndolistListener
        // then removes the view from dirties, so the key set is copied first.
        for (V desc : new ArrayList<>(dirties.keySet())) {//prevent ConcurrentModificationException
            IViewDescriptionController<V> controller = dirties.get(desc);
            // A view registered without a controller, as copies and the first view are, has no
            // undo list whose listener would unregister it, so it is unregistered here.
            if (controller != null) {
                controller.getUndoManager().clearUndoList();
            } else {
                unregisterFromSaving(desc);
            }
        }
    }

    /** Check whether there exists a registered {@link IViewDescription} equal to the given instance. */
    public boolean isRegistered(V desc) {
        return dirties.containsKey(desc);
    }

    /** @param controller may be null. */
    public void registerDirtyView(IViewDescriptionController<V> controller, V desc) {

        // put returns null both for a new key and for a key mapped to null. So an empty-list
        // listener is attached only when a controller replaces a missing or null entry, and
        // re-registering a controller-backed view adds no second listener.
        if (dirties.put(desc, controller) == null && controller != null) {
            // bind the fact that the description was changed to the editor's change list

            controller.getUndoManager().undoList.empty().addListener(getEmptyUndolistListener(controller));
        }
        // The dirty binding has no dependencies, so every change to dirties must be followed by
        // invalidate.
        dirty.invalidate();
    }

    /** After this method has been called, the UI immediately shows
     * that all changes are persisted. */
    public void unregisterFromSaving(V desc) {
        dirties.remove(desc);
        dirty.invalidate();
    }

    /** Hands the view description to the saver and marks that something has been persisted. */
    public void persistViewDescription(V desc) {
        saver.persistViewDescription(desc);
        finalDirty = true;
    }

    /** Commits the changes of the open editors of all dirty views; views whose commit returns false are unregistered. */
    public void commitDirtyElements() {
        for (Iterator<V> it = dirties.keySet().iterator(); it.hasNext();) {
            V desc = it.next();
            IViewDescriptionController<V> controller = dirties.get(desc);

            // Views without a controller stay registered; a view whose commit returns false is
            // removed through the iterator.
            if (controller != null && !controller.commitChanges()) {
                it.remove();
            }
        }
        dirty.invalidate();
    }

    public void load(V desc) {
        // Without a loader the description is left unchanged.
        if (loader != null) {
            loader.fillViewDescription(desc);
        }
    }

    /**
     * Sections added later get the view listener, and removed ones lose it, so only current
     * sections update the registry.
     */
    protected void addDirtyListener() {
        /*
         *  register the view listener on the entry list of every section, which we use for registering when
         *  IViewDescriptions are changed
         */
        vMgr.allSections.addListener((ListChangeListener.Change<? extends Section> c) -> {
            while (c.next()) {
                for (Section section : c.getRemoved()) {
                    section.allEntries.removeListener(viewListener);
                }
                for (Section section : c.getAddedSubList()) {
                    BindUtils.addAndRunListener(section.allEntries, viewListener);
                }
            }
        });
    }

    protected abstract V doNewViewDescription();
    protected abstract void adaptNewView(V desc);
    public abstract V copyViewDescription(V desc);

    public Map<Integer, V> getAllViewDescriptions() {
        Map<Integer, V> map = new HashMap<>();
        // The type is resolved once, from one throwaway instance.
        if (targetType == null) {
            // determine the concrete view type from a fresh instance

            V dummy = doNewViewDescription();
            targetType = dummy.getClass();
        }

        for (IViewDescription desc : vMgr.allViews) {
            // Matches when targetType is the view's class or a subclass of it.
            if (desc.getClass().isAssignableFrom(targetType)) {
                // A later view with the same ID replaces an earlier one.
                map.put(desc.getID(), (V) desc);
            }
        }
        return map;
    }

    /** Creates a new desc right behind the reference desc in its section, if ref is an IViewDescription.
     * Otherwise ref is taken as the {@link Section} to register the new desc to.
     *
     * @param ref The {@link IViewDescription} to add the new desc right behind, or
     *            a {@link Section} which the new desc is registered to
     */
    public V newViewDescription(Object ref) {
        V desc = null;
        // A null ref takes the Section branch, so the new view goes to the last visible section.
        if (ref instanceof IViewDescription) {
            desc = newViewDescription((IViewDescription) ref, true);
        } else {
            desc = newViewDescription((Section) ref, true);
        }

        // IDs are assigned only after the view has been inserted.
        vMgr.assignIds();
        vMgr.viewCreated.changed(desc);
        return desc;
    }

    protected V newViewDescription(IViewDescription ref, boolean adapt) {
        Section section = vMgr.getSection(ref);
        if (section != null) {
            // begin bulk operation

            section.allEntries.startTransaction();
        }

        V desc = newViewDescription(section, adapt);

        // The nested call has already inserted desc at the front of the section. A ref outside
        // that section leaves it there.
        if (ref != null && section != null && section.allEntries.contains(ref)) {
            CollectionsUtil.add(section.allEntries, desc, ref, true);
        }
        if (section != null) {
            section.allEntries.commitTransaction();
        }

        return desc;
    }

    protected V newViewDescription(Section section, boolean adapt) {
        V desc = null;
        boolean addAtEnd = false;

        // With no section given, the last visible one is used; if there is none, a new section is
        // created.
        if (section == null) {
            section = vMgr.getLastVisibleSection();
        }
        if (section == null) {
            section = vMgr.newSection(null);
            addAtEnd = true;
        }

        desc = doNewViewDescription();

        // With adapt false, adaptNewView is skipped.
        if (adapt) {
            adaptNewView(desc);
        }
        desc.setState(IViewDescription.LOADED);

        // The view is appended only to a section created here; in an existing section it goes to
        // the front.
        if (addAtEnd) {
            section.allEntries.add(desc);
        } else {
            section.allEntries.add(0, desc);
        }

        return desc;
    }

    protected void adaptCopiedViewDescription(V copy, V desc) {
        copy.setName(I18NMessages.getMessage(I18NKeys.copyOf, desc.getName()));

        copy.setState(IViewDescription.LOADED);
        Section section = vMgr.getSection(desc);

        int pos = section.allEntries.indexOf(desc);
        // The copy is placed directly behind the original, so the original must belong to a
        // section.
        section.allEntries.add(pos + 1, copy);

        vMgr.assignIds();
        // A copy is registered as dirty without a controller, so no empty-list listener ever
        // unregisters it.
        dirties.put(copy, null);
        dirty.invalidate();
        vMgr.viewCreated.changed(copy);
    }

    public V newViewDescriptionFromCR(int id, String section, int index, String name, long lastModified) {
        V desc = doNewViewDescription();
        desc.setID(id);
        desc.setName(name);
        desc.setState(IViewDescription.LOADED);

        Section existing = vMgr.getSection(section);

        if (existing != null) {
            // The index is clamped to 0..size: with 3 entries, 7 becomes 3 and -2 becomes 0.
            if (index > existing.allEntries.size()) {
                index = existing.allEntries.size();
            }
            if (index < 0) {
                index = 0;
            }

            // If no section has this name, the view is returned without being added and the view
            // list is not saved.
            existing.allEntries.add(index, desc);
            vMgr.saveViewList(lastModified);
        }

        return desc;
    }

    private ChangeListener<Boolean> getEmptyUndolistListener(IViewDescriptionController<V> controller) {
        ChangeListener<Boolean> listener = (observable, oldValue, empty) -> {
            // Undoing every edit empties the list and unregisters the view; a new edit registers
            // it again.
            if (empty) {
                dirties.remove(controller.getViewDescription());
            } else {
                dirties.put(controller.getViewDescription(), controller);
            }
            dirty.invalidate();
        };
        return listener;
    }

    /** Interface for storing {@link IViewDescription}s. */
    public interface IViewSaver<V extends IViewDescription> extends IDescriptionExporter, IDataSaver {

        /** Persists an instance of {@link IViewDescription},
         * exact meaning (overwriting other views, ...) is the responsibility
         * of the implementation (for configuration). */
        public void persistViewDescription(V desc);
    }

    /** Interface for loading {@link IViewDescription}s. */
    public interface IViewLoader<V extends IViewDescription> extends IDescriptionImporter, IDataLoader {

        /** Loads a view from a persistence store. */
        public String fillViewDescription(V desc);
    }
}
