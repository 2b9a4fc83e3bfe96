/*
 * Shows the vehicles observed through VMVehiclesCarSharing as a two-line list of plate and
 * reservation end, and rebuilds it on every emission. The reservations list is shared by the
 * observer, the row builder and the click handler, so a row's position is also its index in that
 * list. A tap opens TerminalDialogFragment for the vehicle's MAC address as a child dialog, and
 * that dialog's callback redraws the list.
 */
package it.startit.fleet2track;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import it.startit.fleet2track.database.TBVehiclesCarSharing;
import it.startit.fleet2track.database.viewmodel.VMVehiclesCarSharing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static it.startit.fleet2track.util.Constants.GUI_DATE_FORMAT;

/**
 * The user's car sharing reservations as Room keeps them (plate and end of the reservation). A row
 * opens the terminal of that vehicle; Room's updates, such as an ended reservation, redraw the list.
 */
public class CarSharingFragment extends Fragment implements TerminalDialogFragment.DataListener {

    private ListView listReservations;
    /**
     * Filled only by the observer; showReservations builds rows from it in the same order.
     */
    private final List<TBVehiclesCarSharing> reservations = new ArrayList<>();

    public CarSharingFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_car_sharing, container, false);
        listReservations = view.findViewById(R.id.list_reservations);
        listReservations.setEmptyView(view.findViewById(R.id.txt_no_reservations));
        // Position i indexes reservations directly. This holds because the adapter is rebuilt
        // after every change to the list.
        listReservations.setOnItemClickListener((adapterView, rowView, i, l) ->
                TerminalDialogFragment.newInstance(reservations.get(i).getMacAddress()).show(getChildFragmentManager(), "terminal"));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observing with the view's lifecycle owner stops the updates when the view is destroyed,
        // so an old view's list is never written.
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication()).create(VMVehiclesCarSharing.class)
                .getAllVehiclesCarSharingFromVm().observe(getViewLifecycleOwner(), vehicles -> {
                    reservations.clear();
                    // A null emission leaves the list empty rather than keeping the previous rows.
                    if (vehicles != null)
                        reservations.addAll(vehicles);
                    showReservations();
                });
    }

    private void showReservations() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (TBVehiclesCarSharing vehicle : reservations) {
            Map<String, String> row = new HashMap<>();
            row.put("plate", vehicle.getPlate());
            // A null end date shows "-" after the expiry label instead of a formatted date.
            row.put("period", getString(R.string.reservation_expiry) + ": " + (vehicle.getDateToUnix() != null ? GUI_DATE_FORMAT.format(vehicle.getDateToUnix()) : "-"));
            rows.add(row);
        }
        // A new adapter is set on each redraw; the keys plate and period fill text1 and text2 of
        // simple_list_item_2.
        listReservations.setAdapter(new SimpleAdapter(requireContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"plate", "period"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /**
     * The terminal says "resumeTimer" when the user leaves it: the list is drawn again.
     */
    @Override
    public void onDataReceived(String data) {
        // The value of data is not read; any message redraws the list from the stored
        // reservations.
        showReservations();
    }
}
