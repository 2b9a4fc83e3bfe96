// Stand-in for the Bluetooth LE beacon tags near the phone (hardware that is not here): each tag of the list a run
// gives advertises, as the tags do, a scan record (flags, then its complete local name, e.g. "C ID <plate>") with the
// signal strength it is heard at; the phone's radio (under Robolectric, its Bluetooth shadows) passes what it hears
// to the app's LE scan.
package device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Beacons {

    /** The phone's radio: hands an advertisement it hears to the scans running. */
    public interface Radio {
        void heard(String address, String name, int rssi, byte[] scanRecord);
    }

    private final List<Object[]> tags = new ArrayList<>();

    /** Adds a tag: its MAC address, the name it advertises and its signal (dBm). */
    public Beacons tag(String address, String name, int rssi) {
        tags.add(new Object[]{address, name, rssi});
        return this;
    }

    /** One advertising round: every tag sends its record once. */
    public void advertise(Radio radio) {
        for (Object[] tag : tags)
            radio.heard((String) tag[0], (String) tag[1], (Integer) tag[2], record((String) tag[1]));
    }

    /** Advertising and scan response data, 62 bytes: flags (LE general discoverable, no BR/EDR), the complete local name, zeros. */
    static byte[] record(String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[62];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (text.length + 1);
        record[4] = 0x09;
        System.arraycopy(text, 0, record, 5, text.length);
        return record;
    }
}
