package de.evbenia.model.ruleparsing.entities.constants;

/**
 * The different groups functions can be part of.
 *
 */
public enum FunctionGroups {
    /* predefined instances */
    LIST("list functions"),
    TREE("tree functions"),
    ELEMENT("element functions"),
    PIVOT("pivot functions"),
    MATH("math functions"),
    DATE("date functions"),
    CONV("type conversions"),
    OTHER("other functions");

    /** The identifier of the group of functions */
    public final String name;

    /**
     * Create a new group of functions.
     *
     * @param name
     *            the group's name
     */
    FunctionGroups(final String name) {
        // Unlike Functions.name, this text contains spaces, so it is not a rule token and getToken
        // never matches it.
        this.name = name;
    }
}
