/*
 * Decides where the app starts after the splash screen, once location permissions (plus
 * notification permission on Android 13 and later) are granted. A user who is not signed up is
 * sent to the main activity after a short delay. A signed-up user either enters directly, goes
 * through an online login and then a group fetch, or, in the car-sharing flavor without
 * connectivity, gets cached data and an offline login dialog. Web service replies arrive as local
 * broadcasts handled by mReceiver, and results are shared through GlobalData static fields.
 */
package it.startit.fleet2track;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;

import it.startit.fleet2track.database.TBHistoryEvent;
import it.startit.fleet2track.database.TBOfflineLogin;
import it.startit.fleet2track.database.TBVehiclesCarSharing;
import it.startit.fleet2track.database.viewmodel.VMHistoryEvent;
import it.startit.fleet2track.database.viewmodel.VMOfflineLogin;
import it.startit.fleet2track.database.viewmodel.VMVehiclesCarSharing;
import it.startit.fleet2track.datasources.WSGetGroups;
import it.startit.fleet2track.datasources.WSLogin;
import it.startit.fleet2track.util.CustomExceptionHandler;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.util.ArrayList;
import java.util.List;

public class SplashscreenActivity extends Activity{

    private MaterialDialog loginDialog;
    /**
     * Extra login attempts allowed after a failure: starting from 2, up to three requests are sent
     * before the error dialog, and it is set back to 2 when giving up.
     */
    private int retry_count = 2;

    private VMVehiclesCarSharing vehiclesCarSharingViewModel;
    private VMOfflineLogin offLineLoginViewModel;
    private VMHistoryEvent historyEventViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before any other setup so crashes during the rest of startup also reach the
        // custom handler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        // Window features must be requested before setContentView, which Android enforces by
        // throwing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_splashscreen);

        // Registered before loadData can start a login, so the reply broadcasts from the login and
        // group requests cannot arrive unheard.
        IntentFilter filter = new IntentFilter();
        filter.addAction("login_success");
        filter.addAction("login_failed");
        filter.addAction("login_register_device");
        filter.addAction("getgroups_failed");
        filter.addAction("getgroups_success");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        List<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // When every listed permission is already granted, loading starts at once; otherwise the
        // permissions card is shown and loading waits for the button or the permission result
        // callback.
        if (Functions.isPermissionGranted(this, permissionsList, 102, false)) {
            loadData();
        } else {
            findViewById(R.id.cardViewSplashMissingPermissions).setVisibility(View.VISIBLE);

            findViewById(R.id.btn_splash_permissions).setOnClickListener(view -> {
                // Rechecks with request code 102; if it reports a grant, loading starts here,
                // otherwise it is left to onRequestPermissionsResult.
                if(Functions.isPermissionGranted(SplashscreenActivity.this,permissionsList,102)){
                    loadData();
                }
            });

            findViewById(R.id.btn_splash_privacy).setOnClickListener(view -> {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.vehicle-app.example/privacy-policy/"));
                startActivity(i);
            });

        }

        ((ImageView)findViewById(R.id.img_logo)).startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first entry of the results is inspected and requestCode is not compared, so a
        // grant of fine location alone hides the card and starts loading.
        if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            findViewById(R.id.cardViewSplashMissingPermissions).setVisibility(View.GONE);
            loadData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // observeForever observers are not bound to the lifecycle, so they must be removed here to
        // stop them reaching this finished activity; the null checks cover paths where loadData
        // never created the view models.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        if(offLineLoginViewModel!=null) {
            offLineLoginViewModel.getAllOfflineLoginFromVm().removeObserver(observerOfflineLogin);
        }
        if(vehiclesCarSharingViewModel!=null) {
            vehiclesCarSharingViewModel.getAllVehiclesCarSharingFromVm().removeObserver(observerVehiclesCarSharing);

        }
        if(historyEventViewModel!=null){
            historyEventViewModel.getAllHistoryEvent().removeObserver(observerHistoryEvent);
        }
    }

    /**
     * Forwards the unread-notifications flag (false when absent) and any notification string, then
     * finishes so back navigation does not return to the splash.
     */
    public void enterApp() {
        final Intent fragmentChangeActivity = new Intent(this, FragmentChangeActivity.class);
        fragmentChangeActivity.putExtra("openUnreadNotifications", getIntent().getBooleanExtra("openUnreadNotifications", false));
        if(getIntent().hasExtra("notification")){
            fragmentChangeActivity.putExtra("notification", getIntent().getStringExtra("notification"));
        }
        fragmentChangeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(fragmentChangeActivity);
        finish();
    }

    /**
     * Routes each login and group-fetch broadcast to the next step of startup; intents without an
     * action are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {

            if (intent.getAction() != null) {
                if (intent.getAction().equals("login_success")) {
                    getGroups();
                }
                else if (intent.getAction().equals("login_failed")) {
                    // Trace: first failure 2 to 1 and retry, second 1 to 0 and retry, third
                    // failure falls to the dialog branch.
                    if (retry_count > 0) {
                        retry_count--;
                        callLogin();
                    } else {
                        retry_count = 2;
                        // Global session data is cleared before the dialog, yet confirming it
                        // still enters the app.
                        GlobalData.resetData();
                        String msg = intent.getStringExtra("errorMsg");
                        MaterialDialog.SingleButtonCallback onPositive = (dialog, which) -> {
                            dialog.dismiss();
                            enterApp();
                        };
                        // Uses the server error text when the errorMsg extra is present, else a
                        // generic invalid-data message.
                        Functions.showDialog(SplashscreenActivity.this, getResources().getString(R.string.attenzione),msg == null ? getResources().getString(R.string.dati_non_validi): msg,getResources().getString(R.string.ok), onPositive, "", null);
                    }
                } else if (intent.getAction().equals("login_register_device")) {
                    // Stored preferences and cache are wiped before entering the app.
                    Functions.deletePrefsAndCache(SplashscreenActivity.this);
                    enterApp();
                } else if (intent.getAction().equals("getgroups_success")) {
                    //Se non ho errori vado avanti
                    enterApp();
                } else if (intent.getAction().equals("getgroups_failed")) {
                    // A group fetch failure is reported but does not block entry; OK still opens
                    // the app.
                    MaterialDialog.SingleButtonCallback onPositive = (dialog, which) -> {
                        dialog.dismiss();
                        enterApp();
                    };
                    Functions.showDialog(SplashscreenActivity.this, getResources().getString(R.string.attenzione),getResources().getString(R.string.unexpected_error) ,getResources().getString(R.string.ok), onPositive, "", null);
                }
            }
        }
    };

    public void getGroups() {
        new WSGetGroups().getGroups(this);
    }

    public void loadData() {
        if(Functions.isUserSignedUp(this)) {
            // Only the car-sharing flavor has an offline path; it is taken when either the network
            // check or the internet check fails.
            if (Functions.isFlavorCarSharing() && (!Functions.isNetworkAvailable(SplashscreenActivity.this) || !Functions.internetIsConnected())) {
                // The factory's create builds fresh instances that are not retained by this
                // activity, which is why onDestroy removes their observers explicitly.
                vehiclesCarSharingViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(VMVehiclesCarSharing.class);
                offLineLoginViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(VMOfflineLogin.class);
                historyEventViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(VMHistoryEvent.class);

                historyEventViewModel.getAllHistoryEvent().observeForever(observerHistoryEvent);

                try {
                    // The offline login observer drives the next step: a cached record opens the
                    // offline dialog, none falls back to callLogin.
                    vehiclesCarSharingViewModel.getAllVehiclesCarSharingFromVm().observeForever(observerVehiclesCarSharing);
                    offLineLoginViewModel.getAllOfflineLoginFromVm().observeForever(observerOfflineLogin);
                } catch (Exception e) {
                    String err =e.toString();
                }

            } else {
                // A client code already held in GlobalData skips the login request.
                if (GlobalData.clientCode != null && GlobalData.clientCode.length() > 0)
                    enterApp();
                else
                    callLogin();
            }
        } else{
            // Not signed up: after 1500 ms the main activity opens without the notification extras
            // that enterApp forwards.
            new Handler().postDelayed(() -> {

                final Intent fragmentChangeActivity = new Intent(SplashscreenActivity.this, FragmentChangeActivity.class);
                startActivity(fragmentChangeActivity);
                finish();
            }, 1500);
        }
    }

    /**
     * autoDismiss is off, so the dialog closes only through the positive button or the back key
     * handler below.
     */
    public void showCustomViewOfflineLogin() {
        loginDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.customview_offline_login_dialog, true)
                .positiveText(R.string.login)
                .autoDismiss(false)
                .onPositive((dialog, which) -> {
                    // The offline flag is set before enterApp so the next activity starts in
                    // offline mode.
                    GlobalData.isOfflineLoginMode = true;
                    enterApp();
                    dialog.dismiss();

                })
                .build();

        // Back key closes the dialog and is always consumed
        loginDialog.setOnKeyListener((dialog, keyCode, event) -> {
            // Returning true marks the back key as handled, so no further back handling happens
            // while the dialog is up.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                goBack();
                return true;
            }
            return false;
        });

        loginDialog.show();
    }

    /**
     * Returns true only when a visible login dialog was dismissed.
     */
    public boolean goBack() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the cached login record into GlobalData, the same fields an online login would
     * supply, before offering offline login; a null record means nothing was cached.
     */
    final Observer<TBOfflineLogin> observerOfflineLogin = offlineLogin -> {
        if (offlineLogin != null) {
            GlobalData.offlineLogin = offlineLogin;
            GlobalData.clientCode = offlineLogin.getClientCode();
            GlobalData.personCode = offlineLogin.getPersonCode();
            GlobalData.clientHasCarSharing = offlineLogin.getHasFeatureCarSharing();
            GlobalData.personName = offlineLogin.getPersonName();
            GlobalData.clientName = offlineLogin.getClientName();
            GlobalData.isPassepartout = offlineLogin.getIsPassepartout();
            GlobalData.isClientStock = offlineLogin.getIsClientStock();
            showCustomViewOfflineLogin();
        } else {
            // Reached only on the offline path, so callLogin will normally show the no-connection
            // dialog.
            callLogin();
        }
    };

    /**
     * Null or empty lists leave the previously stored global list unchanged.
     */
    final Observer<List<TBVehiclesCarSharing>> observerVehiclesCarSharing = listVehiclesCarSharing -> {
        if (listVehiclesCarSharing != null && listVehiclesCarSharing.size() > 0) {
            GlobalData.listVehiclesCarSharing = listVehiclesCarSharing;
        }
    };

    /**
     * Same rule as the vehicles observer: only a non-empty list replaces the global history.
     */
    final Observer<List<TBHistoryEvent>> observerHistoryEvent = listHistoryEvent -> {
        if (listHistoryEvent != null && listHistoryEvent.size() > 0) {
            GlobalData.listHistoryEvent = listHistoryEvent;
        }
    };

    /**
     * Sends the username and password saved in preferences; the outcome comes back as a
     * login_success or login_failed broadcast.
     */
    private void callLogin() {
        if (Functions.isNetworkAvailable(SplashscreenActivity.this) && Functions.internetIsConnected()) {
            try {
                new WSLogin().sendLoginRequest(SplashscreenActivity.this, Functions.getStringFromPrefs(SplashscreenActivity.this, "USERNAME"), Functions.getStringFromPrefs(SplashscreenActivity.this, "PASSWORD"));

            } catch (Exception ignored) {
            }
        } else {
            // Without connectivity the user is told so and confirming still enters the app,
            // unauthenticated.
            MaterialDialog.SingleButtonCallback onPositive = (dialog, which) -> {
                dialog.dismiss();
                enterApp();
            };
            Functions.showDialog(SplashscreenActivity.this, getResources().getString(R.string.attenzione), getResources().getString(R.string.no_connessione), getResources().getString(R.string.ok), onPositive, "", null);
        }
    }
}
