/*
 * Describes one vehicle plate and who is using it, either from given values or by searching a
 * route list for that plate. Each constructor derives available once from inUseByName, so later
 * changes to the public fields do not update it. isMine compares the stored assignee code with
 * GlobalData.personCode.
 */
package it.startit.fleet2track.beans;

import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.GlobalData;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class SalesforceRouteVehicle implements Constants {

    public String plate;
    public String inUseByName;
    public String inUseForRoute;
    public boolean available;
    private String inUseByCode;

    public SalesforceRouteVehicle(String plate, String inUseByName, String inUseForRoute) {
        this.plate = plate;
        this.inUseByName = inUseByName;
        this.inUseForRoute = inUseForRoute;
        this.available = inUseByName == null || inUseByName.isEmpty();
    }

    public SalesforceRouteVehicle(String plate, List<SalesforceRoute> routes) {
        this.plate = plate;

        if (routes != null && routes.size() > 0) {
            // The first route with an equal plate supplies the name, code and route description;
            // with no match those stay null and the vehicle counts as available.
            Optional<SalesforceRoute> route = routes.stream().filter(x -> x.getPlate() != null && x.getPlate().equals(plate)).findFirst();
            if (route.isPresent()) {
                SalesforceRoute r = route.get();
                this.inUseByName = r.getAssignedToName();
                this.inUseByCode = r.getAssignedToCode();
                this.inUseForRoute = r.getDescription();
            }
        }

        this.available = inUseByName == null || inUseByName.isEmpty();
    }

    public boolean isMine() {
        // Objects.equals treats two nulls as equal, so when inUseByCode was never set, as with the
        // three-argument constructor, this is true if personCode is also null.
        return Objects.equals(this.inUseByCode, GlobalData.personCode);
    }

    public String getInUseDescription() {
        // Null parts appear as "null", e.g. "null - null" for a free vehicle.
        return this.inUseByName + " - " + this.inUseForRoute;
    }
}
