/*
 * Shows the cached salesforce entries from GlobalData as one list grouped under pinned date
 * sections, and drives the route actions in the toolbar menu. Web-service helpers are started from
 * menu items, buttons and dialogs, and their results come back only as local broadcasts. mReceiver
 * turns those broadcasts into a rebuilt adapter, changed menu visibility, toolbar subtitles or
 * dialogs. GlobalData.mSalesforces and GlobalData.mSalesforceRoutes are the shared state read on
 * every rebuild and menu update, and the routes list is set to null before it is fetched again.
 * The menu saved in onCreateOptionsMenu is dereferenced by refresh and by the receiver, so it must
 * exist before those run.
 */
package it.startit.fleet2track;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import it.startit.fleet2track.beans.Salesforce;
import it.startit.fleet2track.beans.SalesforceRoute;
import it.startit.fleet2track.datasources.WSAssignRoute;
import it.startit.fleet2track.datasources.WSGetPlates;
import it.startit.fleet2track.datasources.WSGetSalesforceRoutes;
import it.startit.fleet2track.datasources.WSGetSalesforces;
import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;
import it.startit.fleet2track.util.PinnedSectionListView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class SalesforceListFragment extends Fragment {
    /**
     * Host activity, cast once in onCreateView; every web-service call, dialog and resource lookup
     * goes through it.
     */
    private FragmentChangeActivity parent;
    private PinnedSectionListView swipeListView;
    private AdapterSalesForcesList adapter;
    private RelativeLayout emptyView;
    private TextView emptyViewTxt;
    /**
     * Kept from onCreateOptionsMenu so broadcasts and refresh can show or hide route items after
     * the menu is built.
     */
    private Menu menu;

    public SalesforceListFragment() {
        // Retaining the instance keeps fields such as adapter and lastVisibleItem across
        // configuration changes, while onCreateView still runs again for each new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = (FragmentChangeActivity) getActivity();

        View rootView = inflater.inflate(R.layout.fragment_salesforce_list, container, false);
        setHasOptionsMenu(true);

        emptyView = rootView.findViewById(R.id.layout_empty_sales_list);
        emptyViewTxt = rootView.findViewById(R.id.txt_empty_sales_list);

        swipeListView = rootView.findViewById(android.R.id.list);
        swipeListView.setChoiceMode(PinnedSectionListView.CHOICE_MODE_MULTIPLE_MODAL);


        // With no cached entries, plates and salesforces are requested and the list is built later
        // when get_salesforces_success arrives; otherwise the adapter is built straight from
        // GlobalData.
        if ((GlobalData.mSalesforces == null) || (GlobalData.mSalesforces.size() <= 0)) {
            new WSGetPlates().getPlates(parent);
            new WSGetSalesforces().getSalesforces(parent, false, Calendar.getInstance(), true);
        } else {
            adapter = new AdapterSalesForcesList(parent);
            swipeListView.setAdapter(adapter);
            try {
                // firstVisiblePos is the adapter index of the chosen section plus one. For
                // sections d1 and d2 with two entries under d1, d2 sits at adapter index 3,
                // firstVisiblePos is 4 and the selection is list position 3; any exception falls
                // back to the first row.
                swipeListView.setSelection(adapter.getFirstVisiblePosition() - 1);
            } catch (Exception e) {
                swipeListView.setSelection(0);
            }
            showEmptyView(false);
        }

        // The lambda parameter named parent shadows the field, hence the qualified reference. The
        // header button takes list position 0, so the adapter index is position minus one; header
        // and footer clicks give index -1 or one past the end, and that exception is swallowed.
        swipeListView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                if (adapter.getItemViewType(position - 1) == Item.ITEM) {
                    Functions.showBottomSheet(SalesforceListFragment.this.parent, adapter.getItem(position - 1).arrayPosition);
                }
            } catch (Exception e) {
                //
            }
        });

        Button buttonNext = new Button(parent);
        buttonNext.setText(R.string.load_next);
        // Both next buttons pass false and both previous buttons pass true; the empty-view copies
        // keep paging available while the list itself is hidden.
        buttonNext.setOnClickListener(v -> new WSGetSalesforces().getSalesforces(parent, false, Calendar.getInstance()));

        View buttonNextEmptyView = rootView.findViewById(R.id.btn_next_empty_view);
        buttonNextEmptyView.setOnClickListener(v -> new WSGetSalesforces().getSalesforces(parent, false, Calendar.getInstance()));

        swipeListView.addFooterView(buttonNext);

        Button buttonPreviouws = new Button(parent);
        buttonPreviouws.setText(R.string.load_previous);
        buttonPreviouws.setOnClickListener(v -> new WSGetSalesforces().getSalesforces(parent, true, Calendar.getInstance()));

        View buttonPrevEmptyView = rootView.findViewById(R.id.btn_prev_empty_view);
        buttonPrevEmptyView.setOnClickListener(v -> new WSGetSalesforces().getSalesforces(parent, true, Calendar.getInstance()));

        swipeListView.addHeaderView(buttonPreviouws);


        // Every action handled in onReceive is listed here; an action left out of the filter never
        // reaches the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("get_salesforces_success");
        filter.addAction("get_salesforces_failed");

        filter.addAction("GET_SALESFORCE_ROUTES_SUCCESS");
        filter.addAction("GET_SALESFORCE_ROUTES_FAILED");
        filter.addAction("GET_PLATES_FAILED");

        filter.addAction("ASSIGN_ROUTE_LEAVE_FAILED");
        filter.addAction("ASSIGN_ROUTE_LEAVE_SUCCESS");

        filter.addAction("ASSIGN_ROUTE_SET_SUCCESS");
        filter.addAction("ASSIGN_ROUTE_SET_FAILED");

        filter.addAction("CHANGE_PLATE_ROUTE_SUCCESS");
        filter.addAction("CHANGE_PLATE_ROUTE_FAILED");

        // Unregistering first keeps a single registration when onCreateView runs again on the
        // retained instance.
        LocalBroadcastManager.getInstance(parent).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(parent).registerReceiver(
                mReceiver, filter);

        return rootView;
    }

    /**
     * Reloads salesforces from the current time with two extra true flags compared with the
     * start-up call; the result arrives as a get_salesforces_success broadcast.
     */
    public void getSalesforce() {
        new WSGetSalesforces().getSalesforces(parent, false, Calendar.getInstance(), true, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_daily_route) {
            Functions.showRadioButtonDialog(parent);
            return true;

        } else if (id == R.id.action_choose_salesforce_route) {
            // Only the hour is reset to midnight; minutes and seconds keep their current values.
            // Routes are requested alongside and come back through GET_SALESFORCE_ROUTES_SUCCESS.
            Calendar calendarFrom = Calendar.getInstance();
            calendarFrom.set(Calendar.HOUR_OF_DAY, 0);

            new WSGetSalesforces().getSalesforces(parent, true, calendarFrom);

            new WSGetSalesforceRoutes().getRoutes(parent, false, false, false);

            return true;

        } else if (id == R.id.action_leave_salesforce_route) {
            MaterialDialog.SingleButtonCallback leaveRoute = (dialog, which) -> {
                dialog.dismiss();

                // Leaving targets the first route that is mine and not finished; the anyMatch
                // guard gives findFirst().get() a value, and nothing is sent when the list is null
                // or no such route exists.
                if (GlobalData.mSalesforceRoutes != null && GlobalData.mSalesforceRoutes.stream().anyMatch(route -> route.isMine() && !route.isFinish())) {
                    new WSAssignRoute().leave(parent,
                            GlobalData.mSalesforceRoutes.stream().filter(route -> route.isMine() && !route.isFinish()).findFirst().get().getCode());
                }
            };

            Functions.showDialog(parent, R.string.leave_salesforce_route, R.string.confirm_leave_salesforce_route,
                    R.string.conferma, leaveRoute, R.string.cancel, (dialog, which) -> dialog.dismiss());
            return true;

        } else if (id == R.id.action_change_plate_salesforce_route) {
            Functions.showRouteChoiceDialogChangePlate(getContext());
            return true;
        } else if (id == R.id.action_refresh) {
            // true lets refreshSalesforces show its change dialog; the broadcast handlers call
            // refresh(false).
            refresh(true);
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the adapter from GlobalData while trying to keep the same entry at the top of the
     * list.
     */
    private void notifyDatasetChanged() {

        try {
            if (adapter != null) {
                // The id of the top entry is saved before the adapter is replaced; when the header
                // button is the top row, getItem(-1) throws and the earlier lastVisibleItem stays.
                lastVisibleItem = adapter.getFirstItemShownPosition();
            }
        } catch (Exception e) {
            //
        }

        // The constructor runs generateDataset, which turns lastVisibleItem into lastVisiblePos
        // and clears it.
        adapter = new AdapterSalesForcesList(parent);
        swipeListView.setAdapter(adapter);

        // lastVisiblePos is adapter index plus one, which equals the list position once the header
        // row is counted; it is 0 when no entry matched.
        swipeListView.setSelection(adapter.getLastVisiblePosition());

        showEmptyView((GlobalData.mSalesforces == null) || (GlobalData.mSalesforces.isEmpty()));

    }

    /**
     * Starts a salesforce refresh and, without waiting for its reply, sets menu items and subtitle
     * from the routes already cached.
     */
    private void refresh(boolean showcahngeDialog) {
        new WSGetSalesforces().refreshSalesforces(parent, true, showcahngeDialog);

        // With a one-item menu or no cached routes the menu is left alone; the leave handlers null
        // the routes before calling this, so the visibility they just set survives.
        if ((menu.size() == 1) || (GlobalData.mSalesforceRoutes == null) || (GlobalData.mSalesforceRoutes.size() <= 0))
            return;

        // A route that is mine and unfinished means one is assigned: leave is shown, change plate
        // only without a distributor, and choose is hidden; otherwise the reverse, and the
        // subtitle is cleared.
        if (GlobalData.mSalesforceRoutes.stream().anyMatch(route -> route.isMine() && !route.isFinish())) {
            menu.findItem(R.id.action_leave_salesforce_route).setVisible(true);
            if (!GlobalData.clientHasDistributor) {
                menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(true);
            }
            menu.findItem(R.id.action_choose_salesforce_route).setVisible(false);

            if (GlobalData.mSalesforceRoutes.stream().anyMatch(route -> route.isMine() && !route.isFinish())) {
                parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.mSalesforceRoutes.stream().filter(route -> route.isMine() && !route.isFinish()).findFirst().get().getFullDescription()));
            } else {
                parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.getMySalesforceRoute().getFullDescription()));
            }
        } else {
            menu.findItem(R.id.action_choose_salesforce_route).setVisible(true);

            menu.findItem(R.id.action_leave_salesforce_route).setVisible(false);
            menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(false);
            parent.setToolbarSubtitle(null);
        }
    }

    /**
     * The message names the date range from GlobalData.mInterval; any failure building it, such as
     * a null interval, falls back to the plain no-salesforces text.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            try {
                String text = getString(R.string.no_salesforces_date_range,
                        Constants.GUI_DATE_FORMAT.format(GlobalData.mInterval.start.getTime()),
                        Constants.GUI_DATE_FORMAT.format(GlobalData.mInterval.end.getTime()));

                emptyViewTxt.setText(text);
            } catch (Exception e) {
                emptyViewTxt.setText(R.string.no_salesforces);
            }
            emptyView.setVisibility(View.VISIBLE);
            swipeListView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            swipeListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing before inflating keeps items from piling up when the menu is rebuilt.
        menu.clear();
        this.menu = menu;

        inflater.inflate(R.menu.menu_agenda, menu);

        if (GlobalData.clientHasDistributor) {
            menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(false);
        }

        // checkToolbarTutorial returns true when it has just scheduled the toolbar tutorial; the
        // drawer tutorial then starts from that sequence's listener instead.
        if (!checkToolbarTutorial()) { // toolbar tutorial already done: check the drawer tutorial
            parent.checkDrawerMenuTutorial();
        }
    }

    /**
     * The outcome arrives as GET_SALESFORCE_ROUTES_SUCCESS or GET_SALESFORCE_ROUTES_FAILED.
     */
    public void getSalesforceRoutes() {
        new WSGetSalesforceRoutes().getRoutes(parent, false, true, true, true);
    }

    /**
     * Id of the entry shown first before a rebuild; generateDataset consumes it and sets it back
     * to null once it finds the match.
     */
    private String lastVisibleItem = null;

    /**
     * Flattens GlobalData.mSalesforces into Item rows: one section row per distinct date, each
     * followed by the entries with that date.
     */
    class AdapterSalesForcesList extends ArrayAdapter<Item> implements PinnedSectionListView.PinnedSectionListAdapter {
        private final LayoutInflater mInflater;
        /**
         * Both stay -1 until generateDataset finds a match; their getters map -1 to 0.
         */
        int firstVisiblePos = -1;
        int lastVisiblePos = -1;
        List<String> sections;

        AdapterSalesForcesList(Context context) {
            super(context, R.layout.customrow_salesforce_list_item);
            sections = null;
            mInflater = LayoutInflater.from(context);
            prepareSections();
            generateDataset();
        }

        int getFirstVisiblePosition() {
            return firstVisiblePos == -1 ? 0 : firstVisiblePos;
        }

        String getFirstItemShownPosition() {
            // Subtracts the header row from the list's first visible position to get an adapter
            // index, then returns the id of the GlobalData entry at that row's arrayPosition.
            return GlobalData.mSalesforces != null ? GlobalData.mSalesforces.get(getItem(swipeListView.getFirstVisiblePosition() - 1).arrayPosition).getId() : null;
        }

        int getLastVisiblePosition() {
            return lastVisiblePos == -1 ? 0 : lastVisiblePos;
        }

        protected void onSectionAdded(Item section, int sectionPosition) {
        }

        /**
         * Section order follows first appearance in mSalesforces and entries keep their array
         * order; each section scans the whole array, so the work is sections times entries.
         */
        void generateDataset() {
            clear();

            final int sectionsNumber = sections.size();
            int globalPosition = 0;
            int sectionPosition = 0, listPosition = 0;

            for (char i = 0; i < sectionsNumber; i++) {

                String sectionTitle = sections.get(i);
                Calendar todayCal = Calendar.getInstance();

                // Today's and yesterday's titles are replaced by localized words; getView compares
                // with the today text to highlight that header.
                if (sectionTitle.equals(Constants.GUI_DATE_FORMAT.format(todayCal.getTime()))) {
                    sectionTitle = getString(R.string.today);
                } else {
                    todayCal.add(Calendar.DAY_OF_MONTH, -1);

                    if (sectionTitle.equals(Constants.GUI_DATE_FORMAT.format(todayCal.getTime()))) {
                        sectionTitle = getString(R.string.yesterday);
                    }
                }

                Item section = new Item(Item.SECTION, sectionTitle, null);
                section.sectionPosition = sectionPosition;
                section.listPosition = listPosition++;

                onSectionAdded(section, sectionPosition);

                add(section);

                globalPosition++;

                // Matching uses the raw date string, not the relabelled title, so today's section
                // still matches. globalPosition was already incremented, giving adapter index plus
                // one.
                if (firstVisiblePos == -1 && sections.get(i).equals(getFirstVisibleDate()))
                    firstVisiblePos = globalPosition;

                if (GlobalData.mSalesforces != null) {

                    for (int j = 0; j < GlobalData.mSalesforces.size(); j++) {

                        Salesforce event = GlobalData.mSalesforces.get(j);

                        if (Constants.GUI_DATE_FORMAT.format(event.getTodo()).equals(sections.get(i))) {

                            Item salesItem = new Item(Item.ITEM, null, event);
                            salesItem.sectionPosition = sectionPosition;
                            salesItem.listPosition = listPosition++;
                            // arrayPosition indexes GlobalData.mSalesforces and is read by the
                            // click handler and getFirstItemShownPosition; section rows leave it
                            // at 0.
                            salesItem.arrayPosition = j;
                            add(salesItem);

                            globalPosition++;
                            // The first entry whose id equals the saved one sets the position, and
                            // clearing lastVisibleItem stops later rebuilds from reusing it.
                            if (lastVisibleItem != null && lastVisibleItem.equals(event.getId())) {
                                lastVisiblePos = globalPosition;
                                lastVisibleItem = null;
                            }
                        }
                    }
                }
                sectionPosition++;
            }
        }

        /**
         * Chooses the latest section date not after today's start, with hour, minute and second
         * zeroed. Example: sections for the 3rd, 5th and 9th with today the 7th give the 5th. When
         * none qualifies, today's date is formatted instead.
         */
        private String getFirstVisibleDate() {
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            Date nowDate = now.getTime();

            Date current = null;
            for (String date : sections) {
                Date date2;

                try {
                    date2 = Constants.GUI_DATE_FORMAT.parse(date);
                } catch (ParseException e) {
                    date2 = null;
                    Log.e("getFirstVisibleDate", e.toString());
                }

                if (date2.compareTo(nowDate) <= 0 && (current == null || date2.compareTo(current) > 0))
                    current = date2;
            }

            return Constants.GUI_DATE_FORMAT.format(current != null ? current : nowDate);
        }

        protected void prepareSections() {
            sections = new ArrayList<>();

            if (GlobalData.mSalesforces == null)
                return;

            for (Salesforce event : GlobalData.mSalesforces) {
                String section = Constants.GUI_DATE_FORMAT.format(event.getTodo());

                if (!sections.contains(section))
                    sections.add(section);
            }
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Section rows are the ones PinnedSectionListView keeps pinned while scrolling.
            return viewType == Item.SECTION;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Section rows report -1, the value AdapterView treats as ITEM_VIEW_TYPE_IGNORE, so
            // they are kept out of view recycling.
            return getItem(position).type;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and the ViewGroup parameter named parent
            // shadows the field, hence the qualified references below.
            Item item = getItem(position);
            View view = null;

            if (item.type == Item.SECTION) {
                view = mInflater.inflate(R.layout.customrow_salesforce_list_header, null);

                TextView sectionTitle = view.findViewById(R.id.txt_section_title);
                sectionTitle.setText(item.toString());

                // Compared with the same string generateDataset stored, so only today's header
                // gets the dark red background.
                if (item.section_title.equals(getString(R.string.today))) {
                    sectionTitle.setTextColor(SalesforceListFragment.this.parent.getResources().getColor(R.color.toolbar_text));
                    sectionTitle.setBackgroundColor(SalesforceListFragment.this.parent.getResources().getColor(R.color.f2t_dark_red));
                } else {
                    sectionTitle.setBackgroundColor(SalesforceListFragment.this.parent.getResources().getColor(R.color.event_color_1));
                }

            } else {
                view = mInflater.inflate(R.layout.customrow_salesforce_list_item, null);

                Salesforce salesForce = item.getSalesForce();

                TextView rowTitle = view.findViewById(R.id.txt_row_title);
                rowTitle.setText(salesForce.getPoi() != null ? salesForce.getPoi().name : "-");

                TextView rowAddress = view.findViewById(R.id.txt_row_address);
                rowAddress.setText(salesForce.getPoi() != null ? salesForce.getPoi().address : "");

                @SuppressLint("SetTextI18n") TextView rowHours = view.findViewById(R.id.txt_row_hours);

                if (GlobalData.clientHasDistributor) {
                    if (salesForce.getCheckin() != null)
                        rowHours.setText(Constants.GUI_TIME_FORMAT.format(salesForce.getCheckin()));
                    else
                        rowHours.setText("(" + salesForce.getPriority() + ")");
                } else {
                    rowHours.setText(Constants.GUI_TIME_FORMAT.format(salesForce.getTodo()));
                }

                // The entry's getColor() is passed to getResources().getColor, so it is a color
                // resource id; SRC_IN tints the image with that color.
                ImageView rowColor = view.findViewById(R.id.img_color_sales);
                rowColor.setColorFilter(getResources().getColor(salesForce.getColor()),
                        PorterDuff.Mode.SRC_IN);
            }

            return view;
        }
    }

    /**
     * One adapter row: a section header carrying a title, or an entry carrying a Salesforce and
     * its index in the global array.
     */
    static class Item {
        static final int ITEM = 0;
        static final int SECTION = -1;
        final int type;
        final String section_title;
        final Salesforce salesForce;

        /**
         * sectionPosition is the index of the row's section; listPosition counts rows in order,
         * sections included.
         */
        int sectionPosition;
        int listPosition;
        int arrayPosition;

        Item(int type, String section_title, Salesforce salesForce) {
            this.type = type;
            this.section_title = section_title;
            this.salesForce = salesForce;
        }

        Salesforce getSalesForce() {
            return salesForce;
        }

        @NonNull
        @Override
        public String toString() {
            return section_title;
        }
    }

    /**
     * Each action is compared against string constants, and a null action is ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;

            // The list is rebuilt before cached routes are dropped and fetched again;
            // EXTRA_FOR_CHANGE defaults to true and is passed on to getRoutes.
            if (intent.getAction().equals("get_salesforces_success")) {
                notifyDatasetChanged();

                // get salesforce routes
                GlobalData.mSalesforceRoutes = null;

                boolean forChange = intent.getBooleanExtra("EXTRA_FOR_CHANGE", true);

                new WSGetSalesforceRoutes().getRoutes(parent, false, false, true, forChange);
            } else if (intent.getAction().equals("get_salesforces_failed")) {
                Functions.showWarningDialog(parent, parent.getResources().getString(R.string.download_failed));

            } else if (intent.getAction().equals("GET_SALESFORCE_ROUTES_SUCCESS")) {
                // Routes are applied only when the menu has more than one item and the route list
                // is not empty.
                if ((menu.size() > 1) && (GlobalData.mSalesforceRoutes != null) && (GlobalData.mSalesforceRoutes.size() > 0)) {

                    if (GlobalData.mSalesforceRoutes.stream().anyMatch(route -> route.isMine() && !route.isFinish())) {
                        menu.findItem(R.id.action_leave_salesforce_route).setVisible(true);
                        if (!GlobalData.clientHasDistributor) {
                            menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(true);
                        }
                        menu.findItem(R.id.action_choose_salesforce_route).setVisible(false);

                        if (GlobalData.mSalesforceRoutes.stream().anyMatch(route -> route.isMine() && !route.isFinish())) {
                            parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.mSalesforceRoutes.stream().filter(route -> route.isMine() && !route.isFinish()).findFirst().get().getFullDescription()));
                        } else {
                            parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.getMySalesforceRoute().getFullDescription()));
                        }
                    } else {

                        if (menu.size() > 1) {
                            menu.findItem(R.id.action_choose_salesforce_route).setVisible(true);

                            menu.findItem(R.id.action_leave_salesforce_route).setVisible(false);
                            menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(false);

                            boolean forChange = intent.getBooleanExtra("EXTRA_FOR_CHANGE", true);
                            boolean askConfirmation = intent.getBooleanExtra("EXTRA_ASK_CONFIRMATION", false);

                            // With no assigned route, the choice dialog opens only if
                            // EXTRA_FOR_CHANGE is set and at least one route is available;
                            // EXTRA_ASK_CONFIRMATION, default false, is handed to it.
                            if (forChange && GlobalData.mSalesforceRoutes.stream().anyMatch(SalesforceRoute::isAvailable))
                                Functions.showRouteChoiceDialog(parent, askConfirmation);

                            parent.setToolbarSubtitle(null);
                        }
                    }
                }

            } else if (intent.getAction().equals("GET_SALESFORCE_ROUTES_FAILED")) {
                // The retry dialog appears only when EXTRA_ASK_CONFIRMATION is false or absent.
                boolean askConfirmation = intent.getBooleanExtra("EXTRA_ASK_CONFIRMATION", false);

                if (!askConfirmation) {
                    MaterialDialog.SingleButtonCallback retryCallback = (dialog, which) -> {
                        dialog.dismiss();

                        // retry get plates
                        new WSGetPlates().getPlates(SalesforceListFragment.this.parent);

                        // Retry reloads plates, then salesforces from this morning's hour with the
                        // same extra flag used at start-up.
                        Calendar calendarFrom = Calendar.getInstance();
                        calendarFrom.set(Calendar.HOUR_OF_DAY, 0);

                        // retry get salesforces
                        new WSGetSalesforces().getSalesforces(SalesforceListFragment.this.parent, true, calendarFrom, true);
                    };

                    Functions.showDialog(SalesforceListFragment.this.parent, R.string.unexpected_error, R.string.get_salesforce_route_failed,
                            R.string.retry, retryCallback, R.string.cancel, (dialog, which) -> dialog.dismiss());
                }

            } else if (intent.getAction().equals("GET_PLATES_FAILED")) {

                //show update plates failed dialog
                MaterialDialog.SingleButtonCallback retryCallback = (dialog, which) -> {
                    dialog.dismiss();

                    // retry get plates
                    new WSGetPlates().getPlates(SalesforceListFragment.this.parent);
                };

                // The plate failure uses the route-failure message and retries only the plates.
                Functions.showDialog(SalesforceListFragment.this.parent, R.string.unexpected_error, R.string.get_salesforce_route_failed,
                        R.string.retry, retryCallback, R.string.cancel, (dialog, which) -> dialog.dismiss());

            } else if (intent.getAction().equals("ASSIGN_ROUTE_SET_SUCCESS")) {

                // Plates are reloaded after an assignment, and the menu is switched to the
                // assigned state before refresh(false) reapplies it from cached routes.
                new WSGetPlates().getPlates(SalesforceListFragment.this.parent);
                parent.showSnackBar(R.string.assign_salesforce_route_success);

                menu.findItem(R.id.action_leave_salesforce_route).setVisible(true);
                if (!GlobalData.clientHasDistributor)
                    menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(true);
                menu.findItem(R.id.action_choose_salesforce_route).setVisible(false);

                refresh(false);

                // When no cached route is mine and unfinished, the subtitle comes from
                // GlobalData.getMySalesforceRoute. The choice dialog closes only on success;
                // failures keep it open and call notifyChangesRouteChoiceDialog.
                if (GlobalData.mSalesforceRoutes.stream().anyMatch(route -> route.isMine() && !route.isFinish())) {
                    parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.mSalesforceRoutes.stream().filter(route -> route.isMine() && !route.isFinish()).findFirst().get().getFullDescription()));
                } else {
                    parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.getMySalesforceRoute().getFullDescription()));
                }

                Functions.dismissRouteChoiceDialog();

            } else if (intent.getAction().equals("ASSIGN_ROUTE_SET_FAILED")) {

                Functions.showWarningDialog(parent, parent.getResources().getString(R.string.assign_salesforce_route_failed));
                Functions.notifyChangesRouteChoiceDialog();

            } else if (intent.getAction().equals("ASSIGN_ROUTE_LEAVE_SUCCESS")) {

                // reset gd
                GlobalData.mSalesforceRoutes = null;

                // Routes were nulled first, so refresh(false) returns right after requesting
                // salesforces and the no-route menu state set here stays.
                Functions.showWarningDialog(parent, parent.getResources().getString(R.string.leave_salesforce_route_success));

                menu.findItem(R.id.action_leave_salesforce_route).setVisible(false);
                menu.findItem(R.id.action_change_plate_salesforce_route).setVisible(false);
                menu.findItem(R.id.action_choose_salesforce_route).setVisible(true);

                refresh(false);

                parent.setToolbarSubtitle(null);

            } else if (intent.getAction().equals("ASSIGN_ROUTE_LEAVE_FAILED")) {

                // reset gd
                GlobalData.mSalesforceRoutes = null;

                // The nulled routes again make refresh stop early, so menu items keep their
                // current visibility.
                Functions.showWarningDialog(parent, parent.getResources().getString(R.string.leave_salesforce_route_failed));

                refresh(false);

            } else if (intent.getAction().equals("CHANGE_PLATE_ROUTE_SUCCESS")) {
                parent.showSnackBar(R.string.change_plate_salesforce_route_success);

                // A plate change keeps the same route, so only the subtitle is updated and the
                // menu is untouched.
                if (GlobalData.mSalesforceRoutes.stream().anyMatch(route -> route.isMine() && !route.isFinish())) {
                    parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.mSalesforceRoutes.stream().filter(route -> route.isMine() && !route.isFinish()).findFirst().get().getFullDescription()));
                } else {
                    parent.setToolbarSubtitle(Objects.requireNonNull(GlobalData.getMySalesforceRoute().getFullDescription()));
                }

                Functions.dismissRouteChoiceDialog();
            } else if (intent.getAction().equals("CHANGE_PLATE_ROUTE_FAILED")) {
                Functions.showWarningDialog(parent, parent.getResources().getString(R.string.change_plate_salesforce_route_failed));
                Functions.notifyChangesRouteChoiceDialog();
            }
        }
    };

    /*
     *******************************
     * TUTORIAL
     *******************************
     */
    public boolean checkToolbarTutorial() {

        if (Functions.getBooleanFromPrefs(GlobalData.prefs, "PREFS_TUTORIAL_SALESFORCE_TOOLBAR")) {
            // tutorial already done

            return false;
        }

        // The tutorial is marked done before it is shown, so it runs once even if it is cancelled
        // or fails.
        Functions.putBooleanInPrefs(parent, "PREFS_TUTORIAL_SALESFORCE_TOOLBAR", true);

        final Handler handler = new Handler(Looper.getMainLooper());
        // Posting 300 ms later on the main looper lets the toolbar lay out its menu items before
        // TapTarget looks them up; any error is only logged.
        handler.postDelayed(() -> {
            try {
                TapTargetSequence tapTargetSequence = getToolbarMenuTutorial();
                tapTargetSequence.start();
            } catch (Exception e) {
                Log.e("", e.toString());
            }
        }, 300);

        return true;
    }

    /**
     * A single-target sequence on the daily-route item; finishing or cancelling it starts the
     * drawer tutorial, and cancelable(false) keeps taps outside the target from cancelling it.
     */
    private TapTargetSequence getToolbarMenuTutorial() {
        List<TapTarget> targetList = new ArrayList<>();

        targetList.add(TapTarget.forToolbarMenuItem(parent.getToolbar(), R.id.action_daily_route,
                getString(R.string.daily_route), getString(R.string.daily_route_hint))
                .dimColor(R.color.black_overlay).outerCircleColor(R.color.f2t_dark_red)
                .targetCircleColor(R.color.f2t_red).cancelable(false).transparentTarget(true)
                .descriptionTextColor(android.R.color.white).textColor(android.R.color.white).id(0));

        return new TapTargetSequence(parent).targets(targetList).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                parent.checkDrawerMenuTutorial();
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                parent.checkDrawerMenuTutorial();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreateView is removed here when the fragment is destroyed.
        LocalBroadcastManager.getInstance(parent).unregisterReceiver(mReceiver);
    }

    /**
     * Returns true, meaning the back press was handled, after dismissing the bottom sheet when
     * Functions.dialog is showing; false leaves back handling to the caller.
     */
    public boolean goBack() {
        if(Functions.dialog != null && Functions.dialog.isShowing()){
            Functions.dismissBottomSheet();
            return true;
        }

        return false;
    }
}
