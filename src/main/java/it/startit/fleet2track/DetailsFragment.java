/*
 * Shows and edits one visit record taken from GlobalData.mSalesforces, using a copy held in obj.
 * The copy covers check-in and check-out, notes, the POI reminder, the signature, attachments and
 * the POI position. Edits stay on the copy until the save menu item sends it through
 * WSUpdateSalesforce, and through WSUpdatePoiLocation too if the coordinates moved. The
 * "update_salesforces_success" broadcast then writes the copy back into the shared list. Location
 * steps record the pending operation in mOperation and snapshot old_obj before asking the activity
 * for a position, which later calls addressSelected, addressSkippedSanMartino or addressCancel.
 * The WebView map reports marker moves through jsInterface into newlat, newlon and newind.
 */
package it.startit.fleet2track;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.annimon.stream.Stream;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.startit.fleet2track.beans.Attachment;
import it.startit.fleet2track.beans.Location;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.beans.Reminder;
import it.startit.fleet2track.beans.Salesforce;
import it.startit.fleet2track.datasources.WSGetAttachments;
import it.startit.fleet2track.datasources.WSInsertAttachment;
import it.startit.fleet2track.datasources.WSUpdatePoiLocation;
import it.startit.fleet2track.datasources.WSUpdateSalesforce;
import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.CustomAdapterAttachment;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Questa classe implementa la visualizzazione dei dettagli del salesforce
 */
public class DetailsFragment extends Fragment
{

    /**
     * Pending location operation: 0 is check-in, 1 is check-out and 2 is a POI position change. It
     * is set before requestLocation and read by addressSelected, addressSkippedSanMartino and
     * addressCancel to choose which fields to fill or undo. Being static, the value is shared by
     * every instance of this fragment.
     */
    private static int mOperation;
    private FragmentChangeActivity mParent;
    private View mView;
    private WebView webMapView;
    private TextView txt_details_checkout, txt_details_checkin, txt_signature;
    private CheckBox chk_details_reminder, chk_details_checkout, chk_details_checkin;
    private ImageView img_signature;
    private Menu menu;
    /**
     * Becomes true on any user edit, and in sendUpdateRequest when the coordinates differ.
     * applyChangesToCache writes back only while it is true and then clears it. goBack asks for
     * confirmation while it is true.
     */
    private boolean edited;
    /**
     * obj is a copy of the list entry, so edits never reach GlobalData until applyChangesToCache.
     * old_obj is a snapshot taken just before each location operation, and addressCancel restores
     * obj from it.
     */
    private Salesforce obj, old_obj;
    /**
     * newlat and newlon hold the last marker position reported by the map page. oldLat and oldLon
     * hold the POI coordinates read when the view was built, and sendUpdateRequest compares
     * against them.
     */
    private double newlat, newlon, oldLat, oldLon;
    /**
     * Address text last pushed by the map page through showPoiAddress; the map confirm button
     * copies it into the POI.
     */
    private String newind;
    /**
     * Position-choice dialog. It is non-null only while shown, because both destroyAndHideDialog
     * and the dismiss listener reset it, and goBack relies on that.
     */
    private com.afollestad.materialdialogs.MaterialDialog dialog_change;
    /**
     * Absolute path of the file made by createImageFile, which the camera writes into;
     * onActivityResult reads it for request 256.
     */
    String currentPhotoPath;

    /**
     * Retaining the instance keeps obj, old_obj, mOperation and the other fields across rotation,
     * while onCreateView still runs again for the new view.
     */
    public DetailsFragment()
    {
        edited = false;
        //mantiene l'istanza nei cambi di configurazione
        setRetainInstance(true);
    }

    /**
     * Registered in onCreateView, replacing any earlier registration, and unregistered in
     * onDestroy. It handles the attachment results, the save result and the location update
     * broadcast, which stops the updates started in onCreateView.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        // Dispatches on the action string. Every action compared here is one of those added to the
        // filter in onCreateView, so no other intents reach this method.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // requireNonNull makes a missing action fail at once with a NullPointerException
            // instead of silently matching nothing.
            if (Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENTS_SUCCESS"))
            {
                // The list is shown only when the shared attachment list has at least one item;
                // otherwise the empty text appears. The spinner started by refreshAttachments is
                // hidden in both cases.
                if (GlobalData.mAttachmentsList != null && GlobalData.mAttachmentsList.size() > 0)
                {
                    mView.findViewById(R.id.list_attachments).setVisibility(View.VISIBLE);
                    ((ListView) mView.findViewById(R.id.list_attachments)).setAdapter(new CustomAdapterAttachment(mParent, R.id.list_attachments,
                            GlobalData.mAttachmentsList, mParent));
                } else
                {
                    mView.findViewById(R.id.txt_details_no_attachments).setVisibility(View.VISIBLE);
                }
                mView.findViewById(R.id.progress_attachments).setVisibility(View.GONE);
            } else if (Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENTS_FAILED"))
            {
                // On failure the empty text is shown and the spinner stopped as well, so the card
                // never stays in the loading state.
                mView.findViewById(R.id.txt_details_no_attachments).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.progress_attachments).setVisibility(View.GONE);
                Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.get_attach_failed);
            } else if (Objects.requireNonNull(intent.getAction()).equals("INSERT_ATTACHMENT_SUCCESS"))
            {
                // Fetching again makes the newly inserted attachment show up; the spinner runs
                // until the next GET_ATTACHMENTS broadcast.
                refreshAttachments();
                Toast.makeText(mParent, R.string.insert_attach_success, Toast.LENGTH_SHORT).show();
            } else if (Objects.requireNonNull(intent.getAction()).equals("INSERT_ATTACHMENT_FAILED"))
            {
                Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.insert_attach_failed);
            } else if (Objects.requireNonNull(intent.getAction()).equals("DELETE_ATTACHMENT_SUCCESS"))
            {
                // Same refresh after a delete, so the removed item disappears from the list.
                refreshAttachments();
                Toast.makeText(mParent, R.string.delete_attach_success, Toast.LENGTH_SHORT).show();
            } else if (Objects.requireNonNull(intent.getAction()).equals("DELETE_ATTACHMENT_FAILED"))
            {
                Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.delete_attach_failed);
            } else if (Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENT_STREAM_SUCCESS"))
            {
                // get Attachment from the ID received
                Attachment att = Stream.of(GlobalData.mAttachmentsList)
                        .findIndexed((int index, Attachment value) -> value.id.equals(intent.getStringExtra("attachID")))
                        .get().getSecond();

                // The attachment was found just above as the first entry of the shared list whose
                // id equals the "attachID" extra; get() throws if none matches. PARAM_SHARE picks
                // sharing, and when the extra is absent it defaults to false, so the file is
                // opened.
                if (intent.getBooleanExtra("PARAM_SHARE", false))
                    Functions.shareFile(mParent, att);
                else
                    Functions.openFile(mParent, att);
            } else if (Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENT_STREAM_FAILED"))
            {
                Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.get_attach_stream_failed);
            } else if (intent.getAction().equals("update_salesforces_success"))
            {
                Toast.makeText(mParent, mParent.getResources().getString(R.string.insert_poi_success), Toast.LENGTH_SHORT).show();
                // The server accepted the update, so the local copy is now written into the shared
                // list.
                applyChangesToCache();
            } else if (intent.getAction().equals("update_salesforces_failed"))
            {
                Functions.showWarningDialog(mParent, mParent.getResources().getString(R.string.insert_failed));
            } else if (intent.getAction().equals("UPDATE_LOCATION_ACTION_BROADCAST"))
            {
                ((GlobalData) mParent.getApplicationContext()).stopLocationUpdates(mParent);
            }
        }
    };


    /**
     * Because the instance is retained, this runs on final removal and not on rotation. It undoes
     * both the receiver registration and the location updates started in onCreateView.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mParent).unregisterReceiver(mReceiver);
        ((GlobalData) mParent.getApplicationContext()).stopLocationUpdates(mParent);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The host activity must be a FragmentChangeActivity; any other host fails here with a
        // ClassCastException.
        mParent = (FragmentChangeActivity) getActivity();
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_salesforce_detail, container, false);
        setHasOptionsMenu(true);

        ////////////ottengo l'oggetto ///////////
        List<Salesforce> mSalesforces = GlobalData.mSalesforces;
        GlobalData mGData = (GlobalData) mParent.getApplicationContext();
        // The current position must be a valid index into the shared list, otherwise get throws.
        // Every call of onCreateView rebuilds obj as a fresh copy of that entry.
        Salesforce sf = mSalesforces.get(GlobalData.getCurrentSalesforcePos());

        //copio l'object
        obj = new Salesforce(sf);

        //controllo se ha posizione almeno una volta
        //non avendo la posizione lo vedremo solo nella mappa
        if (obj.getPoi() == null)
        {
            // A record without a POI gets an empty one. The code below reads obj.getPoi().location
            // at once, so it relies on a new Poi carrying a location object.
            obj.setPoi(new Poi());
        } else
        {
            // Original coordinates, which sendUpdateRequest compares with the current ones to
            // decide whether to send a POI location update.
            oldLat = obj.getPoi().location.getLatitude();
            oldLon = obj.getPoi().location.getLongitude();
        }

        //start location updates
        ((GlobalData) mParent.getApplicationContext()).startLocationUpdates(mParent);


        // Captured as finals for the page-load callback, so the map opens at the position held
        // when the view was created, not at later edits.
        final double lat = obj.getPoi().location.getLatitude();
        final double lon = obj.getPoi().location.getLongitude();
        final String label = obj.getPoi().name;

        //Setup Webkit for maps
        webMapView = mView.findViewById(R.id.webviewmappa);
        // The object is exposed to page scripts under the name "Android", so the page can call
        // Android.updateCoordinates and Android.showPoiAddress.
        webMapView.addJavascriptInterface(new jsInterface(mParent), "Android");
        webMapView.getSettings().setJavaScriptEnabled(true);
        webMapView.getSettings().setDomStorageEnabled(true);
        webMapView.setWebViewClient(new WebViewClient());
        webMapView.loadUrl("file:///android_asset/map_poi.html");
        webMapView.setWebViewClient(new WebViewClient()
        {
            // The map is built only after the page has loaded, since the loadmap script function
            // exists only from then on.
            @Override
            public void onPageFinished(WebView view, String url)
            {
                //Init Map
                String lang = Locale.getDefault().getLanguage();
                // The map language falls back to English for any locale outside the four listed;
                // for example a device in "de" passes "en".
                List<String> mapSupportedLang = Arrays.asList("it", "es", "pt", "fr");
                if (!mapSupportedLang.contains(lang))
                    lang = "en";
                // escape del nome per la stringa JavaScript tra apici
                String safeLabel = label != null
                        ? label.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                        : null;
                // The label sits inside single quotes in the script, so backslashes are escaped
                // first and quotes and line breaks after. Doing it in this order keeps the added
                // escapes from being doubled; for example O'Neil becomes O\'Neil. A null label is
                // concatenated as the text null.
                webMapView.loadUrl("javascript:loadmap(" + lat + "," + lon + ", '" + safeLabel + "', '" + lang + "', false)");
            }
        });

        // The set of actions here must match the branches in mReceiver; an action missing from
        // this filter never reaches the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_salesforces_success");
        filter.addAction("update_salesforces_failed");
        filter.addAction("INSERT_ATTACHMENT_SUCCESS");
        filter.addAction("GET_ATTACHMENTS_SUCCESS");
        filter.addAction("DELETE_ATTACHMENT_SUCCESS");
        filter.addAction("GET_ATTACHMENT_STREAM_SUCCESS");
        filter.addAction("INSERT_ATTACHMENT_FAILED");
        filter.addAction("DELETE_ATTACHMENT_FAILED");
        filter.addAction("GET_ATTACHMENTS_FAILED");
        filter.addAction("GET_ATTACHMENT_STREAM_FAILED");
        filter.addAction("UPDATE_LOCATION_ACTION_BROADCAST");
        // Unregistering first means a view rebuilt on the retained instance does not register the
        // same receiver twice, which would deliver each broadcast twice.
        LocalBroadcastManager.getInstance(mParent).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(mParent).registerReceiver(mReceiver, filter);
        // The add button opens the type chooser, which leads to either startDoc or startPhoto.
        mView.findViewById(R.id.btn_attach_add).setOnClickListener(view -> chooseImage());

        //btn per editare una nota
        ImageButton btn_details_edit_save = mView.findViewById(R.id.btn_details_edit_save);
        ImageButton btn_details_edit_save_reminder = mView.findViewById(R.id.btn_details_edit_save_reminder);

        //check in, check out
        chk_details_checkin = mView.findViewById(R.id.check_details_checkin);
        chk_details_checkout = mView.findViewById(R.id.check_details_checkout);
        chk_details_reminder = mView.findViewById(R.id.check_details_reminder);

        // EditText nuovi
        EditText edit_details_reminder = mView.findViewById(R.id.edit_details_reminder);
        EditText edit_details_note = mView.findViewById(R.id.edit_details_note);

        //textview per il checkin e il checkout
        txt_details_checkin = mView.findViewById(R.id.txt_details_checkin_state);
        txt_details_checkout = mView.findViewById(R.id.txt_details_checkout_state);

        // recupero i textView
        TextView txt_details_data = mView.findViewById(R.id.txt_details_data);
        TextView txt_details_note = mView.findViewById(R.id.txt_details_note);
        TextView txt_details_reminder_state = mView.findViewById(R.id.txt_details_reminder_state);
        TextView txt_details_reminder_creation_date = mView.findViewById(R.id.txt_details_reminder_creation_date);

        // Titolo e sottotitolo
        ((TextView) mView.findViewById(R.id.txt_details_title)).setText(obj.getPoi().name);
        ((TextView) mView.findViewById(R.id.txt_details_subtitle)).setText(obj.getPoi().address);

        // Data
        if(GlobalData.clientHasDistributor)
            txt_details_data.setText(Constants.GUI_DATE_FORMAT.format(obj.getTodo()));
        else
            txt_details_data.setText(Constants.GUI_TIMESTAMP_FORMAT.format(obj.getTodo()));

        chk_details_checkin.setVisibility(GlobalData.clientHasDistributor? View.GONE : View.VISIBLE);
        chk_details_checkout.setVisibility(GlobalData.clientHasDistributor?View.GONE:View.VISIBLE);
        //check del code person non vuoto perche altrimenti non si possono fare le operazioni
        if (obj.hasValidPersonCode())
        {

            // The check-out state is shown only inside the check-in branch, because a check-out is
            // only kept together with a check-in. The address line is added only when it is
            // present and is not the literal text "null".
            if (obj.getCheckin() != null)
            {
                chk_details_checkin.setChecked(true);
                String checkinAdress = obj.getCheckInLocation() != null ? obj.getCheckInLocation().getAddress() : null;
                if (checkinAdress != null && !"null".equals(checkinAdress))
                    txt_details_checkin.setText(getString(R.string.checkin_at, Constants.GUI_DATE_FORMAT.format(obj.getCheckin()), Constants.GUI_TIME_FORMAT.format(obj.getCheckin())+"\n"+checkinAdress));
                else
                    txt_details_checkin.setText(getString(R.string.checkin_at, Constants.GUI_DATE_FORMAT.format(obj.getCheckin()), Constants.GUI_TIME_FORMAT.format(obj.getCheckin())));
                if (obj.getCheckout() != null)
                {
                    chk_details_checkout.setChecked(true);
                    String checkoutAdress = obj.getCheckOutLocation() != null ? obj.getCheckOutLocation().getAddress() : null;
                    if (checkoutAdress != null && !"null".equals(checkoutAdress))
                        txt_details_checkout.setText(getString(R.string.checkout_at, Constants.GUI_DATE_FORMAT.format(obj.getCheckout()), Constants.GUI_TIME_FORMAT.format(obj.getCheckout()) + "\n" + checkoutAdress));
                    else
                        txt_details_checkout.setText(getString(R.string.checkout_at, Constants.GUI_DATE_FORMAT.format(obj.getCheckout()), Constants.GUI_TIME_FORMAT.format(obj.getCheckout())));
                }
            }


            // One listener serves both boxes. On click, isChecked already reflects the new state.
            // Each branch sets mOperation and snapshots old_obj before changing obj, so
            // addressCancel can bring back the state from before the click.
            View.OnClickListener myOnClickListener = v -> {
                if (!edited)
                {
                    edited = true;
                }
                switch (v.getId())
                {
                    case R.id.check_details_checkout:
                        mOperation = 1;
                        old_obj = new Salesforce(obj);
                        if (chk_details_checkout.isChecked())
                        {
                            // A check-out without a check-in is refused: the box is unchecked
                            // again and a warning is shown, while obj keeps its check-out unset.
                            if (obj.getCheckin() == null)
                            {//non è stato ancora effettuato il checkin
                                if (chk_details_checkout.isChecked())
                                    chk_details_checkout.toggle();
                                Functions.showWarningDialog(mParent, mParent.getResources().getString(R.string.checkout_error));
                            } else
                            {
                                // The time is taken now, and the location is filled in later by
                                // addressSelected or addressSkippedSanMartino. The location is
                                // requested only when Functions.isPermissionGranted returns true
                                // for request code 102.
                                obj.setCheckout(new Date());
                                txt_details_checkout.setText(mParent.getResources().getString(R.string.checkout_in_corso));
                                if (Functions.isPermissionGranted(mParent, Manifest.permission.ACCESS_FINE_LOCATION, 102))
                                    mParent.requestLocation();
                            }
                        } else
                        {
                            //checkout a null
                            obj.setCheckout(null);
                            obj.setCheckOutLocation(null);
                            txt_details_checkout.setText(mParent.getResources().getString(R.string.no_checkout));
                        }
                        break;
                    case R.id.check_details_checkin:
                        mOperation = 0;
                        old_obj = new Salesforce(obj);
                        if (chk_details_checkin.isChecked())
                        {
                            // Same flow as check-out: the time is set now and the position arrives
                            // later through mOperation 0.
                            obj.setCheckin(new Date());
                            txt_details_checkin.setText(mParent.getResources().getString(R.string.checkin_in_corso));
                            if (Functions.isPermissionGranted(mParent, Manifest.permission.ACCESS_FINE_LOCATION, 102))
                                mParent.requestLocation();
                        } else
                        {
                            // Removing the check-in also removes the check-out and both locations,
                            // and unchecks the check-out box, keeping the rule that no check-out
                            // exists without a check-in.
                            obj.setCheckin(null);
                            obj.setCheckout(null);
                            obj.setCheckOutLocation(null);
                            obj.setCheckInLocation(null);
                            if (chk_details_checkout.isChecked())
                                chk_details_checkout.toggle();
                            txt_details_checkin.setText(mParent.getResources().getString(R.string.no_checkin));
                            txt_details_checkout.setText(mParent.getResources().getString(R.string.no_checkout));
                        }
                        break;
                }
            };

            chk_details_checkin.setOnClickListener(myOnClickListener);
            chk_details_checkout.setOnClickListener(myOnClickListener);
        } else
        {
            chk_details_checkin.setVisibility(View.GONE);
            chk_details_checkout.setVisibility(View.GONE);
        }

        //button directions attivazione della navigazione a google maps
        mView.findViewById(R.id.floating_action_btn_directions).setOnClickListener(v -> {
            // Opens a directions view with the POI coordinates as destination, read from obj at
            // click time, so a moved position is used.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr=" + obj.getPoi().location.getLatitude() + "," + obj.getPoi().location.getLongitude()));
            mParent.startActivity(intent);
        });

        //setto la nota da xml e le relative proprietà
        txt_details_note.setVisibility(View.VISIBLE);
        edit_details_note.setVisibility(View.GONE);
        // Null or empty notes show the placeholder text instead of a blank field.
        if (obj.getNotes() == null || obj.getNotes().length() == 0)
        {
            txt_details_note.setText(mParent.getResources().getString(R.string.no_note));
        } else
        {
            txt_details_note.setText(obj.getNotes());
        }
        //icona
        btn_details_edit_save.setImageResource(R.drawable.ic_edit_black_24dp);

        //quando viene premuto
        btn_details_edit_save.setOnClickListener(v -> {

            // The same button switches between view and edit mode. The visibility of the text view
            // serves as the mode flag, and the icon changes to match.
            if (!edited)
            {
                edited = true;
            }

            //mette visibile una o l'altra si fa un toggle
            if (txt_details_note.getVisibility() == View.VISIBLE)
            {
                btn_details_edit_save.setImageResource(R.drawable.ic_check_black_24);
                txt_details_note.setVisibility(View.GONE);
                edit_details_note.setVisibility(View.VISIBLE);
                edit_details_note.requestFocus();
                if (obj.getNotes() == null || obj.getNotes().length() == 0)
                {
                    edit_details_note.setText("");
                } else
                {
                    edit_details_note.setText(obj.getNotes());
                }
            } else
            {
                btn_details_edit_save.setImageResource(R.drawable.ic_edit_black_24dp);
                // Whitespace-only input clears the notes to null. Other input is stored as typed,
                // without trimming.
                if (edit_details_note.getText().toString().trim().length() > 0)
                {
                    obj.setNotes(edit_details_note.getText().toString());
                    txt_details_note.setText(obj.getNotes());
                } else
                {
                    obj.setNotes(null);
                    txt_details_note.setText(mParent.getResources().getString(R.string.no_note));
                }

                txt_details_note.setVisibility(View.VISIBLE);
                edit_details_note.setVisibility(View.GONE);
            }
        });

        //setto il promemoria da xml e le relative proprietà
        txt_details_reminder_state.setVisibility(View.VISIBLE);
        edit_details_reminder.setVisibility(View.GONE);
        btn_details_edit_save_reminder.setImageResource(R.drawable.ic_edit_black_24dp);

        // A reminder counts as present only if its notes are non-empty; the code assumes getNotes
        // never returns null when a reminder exists. The checkbox is set before its listener is
        // attached below, so this initial state does not mark the record as edited.
        if (obj.getPoi().reminder != null && obj.getPoi().reminder.getNotes().length() != 0)
        {
            chk_details_reminder.setVisibility(View.VISIBLE);
            chk_details_reminder.setChecked(obj.getPoi().reminder.isComplete());
            txt_details_reminder_state.setText(obj.getPoi().reminder.getNotes());
            if (obj.getPoi().reminder.getCreationDate() != null) {
                txt_details_reminder_creation_date.setText(getString(R.string.reminder_created_at, Constants.GUI_DATE_FORMAT.format(obj.getPoi().reminder.getCreationDate()), Constants.GUI_TIME_FORMAT.format(obj.getPoi().reminder.getCreationDate())));
                txt_details_reminder_creation_date.setVisibility(View.VISIBLE);
            }
        } else
        {
            chk_details_reminder.setVisibility(View.GONE);
            txt_details_reminder_state.setText(mParent.getResources().getString(R.string.no_reminder));
            txt_details_reminder_creation_date.setVisibility(View.GONE);
        }
        btn_details_edit_save_reminder.setOnClickListener(v -> {

            if (!edited)
            {
                edited = true;
            }

            //mette visibile una o l'altra si fa un toggle
            if (txt_details_reminder_state.getVisibility() == View.VISIBLE)
            {
                btn_details_edit_save_reminder.setImageResource(R.drawable.ic_check_black_24);
                txt_details_reminder_state.setVisibility(View.GONE);
                edit_details_reminder.setVisibility(View.VISIBLE);
                edit_details_reminder.requestFocus();
                if (obj.getPoi().reminder == null || obj.getPoi().reminder.getNotes().length() == 0)
                {
                    edit_details_reminder.setText("");
                } else
                {
                    edit_details_reminder.setText(obj.getPoi().reminder.getNotes());
                }
            } else
            {
                btn_details_edit_save_reminder.setImageResource(R.drawable.ic_edit_black_24dp);
                if (edit_details_reminder.getText().toString().trim().length() > 0)
                {

                    // A new reminder gets the current date as creation date, while an existing one
                    // keeps its own; both get the same modification date.
                    Date currentDate = new Date();
                    Reminder r;

                    if (obj.getPoi().reminder == null)
                    {
                        r = new Reminder();
                        r.setCreationDate(currentDate);
                    } else
                    {
                        r = obj.getPoi().reminder;
                    }
                    r.setModificationDate(currentDate);
                    r.setNotes(edit_details_reminder.getText().toString());

                    obj.getPoi().reminder = r;
                    chk_details_reminder.setVisibility(View.VISIBLE);
                    txt_details_reminder_state.setText(obj.getPoi().reminder.getNotes());
                    // An existing reminder may have no creation date; formatting null throws, and
                    // the label is then left empty.
                    try
                    {
                        txt_details_reminder_creation_date.setText(getString(R.string.reminder_created_at, Constants.GUI_DATE_FORMAT.format(obj.getPoi().reminder.getCreationDate()), Constants.GUI_TIME_FORMAT.format(obj.getPoi().reminder.getCreationDate())));
                    } catch (Exception e)
                    {
                        txt_details_reminder_creation_date.setText("");
                    }
                    txt_details_reminder_creation_date.setVisibility(View.VISIBLE);
                } else
                {
                    // Blank input deletes the reminder from the POI and hides its checkbox and
                    // creation date.
                    obj.getPoi().reminder = null;
                    txt_details_reminder_state.setText(mParent.getResources().getString(R.string.no_reminder));
                    chk_details_reminder.setVisibility(View.GONE);
                    txt_details_reminder_creation_date.setVisibility(View.GONE);
                }


                txt_details_reminder_state.setVisibility(View.VISIBLE);
                edit_details_reminder.setVisibility(View.GONE);
            }
        });

        // reminder edit
        chk_details_reminder.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Changes are ignored while there is no reminder; otherwise the completion flag is
            // stored and the record marked edited.
            if (obj.getPoi().reminder != null)
            {
                if (!edited)
                {
                    edited = true;
                }
                obj.getPoi().reminder.setComplete(isChecked);
            }
        });

        // attachments
        refreshAttachments();


        //button per modificare la posizione che apre la mappa
        if (!GlobalData.clientHasDistributor)
        {
            // Position editing is offered only when the POI has a code that is non-empty and not
            // the text "null". Otherwise the edit button and the reminder card are both hidden.
            if (obj.getCodePoi() != null && obj.getCodePoi().length() != 0 && !obj.getCodePoi().equalsIgnoreCase("null"))
                mView.findViewById(R.id.btnmodifica).setOnClickListener(v ->
                        //start dialog of position type
                        initAndShowDialog());
            else
            {
                //hide both reminder and edit position if the poi is only on map delimited
                mView.findViewById(R.id.btnmodifica).setVisibility(View.GONE);
                mView.findViewById(R.id.reminder_card).setVisibility(View.GONE);
            }
        } else
        {
            mView.findViewById(R.id.reminder_card).setVisibility(View.GONE);
            mView.findViewById(R.id.btnmodifica).setVisibility(View.GONE);
        }

        // signature
        if (!GlobalData.clientHasDistributor)
        {
            txt_signature = mView.findViewById(R.id.txt_details_no_signature);
            img_signature = mView.findViewById(R.id.img_signature);
            // A signature loaded with the record is shown read-only: the edit button is hidden.
            // Base64 flag 0 is the DEFAULT decoding.
            if (obj.getSignatureStream() != null && obj.getSignatureStream().length() != 0)
            {
                mView.findViewById(R.id.btn_signature_edit).setVisibility(View.GONE);

                byte[] imgbyte = Base64.decode(obj.getSignatureStream(), 0);
                Bitmap bmp = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
                img_signature.setImageBitmap(bmp);
                img_signature.setVisibility(View.VISIBLE);
                SetSignatureText(true, obj.getSignatureName(), obj.getSignatureLog());
            } else
            {
                // The edit-or-remove dialog can only appear for a signature added in this session
                // through SaveSignature, since a loaded signature hides this button.
                mView.findViewById(R.id.btn_signature_edit).setOnClickListener(v -> {
                    // Se ha già firma, chiedo se modificarla o rimuoverla
                    if (obj.getSignatureStream() != null && obj.getSignatureStream().length() != 0)
                    {
                        MaterialDialog.SingleButtonCallback onClickPos = (dialog, which) -> {
                            dialog.dismiss();
                            StartSignatureFragment();
                        };

                        MaterialDialog.SingleButtonCallback onClickNeg = (dialog, which) -> {
                            dialog.dismiss();
                            // Resetto tutto e cambio solamente il set text
                            SaveSignature(false, null, null);
                        };

                        MaterialDialog.SingleButtonCallback onClickNeu = (dialog, which) -> {
                            dialog.dismiss();
                        };

                        Functions.showDialog(mParent, R.string.attenzione, R.string.select_signature_action, R.string.edit, onClickPos, R.string.remove, onClickNeg, R.string.cancel, onClickNeu);
                    } else
                        StartSignatureFragment();
                });
                ((TextView) mView.findViewById(R.id.txt_details_no_signature)).setText(R.string.no_signature);
                img_signature.setVisibility(View.GONE);
                SetSignatureText(false, null, null);
            }
        } else
        {
            // Distributor clients have no signature card, so txt_signature and img_signature stay
            // unset in that case.
            mView.findViewById(R.id.signature_card).setVisibility(View.GONE);
        }

        return mView;
    }

    /**
     * Metodo per inizializzare il menù impostato con un menu/menu.xml
     *
     * @param menu     Il menu in GUI
     * @param inflater l'inflater del menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops items left by other fragments. The stored menu is later used by
        // hideLayoutMap and showLayoutMap, which therefore need this method to have run.
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_salesforce_details, menu);
        this.menu = menu;
    }

    /**
     * Gestisce la voce del menu premuta
     *
     * @param item l'item premuto
     * @return true se un menù è stato premuto
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the save item is handled; for any other item false is returned so other handlers
        // may act on it.
        switch (item.getItemId())
        {
            case R.id.action_save:
                sendUpdateRequest();
                return true;
        }
        return false;
    }

    /**
     * Joins the signer name and the signature log on separate lines, skipping any part that is
     * null or blank. For example, name N and log L give "N", a newline, then "L"; a log alone
     * gives just "L". With successSignature false the placeholder text is shown.
     */
    private void SetSignatureText(boolean successSignature, String username, String checkin)
    {
        if (successSignature)
        {
            StringBuilder StringBuilder = new StringBuilder();

            if (username != null && username.trim().length() > 0)
                StringBuilder.append(username);

            if (checkin != null && checkin.trim().length() > 0)
            {
                if (StringBuilder.length() > 0)
                    StringBuilder.append("\n");
                StringBuilder.append(checkin);
            }

            txt_signature.setText(StringBuilder.toString());
        } else
            txt_signature.setText(R.string.no_signature);
    }

    /**
     * Called with true and a bitmap to store a signature, or with false to remove one. On success
     * the log is built from the current date and time, and the bitmap is shown and stored in obj
     * as Base64 of a PNG. A bitmap is required in that case. On removal the name, log and image
     * are cleared.
     */
    public void SaveSignature(boolean successSignature, String username, Bitmap finalbitmap)
    {
        if (!edited)
            edited = true;

        String checkin = null;
        if (successSignature)
        {
            checkin = getString(R.string.signature_added_at, Constants.GUI_DATE_FORMAT.format(new Date()), Constants.GUI_TIME_FORMAT.format(new Date()));
            obj.setSignatureLog(checkin);
            obj.setSignatureName(username);
            img_signature.setImageBitmap(finalbitmap);
            img_signature.setVisibility(View.VISIBLE);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            finalbitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            String base64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            obj.setSignatureStream(base64);
        } else
        {
            obj.setSignatureLog(null);
            obj.setSignatureName(null);
            obj.setSignatureStream(null);
            img_signature.setVisibility(View.GONE);
        }
        SetSignatureText(successSignature, username, checkin);
    }

    /**
     * When a signature is on screen its bitmap and the stored name are handed to the signature
     * screen together with this fragment; otherwise a null bitmap is passed.
     */
    private void StartSignatureFragment()
    {
        // Se ha già firma, passo la firma come parametro
        Bitmap bitmap = null;
        if (obj.getSignatureStream() != null && img_signature.getVisibility() == View.VISIBLE)
        {
            BitmapDrawable drawable = (BitmapDrawable) img_signature.getDrawable();
            bitmap = drawable.getBitmap();
        }

        mParent.addContent(new SignatureFragment(this, bitmap, obj.getSignatureName()));
    }

    /**
     * Requires a shown dialog; afterwards the field is null, which goBack reads as no dialog open.
     */
    private void destroyAndHideDialog()
    {
        dialog_change.dismiss();
        dialog_change = null;
    }

    /**
     * Inizia il Dialog per gestire il controllo per la scelta della posizione.
     */
    public void initAndShowDialog()
    {
        // A fresh dialog is built on each call. It offers two ways to set the position: moving a
        // marker on the map, or taking the current location.
        dialog_change = new MaterialDialog.Builder(mParent)
                .customView(R.layout.dialog_update_position, true)
                .autoDismiss(true)
                .canceledOnTouchOutside(true)
                .build();
        //abilito entrambi i pulsanti
        dialog_change.findViewById(R.id.btnmappa).setEnabled(true);
        // Both choices start enabled; picking one disables the other before the dialog closes.
        dialog_change.findViewById(R.id.btnposizione).setEnabled(true);

        // The map choice places the marker at the current POI coordinates, shows the map layout
        // and wires the location switch and the confirm and cancel buttons.
        dialog_change.getCustomView().findViewById(R.id.btnmappa).setOnClickListener(v ->
        {
            /////// permio di modificare marker /////
            //mandando le coordinate alla pagina html.
            webMapView.loadUrl("javascript:setPoiMarkerPosition(" + obj.getPoi().location.getLatitude() + "," + obj.getPoi().location.getLongitude() + ")");
            //mostro il layout
            showLayoutMap();
            dialog_change.getCustomView().findViewById(R.id.btnposizione).setEnabled(false);

            // Location ON OFF Switch
            Switch switcher = mView.findViewById(R.id.current_location);
            // When the switch is turned on and a location is known, the user position is drawn
            // with its accuracy, or 20 when the fix has none. Without a location, updates are
            // started and a toast is shown; the switch must be toggled again once a fix exists.
            switcher.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                {
                    if (GlobalData.mCurrentLocation != null)
                        webMapView.loadUrl("javascript:showUserPosition(" + GlobalData.mCurrentLocation.getLatitude() + "," + GlobalData.mCurrentLocation.getLongitude() + "," + (GlobalData.mCurrentLocation.hasAccuracy() ? GlobalData.mCurrentLocation.getAccuracy() : 20) + ")");
                    else
                    {
                        Toast.makeText(mParent, R.string.waiting_for_position, Toast.LENGTH_SHORT).show();
                        ((GlobalData) mParent.getApplicationContext()).startLocationUpdates(mParent);
                    }
                } else
                {
                    webMapView.loadUrl("javascript:hideUserPosition();");
                }
            });

            //fab di conferma
            mView.findViewById(R.id.btn_salesforce_ok).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_salesforce_annulla).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_salesforce_annulla).setOnClickListener(v1 -> hideLayoutMap());
            // Copies the marker position and address last reported by the page into the POI.
            // Hiding the map is delayed 700 ms so the user sees the result before the layout
            // closes.
            mView.findViewById(R.id.btn_salesforce_ok).setOnClickListener(v1 -> {

                //assegno le componenti di long
                obj.getPoi().location.setLatitude(newlat);
                obj.getPoi().location.setLongitude(newlon);
                obj.getPoi().address = newind;
                ((TextView) mView.findViewById(R.id.txt_details_subtitle)).setText(newind);
                Handler mHandler = new Handler();
                mHandler.postDelayed(this::hideLayoutMap, 700);
            });
            destroyAndHideDialog();
        });


        // The location choice uses mOperation 2: obj is snapshotted, a location is requested if
        // permission is granted, and the result arrives in addressSelected or
        // addressSkippedSanMartino.
        dialog_change.getCustomView().findViewById(R.id.btnposizione).setOnClickListener(v ->
        {
            //disabilita il pulsante quando viene premuto.
            dialog_change.getCustomView().findViewById(R.id.btnmappa).setEnabled(false);
            //usa il gps quindi attivo tutto qui.
            mOperation = 2;
            old_obj = new Salesforce(obj);
            if (Functions.isPermissionGranted(mParent, Manifest.permission.ACCESS_FINE_LOCATION, 102))
                mParent.requestLocation();
            destroyAndHideDialog();
        });

        // Clearing the field on any dismissal, including a touch outside, keeps goBack from
        // calling dismiss on a closed dialog.
        dialog_change.setOnDismissListener(dialogInterface -> dialog_change = null);

        dialog_change.show();
    }

    /**
     * Starts the fetch for this record's attachments and shows only the spinner. The
     * GET_ATTACHMENTS success or failure broadcast later replaces it with the list or the empty
     * text.
     */
    private void refreshAttachments()
    {
        // ottieni attachments
        new WSGetAttachments().getAttach(mParent, obj.getId());
        mView.findViewById(R.id.txt_details_no_attachments).setVisibility(View.GONE);
        mView.findViewById(R.id.list_attachments).setVisibility(View.GONE);
        mView.findViewById(R.id.progress_attachments).setVisibility(View.VISIBLE);
        ((ProgressWheel) mView.findViewById(R.id.progress_attachments)).spin();
    }

    //Foto
    public void startPhoto()
    {
        // The capture runs only if some activity can handle it. The storage permission checked
        // depends on the SDK: READ_MEDIA_IMAGES from API 33 on, WRITE_EXTERNAL_STORAGE before,
        // with request code 103.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(mParent.getApplicationContext().getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                String image = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (Functions.isPermissionGranted(mParent, image, 103))
                    photoFile = createImageFile();
            } catch (IOException ex)
            {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                // The camera gets a content URI for the file through FileProvider. The intent is
                // started from the fragment, so the result with code 256 reaches this fragment's
                // onActivityResult.
                Uri photoURI = FileProvider.getUriForFile(mParent.getApplicationContext(),
                        "it.startit.fleet2track.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 256);
            }
        }
    }

    /**
     * Builds a name such as JPEG_20240101_120000_ followed by digits from createTempFile, which
     * keeps the name unique. The file goes in a Fleet2Track folder under the public Documents
     * directory, and creation throws IOException if that folder is missing.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Fleet2Track");
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
                );

        // Save a file: path for use with ACTION_VIEW intents
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    // ALLEGATI
    public void startDoc()
    {
        // Any file type may be picked, several at once. The picker is started from the activity,
        // so its code 1024 result reaches the activity first.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        mParent.startActivityForResult(intent, 1024);
    }

    /**
     * Code 256 handles the photo: EXIF orientation is read, the bitmap rotated and saved as JPEG
     * at quality 60, Base64-encoded and named after the current milliseconds. Code 1024 handles
     * picked documents. Each branch sends one WSInsertAttachment request for all the attachments
     * it built.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 256)
        { //photo
            if (resultCode == Activity.RESULT_OK)
            {
                // Create list
                List<Attachment> attachments = new ArrayList<>();
                try
                {
                    // If the EXIF read fails, exif stays null and getAttributeInt throws. That
                    // exception, and any failure in decoding or compressing, is caught below.
                    // An error dialog is then shown and nothing is sent.
                    ExifInterface exif = null;
                    try
                    {
                        exif = new ExifInterface(currentPhotoPath);
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    // Get File and Bitmap
                    Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath);
                    bitmap = Functions.rotateBitmap(bitmap, orientation);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                    byte[] b = byteArrayOutputStream.toByteArray();
                    String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

                    // Get a name
                    String nomefile = System.currentTimeMillis() + ".jpg";
                    attachments.add(new Attachment("FROM_APP", nomefile, GlobalData.personCode, new Date(), obj.getId(), encodedImage, null));
                } catch (Exception e)
                {
                    // Error composing object
                    e.printStackTrace();
                    Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.insert_attach_failed);
                    return;
                }
                Toast.makeText(mParent, R.string.save_in_progress, Toast.LENGTH_LONG).show();
                new WSInsertAttachment().sendAttach(mParent, attachments, 1);
            }
        } else if (requestCode == 1024)
        {
            // document picker
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    // multipicker
                    ClipData clipData = data.getClipData();
                    List<Attachment> attachments = new ArrayList<>();

                    // Multiple selection returns ClipData, while a single pick may come only as
                    // getData, so both are checked. Each name comes from DocumentFile and the
                    // content from documentFileToBase64, which gives null on a read error.
                    if (clipData != null)
                    {
                        for (int i = 0; i < clipData.getItemCount(); i++)
                        {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri selectedUri = item.getUri();

                            String nomefile = DocumentFile.fromSingleUri(mParent.getApplicationContext(), selectedUri).getName();
                            String encodedImage = documentFileToBase64(mParent.getApplicationContext(), selectedUri);
                            attachments.add(new Attachment("FROM_APP", nomefile, GlobalData.personCode, new Date(), obj.getId(), encodedImage, null));
                        }
                    } else if (data.getData() != null)
                    {
                        // single picker
                        Uri selectedUri = data.getData();
                        String nomefile = DocumentFile.fromSingleUri(mParent.getApplicationContext(), selectedUri).getName();
                        String encodedImage = documentFileToBase64(mParent.getApplicationContext(), selectedUri);
                        attachments.add(new Attachment("FROM_APP", nomefile, GlobalData.personCode, new Date(), obj.getId(), encodedImage, null));
                    }

                    // The toast and the request also run when neither ClipData nor a URI was
                    // found, and then the list is empty.
                    Toast.makeText(mParent, R.string.save_in_progress, Toast.LENGTH_LONG).show();
                    new WSInsertAttachment().sendAttach(mParent, attachments, 1);
                }
            }
        }
    }


    /**
     * Reads the whole content into memory in 8 KB chunks until read returns -1, then
     * Base64-encodes it. Try-with-resources closes the stream and with it the descriptor. Returns
     * null when no descriptor is returned or an IOException occurs.
     */
    public String documentFileToBase64(Context ctx, Uri uri)
    {
        ParcelFileDescriptor fd;
        try
        {
            // Open file
            fd = ctx.getContentResolver().openFileDescriptor(uri, "r");
            if (fd != null)
            {
                try (FileInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(fd))
                {
                    // The content is read in chunks until the end of the stream.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int read;
                    // read data to bytes
                    while ((read = inputStream.read(chunk)) != -1)
                        buffer.write(chunk, 0, read);
                    byte[] bytes = buffer.toByteArray();
                    //Base64 encoded content
                    String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
                    return encoded;
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Invia l'aggiornamento del salesforce e, se cambiata, della posizione del poi
     */
    public void sendUpdateRequest()
    {
        // The record is always sent. The POI location is sent only when a coordinate differs
        // exactly from the values read at load, and edited is then forced true so the success
        // broadcast writes the move into the cache.
        new WSUpdateSalesforce().insertSalesforce(mParent, obj);
        if (oldLat != obj.getPoi().location.getLatitude() || oldLon != obj.getPoi().location.getLongitude())
        {
            edited = true;
            new WSUpdatePoiLocation().updatePoiLocation(mParent, obj.getPoi());
        }
    }

    /**
     * Una volta ottenuto l'indirizzo si va in questa funzione per aggiornare.
     *
     * @param address l'indirizzo ritornato dall'activity
     * @param add     l'indirizzo come testo
     */
    public void addressSelected(Address address, String add)
    {
        // aggiungo la località tra parentesi
        String distance = "";
        // The locality is appended in parentheses, for example a locality of Torino gives "
        // (Torino)". For check-in and check-out it appears only in the label, while for a position
        // change it becomes part of the stored POI address.
        if (address.getLocality() != null && address.getLocality().length() > 0)
                distance = " (" + address.getLocality() + ")";


        // Check-in and check-out store the coordinates with the first address line, and keep the
        // time set when the box was clicked.
        if (mOperation == 0)
        {
            // Checkin
            obj.setCheckInLocation(new Location(address.getLatitude(), address.getLongitude(), address.getAddressLine(0)));
            txt_details_checkin.setText(getString(R.string.checkin_at_loc, Constants.GUI_DATE_FORMAT.format(obj.getCheckin()), Constants.GUI_TIME_FORMAT.format(obj.getCheckin()), add, distance));
        } else if (mOperation == 1)
        {
            // Checkout
            obj.setCheckOutLocation(new Location(address.getLatitude(), address.getLongitude(), address.getAddressLine(0)));
            txt_details_checkout.setText(getString(R.string.checkout_at_loc, Constants.GUI_DATE_FORMAT.format(obj.getCheckout()), Constants.GUI_TIME_FORMAT.format(obj.getCheckout()), add, distance));
        } else if (mOperation == 2)
        {
            // position change
            obj.getPoi().location.setLatitude(address.getLatitude());
            obj.getPoi().location.setLongitude(address.getLongitude());
            obj.getPoi().address = add + distance;
            ((TextView) mView.findViewById(R.id.txt_details_subtitle)).setText(obj.getPoi().address);
            Toast.makeText(mParent, R.string.position_updated, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Una volta ottenuto l'indirizzo si va in questa funzione per aggiornare.
     *
     * @param l la posizione se l'utente clicca sulla X senza selezionare un idirizzo
     */
    public void addressSkippedSanMartino(android.location.Location l)
    {
        // Same branches as addressSelected, but with no address: locations get only coordinates,
        // the labels show just date and time, and a moved POI has its address cleared to null.
        if (mOperation == 0)
        {
            // Checkin
            obj.setCheckInLocation(new Location(l.getLatitude(), l.getLongitude()));
            txt_details_checkin.setText(getString(R.string.checkin_at, Constants.GUI_DATE_FORMAT.format(obj.getCheckin()), Constants.GUI_TIME_FORMAT.format(obj.getCheckin())));
        } else if (mOperation == 1)
        {
            // Checkout
            obj.setCheckOutLocation(new Location(l.getLatitude(), l.getLongitude()));
            txt_details_checkout.setText(getString(R.string.checkout_at, Constants.GUI_DATE_FORMAT.format(obj.getCheckout()), Constants.GUI_TIME_FORMAT.format(obj.getCheckout())));
        } else if (mOperation == 2)
        {
            // position change
            obj.getPoi().location.setLatitude(l.getLatitude());
            obj.getPoi().location.setLongitude(l.getLongitude());
            obj.getPoi().address = null;
            ((TextView) mView.findViewById(R.id.txt_details_subtitle)).setText(obj.getPoi().address);
            Toast.makeText(mParent, R.string.position_updated, Toast.LENGTH_LONG).show();
        }
    }

    public void chooseImage()
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mParent);
        builder.setTitle(R.string.choose_attach_type).setCancelable(true).setItems(R.array.attachment_type,
                (dialog, which) ->
                {
                    // Index 0 opens the document picker and index 1 the camera, so the order of
                    // R.array.attachment_type must match.
                    if (which == 0)
                    {
                        startDoc();
                    } else if (which == 1)
                    {
                        startPhoto();
                    }
                }).show();
    }

    /**
     * La activity "addressSelected()" resturna questa funzione nel caso si preme la X senza premere niente.
     */
    public void addressCancel()
    {
        // Restores obj from the snapshot of the click that started the operation. Check-in and
        // check-out were checked by that click, so toggle unchecks them and their data is cleared.
        // For a position change, restoring obj already undoes everything.
        obj = new Salesforce(old_obj);
        switch (mOperation)
        {
            case 0:
                //check in
                chk_details_checkin.toggle();
                txt_details_checkin.setText(mParent.getResources().getString(R.string.no_checkin));
                txt_details_checkout.setText(mParent.getResources().getString(R.string.no_checkout));
                //se il checkin verrà revocato verrà revocato anche il check out
                if (chk_details_checkout.isChecked())
                    chk_details_checkout.toggle();
                obj.setCheckin(null);
                obj.setCheckout(null);
                obj.setCheckOutLocation(null);
                obj.setCheckInLocation(null);
                break;
            case 1:
                //check out
                chk_details_checkout.toggle();
                obj.setCheckout(null);
                obj.setCheckOutLocation(null);
                txt_details_checkout.setText(mParent.getResources().getString(R.string.no_checkout));
                break;
            case 2:
                //non si fa nulla.
                break;
        }
    }

    /**
     * Modifica il Salesforce elaborato nella memoria globale.
     */
    public void applyChangesToCache()
    {
        // Does nothing but a toast unless something was edited. A copy of obj replaces the entry
        // at the current index, if that index is still inside the list.
        if (edited)
        {
            Salesforce saved = new Salesforce(obj);
            if (GlobalData.mSalesforces.size() > GlobalData.getCurrentSalesforcePos())
                GlobalData.mSalesforces.set(GlobalData.getCurrentSalesforcePos(), saved);
            else
                Toast.makeText(mParent, "ERRORE", Toast.LENGTH_SHORT).show();
            // Update anche i sf con stesso poi
            Stream.of(GlobalData.mSalesforces)
                    .filter((Salesforce s) -> s.getCodePoi() != null && s.getCodePoi().equals(obj.getCodePoi()))
                    .forEach((Salesforce s) ->
                    {
                        // Every record with the same POI code, including the one just stored, then
                        // points to the saved POI instance. When obj has no POI code, equals
                        // against null matches nothing and no record changes.
                        s.setPoi(saved.getPoi());
                    });

            edited = false;
            Toast.makeText(mParent, mParent.getResources().getString(R.string.saved_editing), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(mParent, mParent.getResources().getString(R.string.no_editing_to_save), Toast.LENGTH_SHORT).show();
    }

    /**
     * nasconde il layout con la mappa
     */
    public void hideLayoutMap()
    {
        // Restores the save item hidden by showLayoutMap; the menu must already exist.
        mView.findViewById(R.id.layout_mappa).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_salesforce_annulla).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_salesforce_ok).setVisibility(View.GONE);
        menu.findItem(R.id.action_save).setVisible(true);
    }

    /**
     * Mostra il layout con la mappa
     */
    public void showLayoutMap()
    {
        // The save item is hidden while the map is open, so a save cannot run before the marker is
        // confirmed or cancelled.
        mView.findViewById(R.id.layout_mappa).setVisibility(View.VISIBLE);
        menu.findItem(R.id.action_save).setVisible(false);
    }

    /**
     * Chiamata da quando viene premuto il tasto indietro del telefono.
     */
    public boolean goBack()
    {
        // Back closes the map first, then an open position dialog, and only then the page. It
        // always returns true, so the press counts as handled.
        if (mView.findViewById(R.id.layout_mappa).getVisibility() == View.VISIBLE)
        {
            hideLayoutMap();
        } else if (dialog_change != null)
        {
            destroyAndHideDialog();
        } else
        {
            // esci dalla pagina se edited è false altrimenti mostra un messaggio che chiede conferma
            if (edited)
            {
                // Confirming leaves without saving and without sending the refresh broadcast that
                // the unedited path sends.
                MaterialDialog.SingleButtonCallback onClickPos = (dialog, which) -> {
                    dialog.dismiss();
                    mParent.removeContent();
                };

                MaterialDialog.SingleButtonCallback onClickNeg = (dialog, which) -> dialog.dismiss();

                Functions.showDialog(mParent, mParent.getResources().getString(R.string.attenzione), mParent.getResources().getString(R.string.lost_editing),
                        mParent.getResources().getString(R.string.conferma), onClickPos,
                        mParent.getResources().getString(R.string.cancel), onClickNeg);
            } else
            {
                mParent.removeContent();
                // Send broadcast to show all items if back from change
                Intent returnIntent = new Intent();
                // The list screen gets the shared list size and EXTRA_FOR_CHANGE false through
                // this broadcast.
                returnIntent.setAction("get_salesforces_success");
                returnIntent.putExtra("salesforces_count", GlobalData.mSalesforces.size());
                returnIntent.putExtra("EXTRA_FOR_CHANGE", false);
                LocalBroadcastManager.getInstance(mParent).sendBroadcast(returnIntent);
            }
        }
        return true;
    }

    /**
     * serve per la webview di andoid
     */
    class jsInterface
    {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        jsInterface(Context c)
        {
            mContext = c;
        }

        @JavascriptInterface
        public void updateCoordinates(double lat, double lng)
        {
            // Only stores the values; they reach the POI when the map confirm button is pressed.
            newlat = lat;
            newlon = lng;
        }

        @JavascriptInterface
        public void showPoiAddress(String poiAddress)
        {
            newind = poiAddress;
            // The label must be changed on the UI thread, so the update is posted there, while the
            // field itself is set right away.
            mParent.runOnUiThread(() -> {
                TextView poi_indirizzo = mView.findViewById(R.id.poi_indirizzo);
                poi_indirizzo.setText(getString(R.string.address_param, poiAddress));
            });

        }
    }
}
