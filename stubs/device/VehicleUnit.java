// Stand-in for the vehicle unit (the telematics box in the vehicle, not here) on the other end of
// the app's Bluetooth serial link (bluetooth_terminal.SerialBaseFragment). It keeps its own door
// state and answers each command line the app sends with one line: "OK <message>", or
// "ERR <message>" for a command it does not know. A run hands it the two streams of the socket
// that stands for the radio (under Robolectric, ShadowBluetoothSocket's getOutputStreamSink and
// getInputStreamFeeder).
package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class VehicleUnit {

    private volatile boolean doorsLocked;

    public VehicleUnit(boolean doorsLocked) {
        this.doorsLocked = doorsLocked;
    }

    public boolean doorsLocked() {
        return doorsLocked;
    }

    /** Answers the app's lines on a thread of its own until the app's end of the link closes. */
    public Thread serve(InputStream fromApp, OutputStream toApp) {
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(fromApp, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    toApp.write((answer(line.trim()) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    toApp.flush();
                }
            } catch (IOException ignored) {
                // the app closed the link
            }
        }, "vehicle-unit");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private String answer(String command) {
        switch (command) {
            case "lvcanopenalldoors":
                doorsLocked = false;
                return "OK " + state();
            case "lvcanclosealldoors":
                doorsLocked = true;
                return "OK " + state();
            case "lvcangetinfo":
                return "OK " + state();
            default:
                return "ERR Unknown command " + command;
        }
    }

    private String state() {
        return doorsLocked ? "Doors locked" : "Doors unlocked";
    }
}
