package com.azure.android.maps.control.controls;

import app.dallatia.impl.OptionManager;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.Control;
import com.azure.android.maps.control.R;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.TrafficControlOptions;

/**
 * TrafficControl defines an object that provides the means of displaying a traffic layer and optional incidents.
 */
public class TrafficControl extends Control {

    // {@link TrafficControl} options
    private final OptionManager opts;

    // A boolean to check if traffic is active and if incidents should be shown. Also cache current Flow Type
    private boolean isActive = false;
    /**
     * Cached so that switching traffic on applies the last chosen flow and incidents settings.
     * Both start as "relative" and false.
     */
    private String flowType = "relative";
    private boolean displayIncidents = false;

    // The traffic flow/incidents toggle button and the container for the traffic controls
    private ImageButton trafficButton;
    private ViewGroup trafficControls;

    // We may need to call {@link DallaTia} to adjust traffic lazily in case of property setting. (Eg: FlowType)
    private DallaTia map = null;


    public TrafficControl(final Option ... options)
    {
        this.opts = new OptionManager(TrafficControlOptions.defaults(), options);
        this.opts.addOptionListener("flow",
            String.class,
            (flowType) -> {
                this.flowType = flowType;
                // An option change while traffic is off is only cached. While it is on, the map is
                // updated straight away.
                if (this.map != null && this.isActive)
                {
                    // Only the flow is sent. The incidents setting already on the map is left as
                    // it is.
                    this.map.setTraffic(TrafficControlOptions.trafficFlow(flowType));
                }
            });
        this.opts.addOptionListener("incidents",
            Boolean.class,
            (incidents) -> {
                this.displayIncidents = incidents;
                if (this.map != null && this.isActive)
                {
                    // Only the incidents setting is sent. The flow already on the map is left as
                    // it is.
                    this.map.setTraffic(TrafficControlOptions.trafficIncidents(incidents));
                }
            });

    }



    @Override
    public void add(final DallaTia map, final ViewGroup parent)
    {
        // Kept so the option listeners can update traffic after the control is added. They do
        // nothing before this point.
        this.map = map;

        // inflate the layout as required
        parent.addView((this.trafficControls = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.azure_maps_control_traffic, parent, false)));

        //bind buttons
        this.trafficButton = this.trafficControls.findViewById(R.id.azure_maps_btn_traffic_flow);
        this.trafficButton.setOnClickListener((view) -> {
            // The toggle flips isActive and the button's activated state together, so they always
            // match.
            this.trafficButton.setActivated(this.isActive = !this.isActive);
            if (this.isActive) {
                map.setTraffic(
                    TrafficControlOptions.trafficFlow(this.flowType),
                    TrafficControlOptions.trafficIncidents(this.displayIncidents));
            } else {
                // Switching off sends flow "none" with incidents off. The cached flowType and
                // displayIncidents stay unchanged for the next switch on.
                map.setTraffic(
                    TrafficControlOptions.trafficFlow("none"),
                    TrafficControlOptions.trafficIncidents(false));
            }
        });

        // option binding
        this.opts.setOptionListener("controlStyle", String.class, (style) -> {
            // The whole control container is restyled when controlStyle changes.
            setControlStyle(this.trafficControls, style);
        }, true, false);

    }

    @Override
    public void remove(final ViewGroup parent)
    {
        if(parent != null && this.trafficControls != null) {
            // Does nothing for a null parent or before add() has inflated the controls.
            parent.removeView(this.trafficControls);
        }
    }

    public void setOptions(final Option...options)
    {
        this.opts.updateOptions(options);
    }
}
