package de.evbenia.admin.ui.view;

import de.evbenia.core.ui.tabbedviews.view.IViewArea;

/**
 * Editor interface for administration views. 
 */
public interface IAdminEditor extends IViewArea {
    
}
