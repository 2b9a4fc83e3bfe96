package it.startit.fleet2track.bluetooth_terminal;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import it.startit.fleet2track.util.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A dialog that talks to a vehicle unit over a Bluetooth serial link: RFCOMM with the serial port
 * profile, to the unit's MAC address. A command goes out as one line; the unit answers one line,
 * "OK" or another word (an error), optionally followed by a space and a message. The work runs on
 * one background thread and every callback arrives on the UI thread.
 * Constants.BLUETOOTH_SERIAL_USE_ENCRYPT names an encryption, but the code holds no cipher or key
 * for it, so the lines travel in clear.
 */
public abstract class SerialBaseFragment extends DialogFragment {

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String deviceAddress;
    /**
     * One per connection; callbacks of a connection that was stopped are dropped.
     */
    private ExecutorService serialExecutor;
    private volatile BluetoothSocket socket;
    private BufferedReader reader;

    public abstract void onBluetoothNotSupported();

    public abstract void onBluetoothNotEnabled();

    public abstract void onBluetoothPermissionsMissing();

    public abstract void onConnecting();

    public abstract void onDisconnect();

    public abstract void onSerialConnected();

    /**
     * The address is not a Bluetooth address.
     */
    public abstract void onSerialConnectError();

    public abstract void onSerialConnectError(Exception e);

    public abstract void onSerialIoError();

    public abstract void onResponseReceived(String command, boolean success, String message);

    public void startSerialService(String macAddress) {
        deviceAddress = macAddress;
        BluetoothManager manager = (BluetoothManager) requireContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            onBluetoothNotSupported();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, Constants.PERMISSIONS_REQUEST_BT_CONNECT);
            onBluetoothPermissionsMissing();
            return;
        }
        if (!adapter.isEnabled()) {
            onBluetoothNotEnabled();
            return;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            onSerialConnectError();
            return;
        }

        onConnecting();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        serialExecutor = executor;
        executor.execute(() -> {
            try {
                BluetoothSocket s = adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket = s;
                s.connect();
                reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
                post(executor, this::onSerialConnected);
            } catch (Exception e) {
                post(executor, () -> onSerialConnectError(e));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.PERMISSIONS_REQUEST_BT_CONNECT && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startSerialService(deviceAddress);
    }

    public void stopSerialService() {
        if (serialExecutor != null)
            serialExecutor.shutdownNow();
        serialExecutor = null;
        try {
            if (socket != null)
                socket.close();
        } catch (Exception ignored) {
        }
        socket = null;
    }

    public void restart() {
        stopSerialService();
        startSerialService(deviceAddress);
    }

    /**
     * Sent after the connection is made, even if it is still being made; the unit's answer comes
     * back through onResponseReceived.
     */
    public void sendCommand(String command) {
        ExecutorService executor = serialExecutor;
        if (executor == null) {
            onSerialIoError();
            return;
        }
        executor.execute(() -> {
            try {
                socket.getOutputStream().write((command + "\r\n").getBytes());
                socket.getOutputStream().flush();
                String answer = reader.readLine();
                if (answer == null) {
                    post(executor, this::onDisconnect);
                    return;
                }
                String[] parts = answer.trim().split(" ", 2);
                post(executor, () -> onResponseReceived(command, parts[0].equalsIgnoreCase("OK"), parts.length > 1 ? parts[1] : ""));
            } catch (Exception e) {
                post(executor, this::onSerialIoError);
            }
        });
    }

    private void post(ExecutorService executor, Runnable callback) {
        mainHandler.post(() -> {
            if (executor == serialExecutor && isAdded())
                callback.run();
        });
    }
}
