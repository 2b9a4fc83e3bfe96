/*
 * Speaks camera changes to accessibility users. Each time the camera goes idle, it compares the
 * new zoom and center with the last values it remembered and announces a zoom in or out, or a pan
 * toward one of eight compass directions. A zoom announcement takes priority and ends that idle
 * event, and pan announcements are throttled to one per second. The constructor also hooks up a
 * MapLabelController, so that label text is spoken through the same speak path.
 */
package app.dallatia.impl;

import android.content.Context;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.MapMath;
import com.azure.android.maps.control.R;
import com.azure.android.maps.control.data.Position;
import com.azure.android.maps.control.events.OnCameraIdle;
import com.azure.android.maps.control.options.CameraOptions;

public class CameraAccessibilityAnnouncer implements OnCameraIdle {
    /**
     * Nine entries with north repeated at the end, so that rounding 8*heading/360 gives a valid
     * index for headings 0 to 360. A heading of 100 gives 2.22, index 2 (east); a heading of 350
     * gives 7.78, index 8 (north again).
     */
    public static final int COMPASS_LABELS [] = new int[] {
            R.string.azure_maps_a11y_n,
            R.string.azure_maps_a11y_ne,
            R.string.azure_maps_a11y_e,
            R.string.azure_maps_a11y_se,
            R.string.azure_maps_a11y_s,
            R.string.azure_maps_a11y_sw,
            R.string.azure_maps_a11y_w,
            R.string.azure_maps_a11y_nw,
            R.string.azure_maps_a11y_n,
    };
    public final AccessibilityManager accessibilityManager;
    public final DallaTia map;
    public long lastAnnounceTime = 0;
    public Double lastZoom = null;
    public Position lastCenter = null;

    public CameraAccessibilityAnnouncer(DallaTia map) {
        accessibilityManager = (AccessibilityManager) map.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        this.map = map;
        // Text reported by the label controller is spoken as an announcement when accessibility is on
        // (the manager throws otherwise).
        new MapLabelController((DallaTiaImpl) map, (String s) -> { if (accessibilityManager.isEnabled()) speak(s); return null; });
    }

    @Override
    public void onCameraIdle() {
        if (!(accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled())) {
            return;
        }
        CameraOptions cam = map.getCamera();
        double zoom = cam.zoom;
        // lastZoom changes only when a zoom is announced, so small steps add up. From a remembered
        // 10, idles at 10.3 and then 10.6: the first stays silent, and the second sees delta -0.6
        // and announces zooming in.
        if (null != lastZoom) {
            double delta = lastZoom - zoom;
            if (Math.abs(delta) > 0.5) {
                // A positive delta means the zoom level fell, which is announced as zooming out.
                int inOut = (delta > 0) ? R.string.azure_maps_a11y_out : R.string.azure_maps_a11y_in;
                announce(R.string.azure_maps_a11y_zoom, inOut);
                lastZoom = zoom;
                return;
            }
        } else {
            lastZoom = zoom;
        }
        long announceTime = SystemClock.elapsedRealtime();
        // The 1000 ms throttle is checked only after the zoom check, so zoom announcements are
        // never throttled; a throttled idle leaves lastCenter unchanged.
        if (announceTime - lastAnnounceTime < 1000) {
            return;
        }
        lastAnnounceTime = announceTime;
        Position currentPosition = new Position(cam.center.getLongitude(), cam.center.getLatitude());
        if (null != lastCenter) {
            double distance = MapMath.getDistanceTo(lastCenter, currentPosition);
            double heading = MapMath.getHeading(lastCenter, currentPosition);
            // A move of 10 or less returns without updating lastCenter, so slow drifts add up
            // until they pass the threshold.
            if (distance > 10) {
                announce(R.string.azure_maps_a11y_pan, COMPASS_LABELS[(int) Math.round((COMPASS_LABELS.length - 1) * heading / 360.0)]);
            } else {
                return;
            }
        }
        lastCenter = currentPosition;
    }

    public final void announce(int fmt, int subject) {
        speak(map.getRes().getString(fmt, map.getRes().getString(subject)));
    }

    public final void speak(String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.getText().add(text);
        event.setClassName(map.getContext().getClass().getName());
        event.setPackageName(map.getContext().getPackageName());
        accessibilityManager.sendAccessibilityEvent(event);
    }
}
