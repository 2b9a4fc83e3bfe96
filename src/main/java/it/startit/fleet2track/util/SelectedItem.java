package it.startit.fleet2track.util;

import it.startit.fleet2track.beans.Trace;

/**
 * Callback invoked when a trace item is selected.
 */

public interface SelectedItem {
    /**
     * Receives the trace the user selected.
     */
    void onItemClick(Trace obj);
}
