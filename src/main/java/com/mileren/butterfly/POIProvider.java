/*
 * Supplies the POI list for a location; Butterfly calls it on a background task.
 */
package com.mileren.butterfly;

import android.location.Location;

import java.util.List;

public interface POIProvider {
    public List<POI> getPOI(Location location);
}
