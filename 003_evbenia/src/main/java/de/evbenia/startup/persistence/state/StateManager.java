/*
 * Keeps application UI state in memory as a two-level map from chapter name to key/value strings:
 * main window bounds, explorer width and any other chapter settings. The state is loaded from the
 * install directory's state file when the single instance is created, and written back only when
 * saveState is called. Numbers are stored as decimal text and parsed on each read, and parse
 * failures fall back to defaults. Loading and saving go through StateMemento, whose XML root is
 * bound to this same instance, so loaded chapters land in this object's map.
 */
package de.evbenia.startup.persistence.state;

import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.Logger;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

public class StateManager {

    private static final String MAIN_WINDOW = "mainWindow";

    /**
     * Set once by getDefault, and the constructor reads the state file, so the file is read once
     * per process.
     */
    private static StateManager singleton;
    /**
     * The outer key is the chapter name and the inner map holds that chapter's keys and string
     * values.
     */
    private final ListSortedMap<String, ListSortedMap<String, String>> chapters = new ListSortedMap<>();

    private StateManager() {
        // Runs before getDefault publishes the instance, so the first caller already sees the
        // loaded state.
        restoreState();
    }

    /**
     * Singleton instance. Created on first access.
     * @return StateManager not <code>null</code>.
     */
    public static synchronized StateManager getDefault() {
        // The method is synchronized, so two first callers cannot both create an instance and both
        // read the file.
        if (singleton == null) {
            singleton = new StateManager();
        }
        return singleton;
    }

    public Rectangle getMainWindowSize() {
        ListSortedMap<String, String> map = get(MAIN_WINDOW);
        // A missing key makes parseInt receive null and throw, so x=10, y=20, w=800 without h
        // yields the default Rectangle, not a partial one.
        try {
            int x = Integer.parseInt(map.get("x"));
            int y = Integer.parseInt(map.get("y"));
            int w = Integer.parseInt(map.get("w"));
            int h = Integer.parseInt(map.get("h"));
            return new Rectangle(x, y, w, h);
        } catch (Exception ex) {
            return new Rectangle(); // fulfill the default.
        }
    }

    public void setMainWindowSize(Rectangle bnds) {
        ListSortedMap<String, String> map = get(MAIN_WINDOW);
        // Appending "" writes decimal text, so width 1024 is stored as "1024", which
        // getMainWindowSize parses back.
        map.put("x", bnds.x + "");
        map.put("y", bnds.y + "");
        map.put("w", bnds.width + "");
        map.put("h", bnds.height + "");
    }

    public int getExplorerWidth() {
        ListSortedMap<String, String> map = get(MAIN_WINDOW);
        try {
            return Integer.parseInt(map.get("explorerWidth"));
        } catch (Exception ex) {
            // -1 tells callers that no usable width is stored.
            return -1;
        }
    }

    public void setExplorerWidth(int width) {
        ListSortedMap<String, String> map = get(MAIN_WINDOW);
        map.put("explorerWidth", width + "");
    }

    public String get(String chapter, String key) {
        return get(chapter).get(key);
    }

    public int getInt(String chapter, String key) {
        try {
            return Integer.parseInt(get(chapter).get(key));
        } catch (Exception ex) {
            // A missing key and non-numeric text both end here, so a stored -1 cannot be told
            // apart from absence.
            return -1;
        }
    }

    public boolean hasChapter(String chapter) {
        // Also true for empty chapters created only by reads through get(chapter).
        return chapters.containsKey(chapter);
    }

    /**
     * Get-or-create: any read creates an empty chapter, and the returned map is live, so puts on
     * it change what saveState writes.
     */
    public ListSortedMap<String, String> get(String chapter) {
        ListSortedMap<String, String> keyMap = chapters.get(chapter);
        if (keyMap == null) {
            chapters.put(chapter, keyMap = new ListSortedMap<>());
        }
        return keyMap;
    }

    public void add(String chapter, String key, String value) {
        ListSortedMap<String, String> keyMap = chapters.get(chapter);
        if (keyMap == null) {
            keyMap = new ListSortedMap<>();
            chapters.put(chapter, keyMap);
        }
        keyMap.put(key, value);
    }

    /**
     * Unlike add, this creates no chapter, and the chapter stays even after its last key is
     * removed.
     */
    public void clear(String chapter, String key) {
        ListSortedMap<String, String> keyMap = chapters.get(chapter);
        if (keyMap != null) {
            keyMap.remove(key);
        }
    }

    public void saveState() {
        try {
            new StateMemento(this).saveState(this,
                    InstallDirStructurePolicy.getDefault().getStateFile().getOutputStream());
        } catch (Exception ex) {
            // Failures are only logged, so callers cannot tell whether the save worked.
            Logger.logInternalError(this, "Cannot save application state.", ex);
        }
    }

    /**
     * Produces the XML text of the current state without touching the state file.
     */
    String marshal() {
        return new StateMemento(this).marshal(this);
    }

    private void restoreState() {
        try {
            new StateMemento(this).loadAndInstantiate(
                    InstallDirStructurePolicy.getDefault().getStateFile().getInputStream());
        } catch (FileNotFoundException ex) {
            // Ignored: no state file exists yet.
        } catch (Exception ex) {
            // A missing file is skipped silently, so on first run chapters stays empty and the
            // getters return their defaults.
            Logger.logInternalError(this, "Cannot load application state.", ex);
        }
    }

    void loadAndInstantiate(Reader reader) throws IOException {
        // Loads into this instance because the memento returns it as the root object.
        new StateMemento(this).loadAndInstantiate(reader);
    }
}
