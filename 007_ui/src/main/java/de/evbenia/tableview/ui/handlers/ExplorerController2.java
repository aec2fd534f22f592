/*
 * Declares an empty controller class with no fields or methods.
 */
package de.evbenia.tableview.ui.handlers;

public class 
ExplorerController2 {
}
