package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.List;

/**
 * An edit history process item to set a property value.
 * <p/>
 * A single change is labelled by its event; several changes name the property and the value.
 */
public class PropSetTransaction extends AbstractModelTransaction {

    private final IFieldEntry entry;
    private final PropertyDefinition pd;

    /**
     * @param entry the value to set
     * @param pd the property to set
     */
    public PropSetTransaction(IFieldEntry entry, PropertyDefinition pd) {
        this.entry = entry;
        this.pd = pd;
    }

    @Override
    public II18nMsg getMsg() {
        List<AbstractHistoryEvent> events = getEvents(PropertyEvent.class);
        if (events.size() == 1) {
            return events.get(0).getMsg();
        }
        return new I18NMessage(I18NKeys.setMultipleValues, pd != null ? pd.getName() : "",
                pd != null && entry != null ? pd.getAdaptedValue(entry) : "");
    }

    @Override
    public String toString() {
        return getMsg().getText();
    }
}
