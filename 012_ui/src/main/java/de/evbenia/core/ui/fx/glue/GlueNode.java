/*
 * Empty common base type for glue nodes such as GlueAuxiliary.
 */
package de.evbenia.core.ui.fx.glue;

public abstract class GlueNode {
}
