/*
 * Adapts a list of any item type to a spinner by showing each item's toString in a blue TextView
 * built fresh on every call. Dropdown rows are padded and have a grey background. Items are read
 * straight from the list passed in, and an item's id is its position.
 */
package com.fenvivia.games.mylittlepiano.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

public class SpinnerTextAdapter<T> extends BaseAdapter implements SpinnerAdapter {


    private final Context context;
    private List<T> items;

    public SpinnerTextAdapter(Context context, List<T> items){
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView text = new TextView(context);
        // setPadding takes pixels and setTextSize takes sp, so the padding does not scale with
        // screen density the way the text does.
        text.setPadding(16, 16, 16, 16);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER_VERTICAL);
        // A null item throws here, since toString is called on it.
        text.setText(items.get(position).toString());
        text.setTextColor(Color.parseColor("#2582C5"));
        text.setBackgroundColor(Color.parseColor("#f3f3f3"));

        return text;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.LEFT);
        text.setTextSize(18);
        text.setText(items.get(position).toString());
        text.setTextColor(Color.parseColor("#2582C5"));
        return text;
    }
}
