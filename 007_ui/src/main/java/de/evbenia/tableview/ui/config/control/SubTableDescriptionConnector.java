/*
 * Holds the sub-view controllers of one ColumnsContainerFacade, along with event types for undone
 * creation, redone creation and naming. add keeps each controller at most once, and re-adding
 * moves it to the end. Both getters return a new array copied from the same list.
 */
package de.evbenia.tableview.ui.config.control;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.notification.EventType;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;

public class SubTableDescriptionConnector {
    /**
     * Created per connector instance, so notifications from different connectors are distinct.
     */
    public final EventType SUBVIEW_CREATE_UNDONE = new EventType();
    public final EventType SUBVIEW_CREATE_REDONE = new EventType();
    public final EventType NEW_SUBVIEW_NAME_SET = new EventType();

    ColumnsContainerFacade container;

    private SubTableDescriptionController newSub;

    public final TransactionalList<SubTableDescriptionController> subs = new TransactionalList<>();

    public SubTableDescriptionConnector(ColumnsContainerFacade container) {
        this.container = container;
    }

    public synchronized void add(SubTableDescriptionController sub) {
        if (sub != null) {
            // Removing first avoids a duplicate entry and moves an existing controller to the end.
            subs.remove(sub);
            subs.add(sub);
        }
    }

    public SubTableDescriptionController[] getElementsWithoutNew() {
        return subs.toArray(new SubTableDescriptionController[0]);
    }

    public synchronized SubTableDescriptionController[] getAllElements() {
        return subs.toArray(new SubTableDescriptionController[0]);
    }

}
