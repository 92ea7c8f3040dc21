/*
 * Adapts a list of TestCycle objects to TestCycleAdapterRow views, reusing a recycled row whenever
 * the list supplies one.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatadex.android.R;
import com.quatadex.android.session.TestCycle;

import java.util.List;

public class TestCycleListAdapter extends BaseAdapter {
    private static final String TAG = TestCycleListAdapter.class.getSimpleName();

    private List cycles;

    private final LayoutInflater layoutInflater;

    public TestCycleListAdapter(final Context context, final List cycles) {
        this.layoutInflater = LayoutInflater.from(context);
        this.cycles = cycles;
    }

    public int getCount() {
        return cycles.size();
    }

    public Object getItem(int position) {
        return cycles.get(position);
    }

    public long getItemId(int position) {
        // Ids come from each TestCycle's getId, so every element must be a TestCycle or this cast
        // throws.
        return ((TestCycle)cycles.get(position)).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with attachToRoot false so that the list, not inflate, adds the row to the
            // parent. The layout's root must be a TestCycleAdapterRow for the cast below to
            // succeed.
            convertView =
                    layoutInflater.inflate(R.layout.quatadex_testcycle, parent, false);
        }
        TestCycleAdapterRow row = (TestCycleAdapterRow)convertView;
        row.setTestCycle((TestCycle)cycles.get(position));
        return row;
    }
}
