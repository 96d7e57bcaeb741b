/*
 * Base class for the worklist RecyclerView adapters. T is the view holder type and E is the type
 * of the result items passed to updateInformation. The protected setters store the activity,
 * fragment and date-selection references for subclasses to use, and these stay null until they are
 * set.
 */
package com.melromex.equitrace.repro.worklists;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.repro.db.MareData;

import java.util.List;

/**
 * Defines an adapter for use by the various worklist type lists.
 */

abstract public class ReproBaseListAdapter<T extends RecyclerView.ViewHolder,
        E > extends RecyclerView.Adapter<T> {

    protected Activity activity;
    protected BaseGroupHandlerFragment fragment;
    protected WorklistDateSelect worklistDateSelect;

    protected void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    protected void setFragment(BaseGroupHandlerFragment fragment)
    {
        this.fragment = fragment;
    }

    protected void setWorklistDateSelect(WorklistDateSelect worklistDateSelect)
    {
        this.worklistDateSelect = worklistDateSelect;
    }

    public abstract void handleClick(MareData data, String prefix);

    protected abstract void updateInformation(BaseGroupHandlerFragment.GroupElement item, List<E> results, long from);

    protected abstract List<MareData> getMares();
}
