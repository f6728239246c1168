/*
 * Builds a fixed list of POIs from parallel in-memory arrays and caches it on the first request,
 * so every later call returns the same list whatever location is passed.
 */
package com.mileren.butterfly;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocalPOIProvider implements POIProvider {
    /**
     * The arrays are parallel: entry i of each describes one POI, so none may be shorter than
     * names or building the list fails with an index error.
     */
    private static String[] names = { "Δ Benasque (CC) (1141m)", "Δ Pico de Estós (2514m)", "Δ Cresta d'Alba (2613m)", "Δ Estatats (2922m)", "Δ Burroyo (2235m)", "Δ Pico Cerler (2401m)", "Δ Gallinero (2719m)", "Δ Cogulla (2347m)", "Δ Labert (2282m)", "Δ La Tira (2097m)", "Δ Santa Margarita (1816m)", "Δ Sierra de Chía (2498m)", "Δ Tuca de Grist (2111m)", "Δ Tuca del Mon (2627m)", "Δ Tuca d'Ixeia (2833m)", "⇑ N", "⇑ NE", "⇑ E", "⇑ SE", "⇑ S", "⇑ SO", "⇑ O", "⇑ NO", "\u06aa Los 3 barrancs", "Sacs", "Palestras" };
    /**
     * A latitude of -100000.0 makes the view draw an arrow: its longitude is used as the bearing
     * (0 to 315 in steps of 45), its altitude is replaced by the viewer's and it is drawn on the
     * horizon.
     */
    private static double[] latitudes = {42.603365, 42.656453, 42.657101, 42.637210, 42.602218, 42.567977, 42.541180, 42.554352, 42.560398, 42.555419, 42.561242, 42.550035, 42.593305, 42.624139, 42.634872, -100000.0, -100000.0, -100000.0, -100000.0, -100000.0, -100000.0, -100000.0, -100000.0, 42.604698, 42.625732, 42.558690};
    private static double[] longitudes = {0.522999, 0.555501, 0.600091, 0.596596, 0.554713, 0.553483, 0.554925, 0.554664, 0.529463, 0.520481, 0.488531, 0.421579, 0.466954, 0.500596, 0.507867, 0.0, 45.0, 90.0, 135.0, 180.0, 225.0, 270.0, 315.0, 0.520937, 0.529069, 0.563884};
    private static double[] altitudes = {1141.0, 2514.0, 2613.0, 2922.0, 2235.0, 2401.0, 2719.0, 2347.0, 2282.0, 2097.0, 1816.0, 2498.0, 2111.0, 2627.0, 2833.0, 0, 0, 0, 0, 0, 0, 0, 0, 1300.0, 1300.0, 1300.0};
    /**
     * The last character picks the label color in the view: 1 yellow, 2 red, 3 blue, 4 green.
     */
    private static String[] images = {"4", "4", "4", "4", "4", "4", "4", "4", "4", "4","4", "4", "4", "4", "4", "2", "2", "2", "2", "2", "2", "2", "2", "3", "1", "1"};

    List<POI> poiList = null;

    public List<POI> getPOI(Location location) {
        if (poiList == null) {
            poiList = generatePOIList(location);
        }
        return poiList;
    }

    public List<POI> generatePOIList(Location location) {
        List<POI> l = new ArrayList<POI>();
        for (int i = 0; i < names.length; i++) {
            Location poiLocation = new Location("kmlPoiProvider");
            poiLocation.setLongitude(longitudes[i]);
            poiLocation.setLatitude(latitudes[i]);
            poiLocation.setAltitude(altitudes[i]);
            l.add(new POI(poiLocation, names[i], images[i]));
        }
        return l;
    }
}
