/*
 * Keeps its own list of places instead of ArrayAdapter's storage: setData replaces its contents,
 * and getCount, getItem and getView read it. setData does not notify the view; new places show
 * once notifyDataSetChanged runs, for example through the filter's publishResults.
 */
package it.startit.fleet2track.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.startit.fleet2track.beans.AzurePlace;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of an AutoCompleteTextView, filled with the places the address search returns. The
 * server already matched them to the text, so the filter keeps them all. The row layout shows the
 * address in android:id/text1 and the rest of it in android:id/text2.
 */
public class AutoSuggestAddressAdapter extends ArrayAdapter<AzurePlace> implements Filterable {

    /**
     * Owned by the adapter and never replaced, so the filter can hand out this same object.
     */
    private final List<AzurePlace> mListData = new ArrayList<>();
    private final int mLayout;

    public AutoSuggestAddressAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        mLayout = resource;
    }

    /**
     * Copies the elements, so later changes to the caller's list do not show; a null list makes
     * addAll throw.
     */
    public void setData(List<AzurePlace> list) {
        mListData.clear();
        mListData.addAll(list);
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public AzurePlace getItem(int position) {
        return mListData.get(position);
    }

    public AzurePlace getObject(int position) {
        return mListData.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row keeps its inflated layout and only gets new texts.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        AzurePlace place = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(place.freeformAddress);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(place.getSubtitle());
        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Hands back the live list, not a copy, whatever the typed text.
                results.values = mListData;
                results.count = mListData.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no places the views are invalidated, otherwise refreshed; setData of an
                // empty list followed by filtering takes the second branch.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
