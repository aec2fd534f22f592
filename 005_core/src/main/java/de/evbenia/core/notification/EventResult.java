/*
 * Carries the data of one notification, plus flags that listeners can set. When delayed
 * notifications are merged, the extra data collects in a list whose last element is the newest.
 */
package de.evbenia.core.notification;

import java.util.ArrayList;
import java.util.List;

public class EventResult
{

    private Object data;

    private List<Object> moreData;

    public boolean doit = true;

    public boolean rememberToggle;

    public EventResult()
    {
    }

    public EventResult(final Object data)
    {
        this.data = data;
    }

    /**
     * Example: with own data A, merging B and then A gives [A, B]; merges with null data are
     * skipped, and equal values are kept once.
     */
    void addMoreData(final EventResult event)
    {
        if (event.data == null)
        {
            return;
        }

        if (this.moreData == null)
        {
            this.moreData = new ArrayList<>();
            this.moreData.add(data);
        }
        if (!this.moreData.contains(event.data))
        {
            this.moreData.add(event.data);
        }
    }

    /**
     * Returns the newest merged value, or the original data if nothing was merged.
     */
    public Object getData()
    {
        if (moreData == null)
        {
            return data;
        }
        return moreData.get(moreData.size() - 1);
    }

    public boolean hasMoreData()
    {
        if (moreData != null)
        {
            return true;
        }
        return false;
    }

    public List<Object> getAllData()
    {
        final List<Object> list = new ArrayList<>();
        if (moreData != null)
        {
            for (final Object element : moreData)
            {
                list.add(element);
            }
            return list;
        }
        if (data != null)
        {
            list.add(data);
        }
        return list;
    }

}
