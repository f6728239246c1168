/*
 * Robolectric tests of KMLPOIProvider reading a KML file through a file: address, with native
 * graphics so that PNG icons are really encoded and decoded. writeIcon and serve are static so
 * that ButterflyTest can reuse them. serve writes one placemark for each {name, coordinates,
 * href}, with either an inline icon style or a shared style reference. The tests check titles,
 * coordinates, image strings and decoded icons, and they check that a failed fetch gives null and
 * is tried again, and that parsing stops at the first bad placemark.
 */
package com.mileren.butterfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KMLPOIProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a 10 x 10 magenta PNG icon into the folder and gives its address. */
    static String writeIcon(File folder) throws Exception {
        // The fixed name lets ButterflyTest point a second placemark at the same icon.
        File png = new File(folder, "hut.png");
        Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the decoded pixel equals magenta exactly.
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // POI.loadImageData can open a file: URI string with URL.openStream.
        return png.toURI().toString();
    }

    /**
     * Writes a KML document with a placemark for each {name, coordinates, href}, with no icon
     * style where href is null, and gives a provider pointed at it.
     */
    static KMLPOIProvider serve(File folder, String[]... placemarks) throws Exception {
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
        for (String[] p : placemarks) {
            kml.append("<Placemark><name>").append(p[0]).append("</name>")
                    .append(p[2] == null ? "<styleUrl>#hut</styleUrl>"
                            : "<Style><IconStyle><Icon><href>" + p[2] + "</href></Icon></IconStyle></Style>")
                    .append("<Point><coordinates>").append(p[1]).append("</coordinates></Point></Placemark>\n");
        }
        File file = new File(folder, "butterfly.kml");
        // Each call overwrites the same butterfly.kml, which is what lets
        // failedFetchGivesNullAndIsTriedAgain create the file after its provider already points at
        // it.
        Files.writeString(file.toPath(), kml.append("</Document></kml>\n"));
        KMLPOIProvider provider = new KMLPOIProvider();
        // The file's address takes the place of the server address.
        provider.serverUrl = file.toURI().toString();
        return provider;
    }

    @Test
    public void eachPlacemarkGivesAPOIWithItsIcon() throws Exception {
        String icon = writeIcon(tmp.getRoot());
        List<POI> pois = serve(tmp.getRoot(),
                new String[] {"Hut", "0.5231,42.607", icon},
                new String[] {"Lake", "0.51,42.61", "4"},
                new String[] {"Bridge", "0.52,42.6", null}).getPOI(null);

        assertEquals(3, pois.size());
        POI hut = pois.get(0);
        assertEquals("Hut", hut.getTitle());
        assertEquals(0.5231, hut.getLocation().getLongitude(), 1e-9);
        assertEquals(42.607, hut.getLocation().getLatitude(), 1e-9);
        assertEquals(icon, hut.getImage());
        // (5, 5) is the centre of the 10 x 10 icon.
        assertEquals(Color.MAGENTA, hut.getImageData().getPixel(5, 5));
        assertEquals("Lake", pois.get(1).getTitle());
        assertNull(pois.get(1).getImageData());
        // a shared style instead of an inline one: no image
        assertEquals("Bridge", pois.get(2).getTitle());
        assertNull(pois.get(2).getImage());
    }

    @Test
    public void failedFetchGivesNullAndIsTriedAgain() throws Exception {
        KMLPOIProvider provider = new KMLPOIProvider();
        provider.serverUrl = new File(tmp.getRoot(), "butterfly.kml").toURI().toString();
        // The file does not exist yet, so the fetch fails.
        assertNull(provider.getPOI(null));
        // Only the file is wanted here; the provider from the earlier line reads it on its next
        // call.
        serve(tmp.getRoot(), new String[] {"Hut", "0.5231,42.607", "1"});
        assertEquals("Hut", provider.getPOI(null).get(0).getTitle());
    }

    @Test
    public void placemarkThatFailsToParseEndsTheList() throws Exception {
        List<POI> pois = serve(tmp.getRoot(),
                new String[] {"Hut", "0.5231,42.607", "1"},
                new String[] {"Lake", "0.51 42.61", "1"},
                new String[] {"Peak", "0.52,42.62", "1"}).getPOI(null);
        assertEquals(1, pois.size());
        assertEquals("Hut", pois.get(0).getTitle());
    }
}
