package de.evbenia.core.ui.svg.entities;

/**
 * All children of defs are not added to the main document. 
 */
public class DefsElement extends ElementBase {

}
