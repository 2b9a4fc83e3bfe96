/*
 * Shows the realtime trace list held in GlobalData, with a search box in the toolbar that filters
 * it as the user types. A tap on a row passes the adapter's item to a SelectedItem callback,
 * either the one given to the constructor or the host activity. The column title depends on the
 * "type" preference. The inflated view is kept statically so showNoResultLabel can toggle the
 * empty-result label.
 */
package it.startit.fleet2track;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import it.startit.fleet2track.util.CustomAdapterRealTime;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;
import it.startit.fleet2track.util.SelectedItem;

public class RealtimeListFragment extends Fragment {
    FragmentChangeActivity parent;
    public static View view;
    ListView listOfTrack;
    private CustomAdapterRealTime adapter;
    SelectedItem callback;

    private SearchView searchView;
    private MenuItem searchItem;

    /**
     * With this constructor the callback stays null and onCreateView falls back to the activity.
     */
    public RealtimeListFragment() {
    }

    public RealtimeListFragment(SelectedItem callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_realtime_list, container, false);
        parent = (FragmentChangeActivity) getActivity();
        setHasOptionsMenu(true);

        String type = Functions.getStringFromPrefs(parent, "type");

        // Set identifiers
        TextView PlateIdTitle = view.findViewById(R.id.PlaitTitle);
        // "s" titles the column as vehicle id and "d" as driver. Any other value, including an
        // empty string, uses plate.
        if(type.equals("s"))
            PlateIdTitle.setText(R.string.idVehicle);
        else if(type.equals("d"))
            PlateIdTitle.setText(R.string.driver);
        else
            PlateIdTitle.setText(R.string.plate);

        listOfTrack = view.findViewById(R.id.ListOfVehicles);
        adapter = new CustomAdapterRealTime(getContext(), GlobalData.realtimeTraceList, type);
        listOfTrack.setAdapter(adapter);
        // The host activity must implement SelectedItem for this fallback to compile and run.
        if (callback == null)
            callback = parent;
        // getItem uses the adapter, so after filtering the position maps to the visible row.
        listOfTrack.setOnItemClickListener((adapterView, view, i, l) -> callback.onItemClick(adapter.getItem(i)));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so showNoResultLabel does nothing once the view is gone.
        view = null;
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes other menus' items before inflating this screen's search menu.
        menu.clear();
        inflater.inflate(R.menu.menu_realtime_list, menu);

        searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            searchView.setQueryHint(getString(R.string.search));
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters on every keystroke, and returning false leaves default handling in
                    // place.
                    adapter.getFilter().filter(newText);
                    return false;
                }
            });
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports the search item as handled, so its expansion is left to the action view. Other
        // items return false.
        return item.getItemId() == R.id.action_search;
    }

    private void hideKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns silently when no view is showing.
     */
    public static void showNoResultLabel(boolean show) {
        if (view == null)
            return;
        view.findViewById(R.id.ll_no_results_find_cont).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Never consumes the back press.
     */
    public boolean onBackPressed() {
        return false;
    }
}
