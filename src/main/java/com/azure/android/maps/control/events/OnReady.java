package com.azure.android.maps.control.events;

import com.azure.android.maps.control.DallaTia;

/**
 * Event handler for ready event.<br>
 * Event fired when map is ready to be used.
 */
public interface OnReady extends MapEvent {

    /**
     * Receives the DallaTia instance that is now ready to use.
     */
    void onReady(DallaTia map);

}
