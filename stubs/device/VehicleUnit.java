/*
 * Stand-in for the vehicle unit (the car's telematics box) that the app reaches over the Bluetooth serial
 * link of bluetooth_terminal.SerialBaseFragment: it plays the unit on the two streams of a serial socket
 * (under Robolectric, those a ShadowBluetoothSocket lets a test feed and read). For each command line the
 * app sends it answers one line, "OK" or "ERROR", a space and a message, from its own door state:
 *   lvcanopenalldoors   opens the doors (ERROR when they are open already)
 *   lvcanclosealldoors  closes the doors (ERROR when they are closed already)
 *   lvcangetinfo        tells whether the doors are open or closed
 * Any other command gets "ERROR Unknown command". The doors start closed.
 */
package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class VehicleUnit implements Runnable {

    private final BufferedReader fromApp;
    private final OutputStream toApp;
    private volatile boolean doorsOpen;

    /** fromApp carries what the app writes to the socket; toApp is what the app reads from it. */
    public VehicleUnit(InputStream fromApp, OutputStream toApp) {
        this.fromApp = new BufferedReader(new InputStreamReader(fromApp, StandardCharsets.UTF_8));
        this.toApp = toApp;
    }

    /** Answers on a thread of its own until the link closes. */
    public VehicleUnit start() {
        Thread t = new Thread(this, "vehicle-unit");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public boolean doorsOpen() {
        return doorsOpen;
    }

    @Override
    public void run() {
        try {
            for (String command; (command = fromApp.readLine()) != null; ) {
                toApp.write((answer(command.trim()) + "\r\n").getBytes(StandardCharsets.UTF_8));
                toApp.flush();
            }
        } catch (IOException closed) {
            // the app closed the link
        }
    }

    private String answer(String command) {
        switch (command) {
            case "lvcanopenalldoors":
            case "lvcanclosealldoors":
                boolean open = command.equals("lvcanopenalldoors");
                if (doorsOpen == open)
                    return "ERROR Doors already " + (open ? "open" : "closed");
                doorsOpen = open;
                return "OK Doors " + (open ? "opened" : "closed");
            case "lvcangetinfo":
                return "OK Doors " + (doorsOpen ? "open" : "closed");
            default:
                return "ERROR Unknown command";
        }
    }
}
