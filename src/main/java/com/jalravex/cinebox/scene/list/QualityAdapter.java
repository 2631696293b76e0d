/*
 * Shows three quality labels from string resources, one per row. The row at selectedIndex gets the
 * selection background and every other row gets the idle one.
 */
package com.jalravex.cinebox.scene.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalravex.cinebox.R;

public class QualityAdapter extends BaseAdapter {
    private Context context;
    private String[] labels;
    /**
     * -1 highlights no row, and so does any other value outside 0 to 2.
     */
    private int selectedIndex = -1;

    public QualityAdapter(Context context) {
        this.context = context;
        labels = new String[] {context.getString(R.string.quality_low), context.getString(R.string.quality_mid), context.getString(R.string.quality_high)};
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int index) {
        return labels[index];
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(context, R.layout.item_simple, null);
        }

        String label = (String) getItem(index);
        // The root view of item_simple is used directly as the label, so it has to be a TextView.
        TextView textView = (TextView) view;
        textView.setText(label);
        // Each bind resets the background, so a recycled row loses a stale highlight;
        // setSelectedIndex redraws nothing itself.
        view.setBackgroundResource((index == selectedIndex ? R.color.simple_bacgkround_select : R.color.simple_bacgkround_idle));

        return view;
    }
}
