/*
 * Form for creating a point of interest from a name, a category, a geocoded address and optional
 * notes, then submitting it through WSInsertPoi. A single Poi object collects the choices as they
 * are made: the spinner writes the category, and a chosen geocoding result writes both address and
 * coordinates. Any manual edit of the address field wipes address and coordinates again, unless
 * the forced flag marks the edit as programmatic. Categories come from GlobalData.categories, or
 * are fetched and attached when the get_categ_success broadcast arrives. save validates the fields
 * and submits, and the outcome comes back as a broadcast; on success the receiver resets poi and
 * the fields.
 */
package it.startit.fleet2track;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.beans.PoiCategory;
import it.startit.fleet2track.datasources.WSGetPoiCategories;
import it.startit.fleet2track.datasources.WSInsertPoi;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class InsertPoiFragment extends Fragment {
    private View view;
    private EditText editName, editNotes, editAddress;
    private Spinner mySpinner;
    private FragmentChangeActivity parent;
    private Poi poi;

    /**
     * Although the instance is retained, onCreateView replaces poi with a new object each time the
     * view is created.
     */
    public InsertPoiFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        parent = (FragmentChangeActivity) getActivity();

        view = inflater.inflate(R.layout.fragment_insert_poi, container, false);
        // Needed so onCreateOptionsMenu supplies the save action.
        setHasOptionsMenu(true);

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("insert_poi_success");
        mIntentFilter.addAction("insert_poi_failed");
        mIntentFilter.addAction("get_categ_success");
        mIntentFilter.addAction("get_categ_failed");
        LocalBroadcastManager.getInstance(parent).registerReceiver(mReceiver, mIntentFilter);

        mySpinner = view.findViewById(R.id.spinnerCateg);
        // Writes the selection into poi; poi is created further down this method, before any
        // adapter is set, so the callbacks find it non-null.
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PoiCategory item = (PoiCategory) mySpinner.getItemAtPosition(position);
                poi.categoryCode = item.categoryCode;
                poi.categoryDescription = item.name;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clearing the category makes save refuse with the select-category warning.
                poi.categoryCode = null;
                poi.categoryDescription = null;
            }
        });

        // A non-empty address is geocoded into up to 10 matches for the user to choose from; an
        // empty one brings up a dialog, and its OK button moves focus back to the address field.
        view.findViewById(R.id.btn_verify_address).setOnClickListener(v -> {
            if (editAddress.getText().toString().length() > 0) {
                Geocoder geocoder = new Geocoder(parent);
                try {
                    // The lookup runs on the UI thread; an IOException shows the download-failed
                    // toast.
                    List<Address> addresses = geocoder.getFromLocationName(editAddress.getText().toString(), 10);

                    if (addresses.size() > 0) {
                        String items[] = new String[addresses.size()];
                        for (int i = 0; i < addresses.size(); i++) {
                            Address result = addresses.get(i);
                            String address = "";

                            if (result.getAddressLine(0) != null && result.getAddressLine(0).length() > 0) {
                                address = address + result.getAddressLine(0);
                            }

                            if (result.getSubAdminArea() != null && result.getSubAdminArea().length() > 0) {
                                // A separator goes in only when text already precedes it, so the
                                // label never starts with a comma.
                                if (address.length() > 0) {
                                    address = address + ", ";
                                }
                                address = address + result.getSubAdminArea();
                            }

                            if (result.getAdminArea() != null && result.getAdminArea().length() > 0) {
                                if (address.length() > 0) {
                                    address = address + ", ";
                                }
                                address = address + result.getAdminArea();
                            }

                            if (result.getCountryName() != null && result.getCountryName().length() > 0) {
                                if (address.length() > 0) {
                                    address = address + ", ";
                                }
                                address = address + result.getCountryName();
                            }

                            items[i] = address;
                        }

                        new MaterialDialog.Builder(parent)
                                .title(R.string.choose_address)
                                .items(items)
                                .itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
                                    Address result = addresses.get(which);
                                    // Set before setText so the text watcher consumes the flag and
                                    // keeps the location and address stored here instead of wiping
                                    // them.
                                    forced = true;
                                    poi.location = new it.startit.fleet2track.beans.Location(result.getLatitude(), result.getLongitude());
                                    poi.address = items[which];
                                    editAddress.setText(items[which]);
                                    // The watcher has just shown the verify button because the
                                    // text is non-empty, so it has to be hidden after setText.
                                    view.findViewById(R.id.btn_verify_address).setVisibility(View.GONE);
                                    dialog.dismiss();
                                    return true;
                                })
                                .cancelListener(dialog -> {
                                    // Cancelling leaves the address empty and the location null,
                                    // so isAddressValid fails until a new address is chosen.
                                    poi.address = "";
                                    poi.location = null;
                                })
                                .negativeText("")
                                .alwaysCallSingleChoiceCallback()
                                .show();
                    } else {
                        Toast.makeText(parent, R.string.unknown_address, Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    Toast.makeText(parent, R.string.download_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                MaterialDialog.SingleButtonCallback positiveCallback = (dialog, which) -> {
                    dialog.dismiss();
                    editAddress.requestFocus();
                };

                Functions.showDialog(parent,
                        parent.getResources().getString(R.string.attenzione),
                        parent.getResources().getString(R.string.inserisci_indirizzo),
                        parent.getResources().getString(R.string.ok),
                        positiveCallback, "", null);
            }
        });

        // Only when fine-location permission is already granted (request code 102) is the host
        // activity asked for a location.
        view.findViewById(R.id.btn_get_position).setOnClickListener(v -> {
            if(Functions.isPermissionGranted(parent, Manifest.permission.ACCESS_FINE_LOCATION,
                    102)) {
                parent.requestLocation();
            }
        });

        editName = (EditText) view.findViewById(R.id.editName);
        editNotes = (EditText) view.findViewById(R.id.editNotes);
        editAddress = (EditText) view.findViewById(R.id.editAddress);
        editAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // forced covers only one change: a programmatic setText resets it, while typing
                // drops the stored address and location, so edited text must be verified again.
                if (forced) {
                    forced = false;
                } else {
                    poi.address = null;
                    poi.location = null;
                }
                // An empty field offers the get-position button; a non-empty field offers the
                // verify button instead.
                if (s.length() > 0) {
                    view.findViewById(R.id.btn_get_position).setVisibility(View.GONE);
                    view.findViewById(R.id.btn_verify_address).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.btn_get_position).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.btn_verify_address).setVisibility(View.GONE);
                }
            }
        });

        poi = new Poi();

        // Cached categories are used at once; otherwise they are fetched and the adapter is set
        // when get_categ_success arrives.
        if (GlobalData.categories != null && !GlobalData.categories.isEmpty()) {
            mySpinner.setAdapter(new CategorySpinnerAdapter(parent, R.layout.custom_spinner_item));
        } else {
            new WSGetPoiCategories().getCategories(parent);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, using the same context.
        LocalBroadcastManager.getInstance(parent).unregisterReceiver(mReceiver);
    }

    /**
     * Set just before a programmatic setText on the address field and consumed by the text
     * watcher.
     */
    private boolean forced = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by others, so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_create_poi, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        } else
            return false;
    }

    public boolean goBack() {
        return false;
    }

    /**
     * Emptying the address triggers the watcher, which nulls poi's address and location and shows
     * the get-position button again.
     */
    private void clearData() {
        editName.setText("");
        editAddress.setText("");
        editNotes.setText("");
    }

    /**
     * Checks run in order: name, then category, then address. The first failure gives feedback and
     * stops. Notes are copied when non-empty and cleared otherwise.
     */
    public void save() {
        if (editName.getText().toString().length() > 0) {
            if (poi.categoryCode != null && poi.categoryDescription != null) {
                if (isAddressValid()) {
                    if (editNotes.getText().toString().length() > 0) {
                        poi.notes = editNotes.getText().toString();
                    } else {
                        poi.notes = null;
                    }

                    poi.name = editName.getText().toString();
                    // Each save generates a fresh random code, so every submission carries its own
                    // code.
                    poi.code = UUID.randomUUID().toString();
                    poi.clientCode = GlobalData.clientCode;

                    new WSInsertPoi().insertPoi(parent, poi);
                } else {
                    // Shakes the address field and marks it with an error; typed but unverified
                    // text fails here too, because the watcher has cleared the location.
                    Animation shake = AnimationUtils.loadAnimation(parent, R.anim.shake);
                    editAddress.startAnimation(shake);
                    editAddress.setError(parent.getResources().getString(R.string.inserisci_indirizzo));
                }
            } else {
                Functions.showWarningDialog(parent, parent.getResources().getString(R.string.seleziona_categ));
            }
        } else {
            Animation shake = AnimationUtils.loadAnimation(parent, R.anim.shake);
            editName.startAnimation(shake);
            editName.setError(parent.getResources().getString(R.string.inserisci_nome));
        }
    }

    /**
     * Requires both a non-empty address and a location; only a geocoding choice or addressSelected
     * sets them together.
     */
    private boolean isAddressValid() {
        return poi.address != null && poi.address.length() > 0 && poi.location != null;
    }

    /**
     * Follows the same forced-then-setText order as the dialog callback. The location also records
     * the result's first address line, while poi.address takes the given text.
     */
    public void addressSelected(Address result, String manualInsert) {
        forced = true;
        poi.location = new it.startit.fleet2track.beans.Location(result.getLatitude(), result.getLongitude(), result.getAddressLine(0));
        poi.address = manualInsert;
        editAddress.setText(manualInsert);
        view.findViewById(R.id.btn_verify_address).setVisibility(View.GONE);
    }

    /**
     * Leaves poi in the same state as cancelling the address dialog.
     */
    public void addressCancel() {
        poi.location = null;
        poi.address = "";
    }

    /**
     * True only while the address field is empty.
     */
    public boolean canManage() {
        return editAddress.getText().toString().length() == 0;
    }

    /**
     * Backed by the GlobalData.categories list itself, so it needs that list to be loaded before
     * it is built.
     */
    private class CategorySpinnerAdapter extends ArrayAdapter<PoiCategory> {

        CategorySpinnerAdapter(Context ctx, int txtViewResourceId) {
            super(ctx, txtViewResourceId, GlobalData.categories);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        View getCustomView(int position, View convertView, ViewGroup p) {

            // A new row is inflated on every call rather than reusing convertView. It shows the
            // category name, and Picasso loads the icon from a remote path built from the
            // category's icon name.
            View mySpinner = parent.getLayoutInflater().inflate(R.layout.custom_spinner_item, p, false);
            TextView main_text = mySpinner.findViewById(R.id.text_main_seen);
            main_text.setText(GlobalData.categories.get(position).name);

            ImageView left_icon = mySpinner.findViewById(R.id.left_pic);

            Picasso.with(parent).load("http://poi-images.example/images/poi/" + GlobalData.categories.get(position).icon).into(left_icon);

            return mySpinner;
        }
    }

    /**
     * Handles the outcomes of the insert and category requests, each identified by its action
     * name.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("insert_poi_success")) {
                    Functions.showWarningDialog(parent,
                            parent.getResources().getString(R.string.insert_poi_success));
                    // A new Poi has no category, so the first category is copied in directly;
                    // reselecting the current spinner position does not fire the selection
                    // listener. Any exception here is swallowed, so the fields still get cleared.
                    poi = new Poi();

                    try {
                        mySpinner.setSelection(0);
                        PoiCategory item = (PoiCategory) mySpinner.getSelectedItem();
                        if (item != null) {
                            poi.categoryCode = item.categoryCode;
                            poi.categoryDescription = item.name;
                        }
                    } catch (Exception e) {
                    }

                    // The new poi's address and location are nulled again by the watcher when the
                    // address field is emptied.
                    clearData();
                } else if (intent.getAction().equals("get_categ_success")) {

                    // The fetched categories now sit in GlobalData.categories, which the adapter
                    // reads.
                    mySpinner.setAdapter(new CategorySpinnerAdapter(parent, R.layout.custom_spinner_item));

                } else if (intent.getAction().equals("insert_poi_failed")) {
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.insert_failed));
                } else if (intent.getAction().equals("get_categ_failed")) {
                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.download_failed));
                }
            }

        }
    };
}
