package de.evbenia.views.table.persistence;

import de.evbenia.core.accessControl.IAdminChangeItem;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.undo.IChangeItem;

/**
 * The IChangeItem implementation for creation, modification and removal of 
 * table descriptions, and for all modifications of section of table description folders.
 */
public class TableDescriptionChangeItem implements IChangeItem, IAdminChangeItem {
    
    /** Flag for the creation of a new section object */
    public static final byte SECTION_CREATE = 11;
    
    /** Flag for the deletion of a section object */
    public static final byte SECTION_DELETE = 12;
    
    /** Flag for the move of a section object */
    public static final byte SECTION_MOVE = 13;
    
    /** Flag for the renaming of a section object */
    public static final byte SECTION_RENAME = 14;
    
    /** Flag for the creation of a new table description object */
    public static final byte DESC_CREATE = 21;
    
    /** Flag for the deletion of a table description object */
    public static final byte DESC_DELETE = 22;
    
    /** Flag for the move of a table description object */
    public static final byte DESC_MOVE = 23;
    
    /** Flag for the renaming of a table description object */
    public static final byte DESC_RENAME = 24;
    
    /** Flag for the modification of table description content */
    public static final byte DESC_CONTENT = 2;
    
    /** The type of this change item */
    private int changeType;
    
    /** Identifier for the modified section objects */
    public String section;
    
    /** The previous index where an existing table description was placed */
    public int index = -1;
    
    /** Copy of previous table description */
    public IViewDescription oldDesc;
    
    /** Changed table description */
    public IViewDescription desc;
    
    /** Table description id */
    private int id = -1;
    
    /** The old name of a modified node */
    public String oldName;
    
    /** The new name of a modified node */
    public String newName;
    
    public boolean wasPublic;
    
    /** The XML (marshaled) rendition of an modified table description */
    public String xml;
    
    /** Optional nested change item. */
    public TableDescriptionChangeItem subItem;
    
    /**
     * Create a new TableDescriptionChangeItem of either SECTION_CREATE or SECTION_DELETE.
     * @param changeType The type of the change.
     * @param section The identifier for the affected section object.
     * @param index The index of that section object.
     */
    public TableDescriptionChangeItem(final int changeType, final String section, final int index) {
        // The index starts at -1 and only the index-taking constructors overwrite it.
        this.changeType = changeType;
        this.section = section;
        this.index = index;
    }
    
    /**
     * Create a new TableDescriptionChangeItem of type SECTION_RENAME.
     * @param changeType SECTION_RENAME.
     * @param section The identifier for the affected section object.
     * @param oldName The old name of that section object.
     */
    public TableDescriptionChangeItem(final int changeType, final String section, final String oldName) {
        this.changeType = changeType;
        this.section = section;
        this.oldName = oldName;
    }
    
    /**
     * Create a new TableDescriptionChangeItem of either DESC_CREATE or DESC_DELETE.
     * @param changeType Either of the aforementioned two constants.
     * @param desc Concerned table description.
     * @param section The identifier for the affected section object.
     * @param index The index of that table description.
     */
    public TableDescriptionChangeItem(final int changeType, final IViewDescription desc, final String section, final int index) {
        this.changeType = changeType;
        this.desc = desc;
        this.section = section;
        this.index = index;
    }
    
    /**
     * Create a new TableDescriptionChangeItem of type DESC_RENAME.
     * @param changeType DESC_RENAME
     * @param desc Concerned table description.
     * @param oldName The old name of the table description.
     */
    public TableDescriptionChangeItem(final int changeType, final IViewDescription desc, final String oldName) {
        // The saver also builds DESC_CONTENT items with this constructor, passing null as oldName.
        this.changeType = changeType;
        this.desc = desc;
        this.oldName = oldName;
    }
    
    /**
     * Create a new TableDescriptionChangeItem of either DESC_CREATE or DESC_DELETE.
     * @param changeType Either of the aforementioned two constants.
     * @param id The identifier of the table description.
     * @param section The identifier for the affected section object.
     * @param index The index of that table description.
     */
    public TableDescriptionChangeItem(final int changeType, final int id, final String section, final int index) {
        this.changeType = changeType;
        this.id = id;
        this.section = section;
        this.index = index;
    } 
    
    /**
     * Create a new TableDescriptionChangeItem of either DESC_CREATE or DESC_DELETE.
     * @param changeType Either of the aforementioned two constants.
     * @param id The identifier of the table description.
     */
    public TableDescriptionChangeItem(final int changeType, final int id) {
        this.changeType = changeType;
        this.id = id;
    } 
    
    /**
     * This always reports DESC_CONTENT, whatever changeType holds. So the saver's getType filter
     * lets every item of this class through.
     */
    @Override
    public byte getType() {
        return DESC_CONTENT;
    }

    /**
     * The checksum is a plain int sum of the type, the id and hash codes, and it wraps silently on
     * overflow. Example: DESC_DELETE with id 7 gives 22 + 7 = 29. SECTION_DELETE, and any type not
     * listed, yields 0.
     */
    @Override
    public int getCheckSum() {
        switch(changeType) {
        case SECTION_CREATE: 
        case SECTION_MOVE :
            // Section must be non-null here, or hashCode throws.
            return changeType + section.hashCode() + index;
        case SECTION_RENAME : 
            return changeType + section.hashCode() + oldName.hashCode();
        case DESC_CONTENT:
            // Xml must be set before this is called. The saver assigns it right after building a
            // DESC_CONTENT item.
            return changeType + getId() + xml.hashCode();
        case DESC_CREATE:
            // The name comes from desc when present, otherwise from newName. Whichever applies
            // must be non-null.
            return changeType + getId() + section.hashCode() +
                index + getName().hashCode();
        case DESC_DELETE :
            return changeType + getId();
        case DESC_MOVE :
            return changeType + getId() + section.hashCode() + index;
        case DESC_RENAME :
            return changeType + getId() + getName().hashCode();
        default: return 0;
        }
    }
    
    /** @return The type of this change item. */
    public int getChangeType() {
        return changeType;
    }
    
    /** @return The identifier of the concerned table description. */
    public int getId() {
        // A description takes precedence over the id field. Items built from a description leave
        // id at -1.
        return desc != null ? desc.getID() : id;
    }
    
    /** @return The name of the concerned table description. */
    public String getName() {
        // When no description is attached, the name is newName, which only the replay path reads
        // as given.
        return desc != null ? desc.getName() : newName;
    }
    
    /**
     * This method identifies change items, which create new table description objects. 
     * @return <code>true</code> If the change type is {@link TableDescriptionChangeItem#DESC_CREATE}.
     */
    public boolean isViewCreationItem() {
        if (changeType == DESC_CREATE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This returns the raw id field and ignores desc. Items built from a description therefore
     * report -1.
     */
    public int getViewId() {
        return id;
    } 
}
