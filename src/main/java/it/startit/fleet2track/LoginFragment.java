/*
 * Shows the login screen, sends the typed credentials to the login web service and moves the flow
 * forward as local broadcasts come back. A receiver registered in onCreateView handles each step.
 * A successful login asks for the groups, and a failed one is retried silently before the dialog
 * reopens with an error. When the groups arrive, or fail to load, startApp picks the first screen
 * from flags in GlobalData. The dialog, its input fields and the positive button are fields built
 * in showCustomView and shared by the receiver and the listeners.
 */
package it.startit.fleet2track;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;

import it.startit.fleet2track.database.TBOfflineLogin;
import it.startit.fleet2track.database.viewmodel.VMOfflineLogin;
import it.startit.fleet2track.datasources.WSGetGroups;
import it.startit.fleet2track.datasources.WSGetNotifications;
import it.startit.fleet2track.datasources.WSLogin;
import it.startit.fleet2track.datasources.WSRegisterDevice;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.util.List;

public class LoginFragment extends Fragment {

    /**
     * Number of silent retries allowed after a failed login: with 1, the first "login_failed"
     * resends the request and the second one reopens the dialog with the error.
     */
    private static final int MAX_LOGIN_RETRY = 1;

    /**
     * Count of automatic retries already made, compared with MAX_LOGIN_RETRY and incremented once
     * per resend in the receiver.
     */
    private int LOGIN_RETRY = 0;
    private FragmentChangeActivity parent;
    private EditText userInput;
    private EditText passwordInput;
    private View positiveAction;
    private MaterialDialog loginDialog;
    private VMOfflineLogin offLineLoginViewModel;
    private LiveData<List<TBOfflineLogin>> listLiveData;

    /**
     * Each action it handles is one step of the login flow; it listens only to the actions added
     * to the filter in onCreateView.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored, so the equals calls below never run on
            // null.
            if(intent.getAction() != null) {
                if (intent.getAction().equals("login_success")) {
                    getGroups();
                } else if (intent.getAction().equals("login_register_device")) {
                    // Asks for a device name and sends it to WSRegisterDevice. Passing false to
                    // input() keeps an empty name from being submitted, and the empty input
                    // callback is only there to satisfy the builder. Cancelling reopens the login
                    // dialog so the user can still log in.
                    new MaterialDialog.Builder(parent)
                            .title(R.string.assegna_nome_device)
                            .onPositive((dialog, which) -> new WSRegisterDevice().registerDevice(parent, dialog.getInputEditText().getText().toString()))
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .cancelListener(dialog -> loginDialog.show())
                            .input(R.string.nome_device, 0, false, (dialog, input) -> {
                            })
                            .show()
                            .getInputEditText()
                            .setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                } else if (intent.getAction().equals("login_failed")) {

                    // Example: LOGIN_RETRY is 0 on the first failure, so the request is resent and
                    // the counter becomes 1. On the next failure 1 < 1 is false, so the error
                    // branch runs.
                    if(LOGIN_RETRY < MAX_LOGIN_RETRY) {
                        // Reuses the text still held by the fields, since the login dialog is only
                        // dismissed and not rebuilt.
                        new WSLogin().sendLoginRequest(parent, userInput.getText().toString(), passwordInput.getText().toString());
                        LOGIN_RETRY++;
                    } else {
                        loginDialog.show();
                        Animation animation = AnimationUtils.loadAnimation(parent, R.anim.shake);
                        passwordInput.startAnimation(animation);
                        // Shows the server's message when the broadcast carries "errorMsg",
                        // otherwise a generic invalid-data text.
                        passwordInput.setError(intent.hasExtra("errorMsg") ? intent.getStringExtra("errorMsg") : parent.getResources().getString(R.string.dati_non_validi));
                    }
                } else if (intent.getAction().equals("getgroups_success")) {
                    startApp();
                } else if (intent.getAction().equals("getgroups_failed")) {
                    // A failure to load groups does not stop the app: once the user acknowledges
                    // the warning, startApp runs anyway.
                    Functions.showDialog(parent, parent.getResources().getString(R.string.attenzione), parent.getResources().getString(R.string.unexpected_error), parent.getResources().getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                        startApp();
                    }, "", null);

                } else if (intent.getAction().equals("wrong_flavor_app_for_fleet2track")) {
                    // Opens the store page of the other app flavor, first through the Play Store
                    // app and, if it is not installed, through any app that can view the web
                    // address.
                    MaterialDialog.SingleButtonCallback callbackDownload = (dialog, which) -> {
                        dialog.dismiss();

                        //Open Play Store from app
                        Intent intent1 = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://play.google.com/store/apps/details?id=it.startit.fleet2track"));

                        try {
                            // A copy is given the package, so the fallback in the catch still uses
                            // the intent without a package restriction.
                            startActivity(new Intent(intent1)
                                    .setPackage("com.android.vending"));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(intent1);
                        }
                    };

                    Functions.showDialog(parent, R.string.attenzione, R.string.wrong_flavor_app_fleet2track, R.string.ok, callbackDownload, -1, null);

                }

            }
        }
    };

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public LoginFragment(){}

    @Override
    public void onDestroy() {
        // Exceptions are swallowed, for example when parent is still null because onCreateView
        // never ran.
        try {
            super.onDestroy();
            LocalBroadcastManager.getInstance(parent).unregisterReceiver(mReceiver);
        } catch (Exception ignored){
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a FragmentChangeActivity, or this cast throws.
        parent = (FragmentChangeActivity) getActivity();
        parent.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Navigation stays disabled while the user is not logged in. startApp leaves this screen
        // by switching content.
        parent.setNavigationEnabled(false);
        View loginView = inflater.inflate(R.layout.activity_splashscreen, container, false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("login_success");
        filter.addAction("login_failed");
        filter.addAction("login_register_device");
        filter.addAction("getgroups_failed");
        filter.addAction("getgroups_success");
        filter.addAction("wrong_flavor_app_for_carsharing");
        filter.addAction("wrong_flavor_app_for_fleet2track");

        LocalBroadcastManager.getInstance(parent).registerReceiver(mReceiver, filter);

        // Builds and immediately shows the dialog, so the login button below only reopens the same
        // instance.
        showCustomView();

        loginView.findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
        loginView.findViewById(R.id.btn_login).setOnClickListener(view -> loginDialog.show());

        Animation animation=AnimationUtils.loadAnimation(parent.getApplicationContext(),R.anim.move_up);
        loginView.findViewById(R.id.img_logo).startAnimation(animation);

        return loginView;
    }

    public void getGroups(){
        // The result comes back as a "getgroups_success" or "getgroups_failed" broadcast handled
        // by mReceiver.
        new WSGetGroups().getGroups(getContext());
    }

    /**
     * Picks the first screen in priority order: map, then salesforce (list or week calendar), then
     * time tracking, car sharing, contracts map and, last, notifications. Example: no map access,
     * salesforce policy active and no distributor gives WeekCalendarFragment.
     */
    public void startApp(){

        // Imposta il nome del cliente e della persona (se loggato esplicitamente)
        if(Functions.isUserSignedUp(parent)){
            ((TextView) parent.navView.getHeaderView(0).findViewById(R.id.nav_header_txt_title))
                    .setText(GlobalData.personName);
            ((TextView) parent.navView.getHeaderView(0).findViewById(R.id.nav_header_txt_subtitle))
                    .setText(GlobalData.clientName);

            //Visualizza icone visibili in base al ruolo
            parent.setVisibleMenu();
            // Notifications are only requested for a signed-up user. The header texts come from
            // GlobalData values filled in during login.
            new WSGetNotifications().getNotifications(parent, true);
        }

        if(GlobalData.canAccessMap) {
            parent.switchContent(new FleetMapFragment(), false);

        } else {
            if(GlobalData.isSalesforcePolicyActive()) {
                if(GlobalData.clientHasDistributor) {
                    parent.switchContent(new SalesforceListFragment(), false);
                } else {
                    parent.switchContent(new WeekCalendarFragment(), false);
                }

            } else {
                if(GlobalData.clientHasTimeTracking) {
                    parent.switchContent(new TimeTrackingFragment(), false);

                } else {
                    if(Functions.isFlavorCarSharing()) {
                        parent.switchContent(new CarSharingFragment(), false);
                    } else if(GlobalData.canAccessMapContracts()){
                        parent.switchContent(new ContractsMapFragment(), false);
                    } else
                        parent.switchContent(new NotificationsFragment(), false);
                }
            }
        }
    }

    /**
     * autoDismiss(false) keeps the dialog open after the neutral button opens the mail chooser.
     * The positive handler has to dismiss it explicitly.
     */
    public void showCustomView() {
        loginDialog = new MaterialDialog.Builder(parent)
                .customView(R.layout.customview_login_dialog, true)
                .neutralText(R.string.not_registered)
                .positiveText(R.string.login)
                .autoDismiss(false)
                .onPositive((dialog, which) -> {
                    // prova direttamente il login online
                    new WSLogin().sendLoginRequest(parent, userInput.getText().toString(), passwordInput.getText().toString());
                    dialog.dismiss();
                })
                .onNeutral((dialog, which) -> {
                    // Builds a mailto intent with a preset subject and lets the user choose a mail
                    // app.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto","info@mail.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.info_request));

                    startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
                })
                .build();

        // The back key is consumed so it closes only the dialog through goBack and does not reach
        // the activity.
        loginDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                goBack();
                return true;
            }else {
                return false;
            }
        });

        //Ennables or disables positive button
        positiveAction = loginDialog.getActionButton(DialogAction.POSITIVE);

        //noinspection ConstantConditions
        userInput = (EditText) loginDialog.getCustomView().findViewById(R.id.username);
        userInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                positiveAction.setEnabled(passwordInput.getText().toString().length() > 0
                        && s.toString().trim().length() > 0
                        && Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordInput = (EditText) loginDialog.getCustomView().findViewById(R.id.password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                positiveAction.setEnabled(userInput.getText().toString().length() > 0
                        && s.toString().trim().length() > 0
                        && Patterns.EMAIL_ADDRESS.matcher(userInput.getText().toString()).matches());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            // && binds tighter than ||, so this reads as (an ENTER key event) or the IME "done"
            // action.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                // Submits through the button only while validation has it enabled, so invalid
                // input is never sent.
                if (positiveAction.isEnabled())
                    positiveAction.performClick();
            }
            // Returning false lets the system finish its default editor action as well.
            return false;
        });

        CheckBox checkBox = (CheckBox) loginDialog.getCustomView().findViewById(R.id.showPassword);
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            // Checked shows the password as plain text without suggestions. Unchecked restores the
            // masked password type and transformation.
            passwordInput.setInputType(b ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setTransformationMethod(b ? null : PasswordTransformationMethod.getInstance());
        });

        int widgetColor = ThemeSingleton.get().widgetColor;
        // A widgetColor of 0 means the theme set none, so the app's dark red is used for the tint.
        MDTintHelper.setTint(checkBox, widgetColor == 0 ? ContextCompat.getColor(parent, R.color.f2t_dark_red) : widgetColor);
        MDTintHelper.setTint(passwordInput,  widgetColor == 0 ? ContextCompat.getColor(parent, R.color.f2t_dark_red) : widgetColor);

        // For a signed-up user the saved credentials are filled in. setText triggers the watchers,
        // which enable the button if the values pass validation.
        if(Functions.isUserSignedUp(parent)){
            userInput.setText(Functions.getStringFromPrefs(parent, "USERNAME"));
            passwordInput.setText(Functions.getStringFromPrefs(parent, "PASSWORD"));
        } else {
            positiveAction.setEnabled(false); // disabled by default
        }

        loginDialog.show();
        // Puts the cursor in the username field as soon as the dialog appears.
        userInput.requestFocus();
    }

    /**
     * Returns true only when it actually closed a visible dialog.
     */
    public boolean goBack() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
            return true;
        }
        return false;
    }
}
