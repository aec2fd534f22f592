package de.evbenia.model.elements.process;

import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Central class for element management in EvbeNia. There will be one TypeManager
 * instance per {@link de.evbenia.model.metamodel.entities.TypeDefinition} within
 * the active {@link de.evbenia.model.metamodel.entities.MetaModel}. This class
 * is responsible for managing {@link TypedElement}s and its disposal. <br />
 * The main approach is to track by pks so they are unique.
 * Each pk matches exactly one {@link TypedElement}. Holding deleted elements
 * is the only exception. For this to work properly the process of adding
 * new elements is synchronized.
 * For managing the live-cycle of valid and deleted elements only thread-safe
 * access is allowed (please use {@link #loadElement(int)}, {@link #updateElement(int)},
 * {@link #newElement()}, {@link #deleteElement(TypedElement)} for this). <br />
 * Removing of elements should be thread-safe as well but this is not
 * double checked.
 * <br />
 * This class also serves as a central notification point for deleting and
 * creating of new elements.
 */
public class TypeManager  {
    
    /**
     * The TypeDefinition for which elements will managed.
     */
    private final TypeDefinition td;
    
    /**
     * Map of valid (undeleted elements) in this type. 
     * Lookups via IDs should come from here.
     * synchronized over this Map
     */
    private Map<Integer, TypedElement> activeMap = new HashMap<>();
        
    /**
     * Holds all elements that were deleted within the current model version,
     * but not yet cleared from the permanent storage.
     * synchronized over activeMap    
     */
    private Map<Integer, TypedElement> deletedMap = new HashMap<>();
    
    
    /**
     * Flag to indicate that there has been some change in this TypeManager's
     * content. Therefore consumers of this object may react, or will have to.
     */
    private boolean dirty;
    
    
    /**
     * Flag to indicate that there has been some change in this TypeManager that 
     * should be saved immediately. So a marked dirty because a the type
     * was changed by a DSL. Not mark dirty during persistence process of other changes.
     */
    private boolean finalDirty;
    
    /**
     * Flag to indicate that this TypeManager should be deleted.
     */
    public boolean toBeDeleted;
    
    /**
     * This field is only used by IO. It will keep the highest loaded 
     * pk value. Thus this TypeManager can be recovered. 
     */
    public int highestHistPk = -1;
    
    
    /**
     * This field is used to track the next element pk, which will be used.
     * It is set by {@link #getNextPk()} and {@link #getHighestPk()}. */
    private int highestPk = -1;
    
    
    /**
     * Trigger to inform about element creation and deletion. 
     */
    public final ChangeTrigger<TypedElement> createdTrigger 
        = new ChangeTrigger<>();
    /**
     * Fired only by deleteElement(TypedElement). deleteElement(int) moves the element to the
     * deleted map without notifying anyone.
     */
    public final ChangeTrigger<TypedElement> deletedTrigger
        = new ChangeTrigger<>();
    
    
    
    /**
     * The {@code TypeManager} for given {@link TypeDefinition} will be
     * able to hold {@link TypedElement}s of this exact Type. Containing
     * for example all
     * 'entries' in a phone book 'type'.
     * @param td for which exactly this manager is responsible for.
     */
    public TypeManager(TypeDefinition td) {
        this.td = td;
    }
    
    /**
     * Returns the type, for which this instance manages elements.
     * @return the TypeDefinition, for which this instance manages elements
     */
    public TypeDefinition getType() {
        return this.td;
    }
    
    /**
     * Triggers {@link #dirty} state for signaling that
     * some save WILL be needed.
     */
    public void markDirty() {
        this.dirty = true;
    }
    
    /**
     * Triggers {@link #finalDirty} state for signaling that
     * some save NEEDS to happen, due to
     * structural changes from DSL.
     */
    public void markDirtyFromCR() {
        // Setting both flags means isDirty() is also true after a DSL change. clearFinalDirty()
        // does not touch dirty.
        this.finalDirty = true;
        this.dirty = true;
    }
    
    /**
     * Returns whether there is something to be persisted from this 
     * type or not. A true return happens after {@link #deleteElement(TypedElement)} or
     * after {@link #newElement()} calls. But also {@link #markDirty()} triggers 
     * this. It will be reset by {@link #checkAndResetDirtyState()} and
     * {@link #clearAll()}.
     * @return is this manager dirty.
     */
    public boolean isDirty() {
        return this.dirty;
    }
    
    /**
     * Returns whether the dirty state was true before this call or not.
     * The {@link #dirty} state will be reset to false.
     * The actual purpose is to be called during the save() handling. Thus we
     * know if there was some change up to now.
     * @return is this manager dirty.
     */
    public boolean checkAndResetDirtyState() {
        // The value is read before the reset so the caller sees the prior state. A second call
        // returns false until the next change.
        boolean result = this.dirty;
        
        this.dirty = false;
        return result;
    }
    
    /**
     * Returns if {@link #finalDirty} has been set.
     * @return if {@link #finalDirty} has been set.
     */
    public boolean isFinalDirty() {
        return this.finalDirty;
    }
    
    /**
     * Sets {@link #finalDirty} to false.
     */
    public void clearFinalDirty() {
        this.finalDirty = false;
    }
    
    /**
     * Just a convenience method to enlist the next Pk for this type.
     * @return the next Pk value (for type). 
     */
    public int getNextPk() {
        // just increase pk, do not search for the highest each time
        if (this.highestPk >= 0) {
            // highestPk holds the last pk handed out, so pre-increment gives the next one: 7
            // returns 8 and stores 8. Once initialized, the maps are not consulted again and the
            // counter alone decides.
            return ++this.highestPk;
        // initialize pk
        } else {
            // Runs while highestPk is still -1. With keys {3, 9} and highestHistPk 5 this yields
            // 10. With empty maps and highestHistPk -1 it yields 0.
            this.highestPk = getHighestPk() + 1;
            return this.highestPk;
        }
    }
    
    /**
     * Returns the highest pk within the valid and deleted sets. The highest history pk
     * will be taken into consideration as well.
     * @return the highest pk in the current set (valid, deleted).
     */
    public int getHighestPk() {
        
        //no valid or deleted element available at all -> return highest historic pk.
        if (this.activeMap.isEmpty() && this.deletedMap.isEmpty()) {
            // With no held elements only the history value counts. It stays -1 if nothing was ever
            // loaded.
            this.highestPk = this.highestHistPk;
            return this.highestPk;
        }
        
        // Both maps are merged so pks of deleted but not yet cleared elements are never handed out
        // again.
        Set<Integer> keySet = new HashSet<>();
        keySet.addAll(this.activeMap.keySet());
        keySet.addAll(this.deletedMap.keySet());
        
        Integer[] karray = keySet.toArray(new Integer[keySet.size()]);
        
        // Sorting puts the maximum last: {4, 12, 7} gives 12.
        Arrays.sort(karray);
        
        // Pks known only from history stay reserved even when they exceed every held key.
        this.highestPk 
            = Math.max(karray[karray.length - 1].intValue(),
                    this.highestHistPk);
        
        return this.highestPk;
    }
    
    /**
     * Returns whether the given pk is in the active or deleted set.
     * Thread-safe.
     * @param pk for which we check
     * @return true if this pk is in one of the sets
     */
    public synchronized boolean pkIsInUse(int pk) {
        
        // A pk held by a deleted element counts as in use, the same as an active one.
        if (!this.activeMap.containsKey(pk) 
                && !this.deletedMap.containsKey(pk)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Creates a new element. In opposite to {@link #updateElement(int)} it
     * will always assume a new version. The pk will be set and valid!
     * Thread-safe.
     * @return the new created element.
     */
    public synchronized TypedElement newElement() {
        // Refreshes highestPk from the maps so the following getNextPk() continues from the real
        // maximum. This includes pks added through loadElement() since the last refresh.
        getHighestPk();
        // -1 makes updateElement() pick the next free pk.
        TypedElement te = updateElement(-1);
        // Listeners are told only after the element is in activeMap, so lookups by its pk already
        // succeed.
        this.createdTrigger.changed(te);
        markDirty();
        return te;
    }
    
    /**
     * This is more for convenience. The instantiated element will not be
     * treated any different from {@link #updateElement(int)}. But this one
     * will always just add an element for the given pk, synchronized over
     * the active map. Similar to {@link #newElement()} but not changing
     * the {@link #highestPk} field.
     * @param pk for this new element (no checks).
     * @return an element for the given pk.
     */
    public TypedElement loadElement(int pk) {
        // No pk check is done: an existing active element with this pk is replaced. highestPk is
        // left alone, and the next newElement() picks the pk up.
        TypedElement te = new TypedElement(this);
        te.pk = pk;
        synchronized(this.activeMap) {
            this.activeMap.put(pk, te);
        }
        return te;
    }
    
    /**
     * Initiate reading of a new version of a element.
     * Instantiate it due to give it back.
     * Thread-safe. If there is some element with this pk, it will be moved
     * to the next free pk. A pk of -1 uses the next free pk.
     * @param pk for this type
     * @return the new element.
     */
    public synchronized TypedElement updateElement(int pk) {
        
        TypedElement te = null;
        
        // Both the instance monitor and the activeMap lock are held. pkIsInUse() re-enters the
        // instance monitor.
        synchronized(this.activeMap) {
            
            // Refresh the counter so pks added through loadElement() are not handed out again.
            getHighestPk();
            
            //movePk to the top
            if (pk == -1) {
                pk = getNextPk();
            } else if (pkIsInUse(pk)) {
                // The current holder of the pk is moved to a fresh pk before the new element takes
                // it. With highestPk 9, the old element of pk 5 becomes 10 and the new one gets 5.
                // No trigger fires and the manager is not marked dirty here.
                moveElement(pk, getNextPk());
            }
            
            te = new TypedElement(this);
            te.pk = pk;
            this.activeMap.put(pk, te);
        }
        
        return te; 
    }

    /**
     * Moves an element with a given pk within the current active or deleted map
     * to a new pk.<br/>
     * This will NOT acquire the synchronized for the 'activeMap'. This shall be
     * done by the user.<br/>
     * This will NOT persist the changes.
     * @param pk of the element to be moved
     * @param newPk the new pk of the element
     */
    private void moveElement(int pk, int newPk) {
        
        // move from active map
        if (this.activeMap.containsKey(pk)) {
            // The element's own pk field is changed together with its key, so te.pk always equals
            // its map key. The caller must hold the activeMap lock.
            TypedElement teToMove = this.activeMap.get(pk);
            teToMove.pk = newPk;
            this.activeMap.remove(pk);
            this.activeMap.put(newPk, teToMove);
            
        // move from deleted map
        } else if (this.deletedMap.containsKey(pk)) {
            TypedElement teToMove = this.deletedMap.get(pk);
            teToMove.pk = newPk;
            this.deletedMap.remove(pk);
            this.deletedMap.put(newPk, teToMove);
        }
         // not contained in any map
        
    }
    
    /**
     * Schedules the provided element to be deleted. So it will be
     * removed from the {@link #activeMap} but still be kept in
     * the {@link #deletedMap} (of course it should be thread-safe
     * to do so).
     * @param te the element to be deleted
     */
    public void deleteElement(TypedElement te) {
        
        // isDeleted() is true when toBeDeleted is set or the element is not active. In both cases
        // nothing is moved, no trigger fires and dirty stays unchanged.
        if (te == null || isDeleted(te)) {
            return;
        }
        synchronized(this.activeMap) {
            // Both moves run under one lock, so a locked reader finds the element in exactly one
            // of the maps.
            this.deletedMap.put(te.pk, te);
            this.activeMap.remove(te.pk);
        }
        // need to inform others!
        this.deletedTrigger.changed(te);
        markDirty();
    }
    
    /**
     * Short hand method for explicitly lookup a TypedElement based on given
     * pk and delete if found
     * @param pk of the element to be deleted
     * @return the element with this pk
     */
    public TypedElement deleteElement(int pk) {
        
        // getElement() returns null while toBeDeleted is set, so nothing is deleted then. This
        // variant fires no trigger and does not mark the manager dirty.
        TypedElement te = getElement(pk);
        if (te != null) {
            synchronized(this.activeMap) {
                this.deletedMap.put(te.pk, te);
                this.activeMap.remove(te.pk);
            }
        }
        
        return te;
    }
    
    /**
     * Undos a {@link #deleteElement(TypedElement)} call for the given element.
     * Element will be moved back into the global {@link #activeMap}.
     * @param te to be undeleted
     */
    public void unDeleteElement(TypedElement te) {
        // te must not be null. No trigger fires and dirty is unchanged.
        synchronized(this.activeMap) {
            this.activeMap.put(te.pk, te);
            this.deletedMap.remove(te.pk);
        }
    }
    
    /**
     * Erases this element immediately from the (valid and undeleted)
     * collection of {@link TypedElement}. Meaning that there is not
     * a deletion process. Use this for discarding created elements
     * which are in fact not needed!
     * @param te to be erased from this manager.
     */
    public void eraseElement(TypedElement te) {
        
        // Removes only from activeMap. A deleted element stays in deletedMap, and no trigger or
        // dirty flag follows.
        if ( te != null) {
            synchronized(this.activeMap) {
                this.activeMap.remove(te.pk);
            }
        }
    }
    
    
    /**
     * Checks whether an element is deleted or not. The global
     * {@link #toBeDeleted} flag will be checked as well.
     * @param te the element to be tested
     * @return if this element is deleted (true) or still valid (false).
     */
    public boolean isDeleted(TypedElement te) {
        
        // te must be non-null. activeMap is read without the lock.
        if (!this.toBeDeleted && this.activeMap.containsKey(te.pk)) {
            return false;
        }
        return true;
    }
    
    
    /**
     * Convenience method to retrieve all valid elements! for this type.
     * @return an array of all elements
     */
    public TypedElement[] getElements() {
        
        // A type flagged for deletion appears empty to every caller of this method.
        if (this.toBeDeleted) {
            return new TypedElement[0];
        }
        
        TypedElement[] array = null;
        
        // The values are copied under the lock, so sorting works on a snapshot that later changes
        // cannot disturb.
        synchronized(this.activeMap) {
            array = this.activeMap.values().toArray(new TypedElement[this.activeMap.size()]);
        }
        
        // Uses TypedElement's natural ordering.
        Arrays.sort(array);
        
        return array;
    }
    
    
    /**
     * Returns the element for a given pk of this type.
     * @param pk pk to get the right element
     * @return a single element for a pk and for this type. Or null of not found.
     */
    public TypedElement getElement(int pk) {
        
        synchronized(this.activeMap) {
            
            // Deleted elements are never returned, and nothing is returned while toBeDeleted is
            // set.
            if (this.toBeDeleted) {
                return null;
            }
            return this.activeMap.get(pk);
        }
        
    }
    
    /**
     * Returns the element for a given pk. Deleted and valid elements will be permitted.
     * @param pk of the element
     * @return the active or deleted element, or null if not found
     */
    public TypedElement getActiveOrDeletedElement(int pk) {
        
        synchronized(this.activeMap) {
            // The active map wins; deletedMap is only consulted when the pk is not active.
            TypedElement te = this.activeMap.get(pk);
            if (te == null) {
                te = this.deletedMap.get(pk);
            }
            return te;
        }
    }
    
    
    /** 
     * Returns how many active elements are held. A fast method, that
     * does not need any synchronization.
     * @return the current number of current mapped elements
     * @see Map#size()
     */
    public int getElementCount() {
        // Unsynchronized read, so the count may already be outdated when it is used.
        return this.activeMap.size();
    }
    
    
    /**
     * A simple method to check elements of one Type for uniqueness.
     * This will be done really brutal. Means for each element we
     * will look up the value, comparing everything up to the final
     * property.
     * @param te the element to be excluded from the check
     * @param pd of this type to be checked for uniqueness
     * @param ref holding the value that is expected.
     * @return a list will all violating elements
     */
    public List<TypedElement> checkUnique(TypedElement te, 
            PropertyDefinition pd, Object ref) {
        
        List<TypedElement> same = new ArrayList<>();
        
        // Only active elements are checked, and none at all while toBeDeleted is set. te is
        // excluded by identity, not equals. Each candidate's property value must be non-null
        // because equals is called on it.
        for ( TypedElement cand : getElements()) {
            if (cand == te) {
                continue;
            }
            if (cand.getProperty(pd).equals(ref)) {
                same.add(cand);
            }
        }
        return same;
    }
    
    /**
     * Clears the map and all related properties of this class.
     */
    public void clearAll() {
        // highestPk, highestHistPk and finalDirty keep their values.
        this.activeMap.clear();
        this.deletedMap.clear();
        this.deletedMap = new HashMap<>();
        this.dirty = false;
        this.toBeDeleted = false;
    }
    
    /**
     * Returns a snapshot of all elements
     * @return all elements
     */
    public Set<TypedElement> getAllElements() {
    	
    	// Locked over activeMap. Deleted elements are included and toBeDeleted is ignored.
    	Set<TypedElement> values = new HashSet<>();
        synchronized(this.activeMap) {
            values.addAll(this.activeMap.values());
            values.addAll(this.deletedMap.values());
        }
    	return values;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("TypeManager for ").append(this.td).toString();
    }

}
