/*
 * Shows a small dialog that opens a serial link, through SerialBaseFragment, to the device whose
 * address is given at creation. It offers buttons that send lock-doors and unlock-doors text
 * commands. The link starts in onStart and stops in onStop, so it is held only while the dialog is
 * started. The base class callbacks decide which of four containers is visible: buttons, progress,
 * error or success. Each show method turns one container on and hides the other three. Most
 * connection failures show a retry button that restarts the link and puts the progress view back.
 */
package it.startit.fleet2track;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.startit.fleet2track.bluetooth_terminal.SerialBaseFragment;

import java.util.Objects;

public class SmartLockDialogFragment extends SerialBaseFragment {

    /**
     * Puts the address in the arguments Bundle rather than a field, so it is read back in onCreate
     * even after the system recreates the fragment through the empty constructor.
     */
    public static SmartLockDialogFragment newInstance(String macAddress) {
        SmartLockDialogFragment smartLockDialogFragment = new SmartLockDialogFragment();
        Bundle args = new Bundle();
        args.putString("macAddress", macAddress);
        smartLockDialogFragment.setArguments(args);
        return smartLockDialogFragment;
    }

    private String deviceAddress;
    private Button mBtnRetry;
    private Button mBtnErrorExit;
    private LinearLayout mButtonsContainer;
    private LinearLayout mProgressContainer;
    private LinearLayout mErrorContainer;
    private LinearLayout mSuccessContainer;
    private TextView mProgressText;
    private TextView mErrorText;
    private TextView mSuccessText;

    public SmartLockDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.SmallDialogFragmentStyle);
        // getArguments() is null unless the fragment was built through newInstance, in which case
        // this line throws.
        deviceAddress = getArguments().getString("macAddress");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with stopSerialService in onStop, so the link is opened each time the dialog
        // starts and is released when it stops.
        startSerialService(deviceAddress);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopSerialService();
    }

    private void restartConnection() {
        // Switches to the progress view before restarting, so the retry tap gives feedback before
        // any callback arrives.
        showLoading(R.string.connecting);
        restart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_smart_lock, container, false);
        // getDialog() is non-null only when this fragment is shown as a dialog; otherwise
        // requireNonNull throws.
        Objects.requireNonNull(getDialog()).setTitle(R.string.smart_lock);

        ((Button) rootView.findViewById(R.id.btn_lock_doors)).setOnClickListener(view -> {
            // The progress view replaces the buttons until onResponseReceived or an error callback
            // picks the next view.
            showLoading(R.string.door_closing_in_progress);
            sendCommand("lvcanclosealldoors");
        });
        ((Button) rootView.findViewById(R.id.btn_unlock_doors)).setOnClickListener(view -> {
            showLoading(R.string.door_opening_in_progress);
            sendCommand("lvcanopenalldoors");
        });
        ((Button) rootView.findViewById(R.id.smart_lock_btn_exit)).setOnClickListener(view -> dismiss());
        // The retry button gets its click listener in _showError each time an error is shown,
        // because the retry action varies by error.
        mBtnErrorExit = rootView.findViewById(R.id.smart_lock_btn_error_exit);
        mBtnErrorExit.setOnClickListener(view -> dismiss());
        mBtnRetry = rootView.findViewById(R.id.smart_lock_btn_retry);

        mButtonsContainer = rootView.findViewById(R.id.smart_lock_buttons_container);
        mProgressContainer = rootView.findViewById(R.id.smart_lock_progress_container);
        mErrorContainer = rootView.findViewById(R.id.smart_lock_error_container);
        mSuccessContainer = rootView.findViewById(R.id.smart_lock_success_container);
        mProgressText = rootView.findViewById(R.id.smart_lock_progress_text);
        mErrorText = rootView.findViewById(R.id.smart_lock_error_text);
        mSuccessText = rootView.findViewById(R.id.smart_lock_success_text);

        // The dialog starts in the loading state until the base class reports connecting,
        // connected or an error.
        showLoading(R.string.loading);

        return rootView;
    }

    @Override
    public void onBluetoothNotSupported() {
        // Unsupported Bluetooth gets no retry, so only the exit button is offered.
        showError(R.string.bluetooth_not_supported);
    }

    @Override
    public void onBluetoothNotEnabled() {
        showError(R.string.bluetooth_disabled, view -> restartConnection());
    }

    @Override
    public void onBluetoothPermissionsMissing() {
        showError(R.string.permission_missing, view -> restartConnection());
    }

    @Override
    public void onConnecting() {
        showLoading(R.string.connecting);
    }

    @Override
    public void onDisconnect() {
        showError(R.string.connection_lost, view -> restartConnection());
    }

    @Override
    public void onSerialConnected() {
        showButtons();
    }

    @Override
    public void onSerialConnectError() {
        showError(R.string.connection_failed, view -> restartConnection());
    }

    @Override
    public void onSerialIoError() {
        showError(R.string.connection_lost, view -> restartConnection());
    }

    @Override
    public void onResponseReceived(String command, boolean succeeded, String message) {
        // A failed response offers a retry that restarts the connection; it does not resend the
        // command.
        if (succeeded) {
            showSuccess(message);
        } else {
            showError(message, view -> restartConnection());
        }
    }

    @Override
    public void onSerialConnectError(Exception e) {
        // Both onSerialConnectError overloads lead to the same error screen, whether or not an
        // exception is passed.
        showError(R.string.connection_failed, view -> restartConnection());
    }

    private void showButtons() {
        mButtonsContainer.setVisibility(View.VISIBLE);

        mProgressContainer.setVisibility(View.GONE);
        mErrorContainer.setVisibility(View.GONE);
        mSuccessContainer.setVisibility(View.GONE);
    }

    private void showLoading(int message) {
        _showLoading(true, message);
    }

    private void showLoading() {
        // A message id of 0 means progress is shown with no text line.
        _showLoading(true, 0);
    }

    private void hideLoading() {
        _showLoading(false, 0);
    }

    private void _showLoading(boolean shouldShow, int message) {
        if (shouldShow) {
            mProgressContainer.setVisibility(View.VISIBLE);

            mButtonsContainer.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.GONE);
            mSuccessContainer.setVisibility(View.GONE);

            // Passing 0 hides the text line, so no text is left over from an earlier call.
            if (message == 0) {
                mProgressText.setVisibility(View.GONE);
            } else {
                mProgressText.setText(message);
                mProgressText.setVisibility(View.VISIBLE);
            }
        } else {
            // Hiding touches only the progress container and leaves the other three as they were,
            // which can leave nothing visible.
            mProgressContainer.setVisibility(View.GONE);
        }
    }

    private void showError(int message) {
        _showError(true, getString(message), null);
    }

    private void showError(String message, View.OnClickListener retry) {
        _showError(true, message, retry);
    }

    private void showError(int message, View.OnClickListener retry) {
        _showError(true, getString(message), retry);
    }

    private void hideError() {
        _showError(false, null, null);
    }

    /**
     * With a null retry only the exit button shows; with a retry listener only the retry button
     * shows, wired to that listener. For example, onDisconnect shows retry, while
     * onBluetoothNotSupported shows exit.
     */
    private void _showError(boolean shouldShow, String message, View.OnClickListener retry) {
        if (shouldShow) {
            mErrorContainer.setVisibility(View.VISIBLE);

            mButtonsContainer.setVisibility(View.GONE);
            mProgressContainer.setVisibility(View.GONE);
            mSuccessContainer.setVisibility(View.GONE);

            // A null or empty message hides the error text line, so only the buttons remain.
            if (message != null && message.length() != 0) {
                mErrorText.setText(message);
                mErrorText.setVisibility(View.VISIBLE);
            } else {
                mErrorText.setVisibility(View.GONE);
            }

            if (retry == null) {
                mBtnRetry.setVisibility(View.GONE);
                mBtnErrorExit.setVisibility(View.VISIBLE);
            } else {
                mBtnRetry.setOnClickListener(retry);
                mBtnRetry.setVisibility(View.VISIBLE);
                mBtnErrorExit.setVisibility(View.GONE);
            }
        } else {
            mErrorContainer.setVisibility(View.GONE);
        }
    }

    private void showSuccess(int message) {
        // Resolves the resource to a String and falls through to the String overload's handling.
        showSuccess(getString(message));
    }

    private void showSuccess(String message) {
        mSuccessContainer.setVisibility(View.VISIBLE);

        mButtonsContainer.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.GONE);
        mErrorContainer.setVisibility(View.GONE);

        // A null or empty response message falls back to a default success string, so the success
        // view never shows blank text.
        if (message != null && message.length() != 0) {
            mSuccessText.setText(message);
        } else {
            mSuccessText.setText(R.string.success_sending_command);
        }
    }
}
