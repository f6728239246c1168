package com.mileren.butterfly;

import android.location.Location;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provider that reads POIs from a KML document fetched over HTTP. The location argument is not
 * used.
 */
public class KMLPOIProvider implements POIProvider {
    /**
     * Address of the KML document. Set it before the first fetch to read another server.
     */
    public String serverUrl = "http://poi-server.example/butterfly.kml.php?fullLabels=true";
    List<POI> poiList = null;

    @Override
    public List<POI> getPOI(Location location) {
        // Only a non-null result is cached, so a failed fetch is retried on the next call.
        if (poiList == null) {
            poiList = getPOIFromServer(location);
        }
        return poiList;
    }

    public List<POI> getPOIFromServer(Location location) {
        List<POI> l = null;
        InputStream is = null;
        try {
            // retrieve KML
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations to keep external entities out, where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            URL url = new URL(serverUrl);
            URLConnection uCon = url.openConnection();
            is = uCon.getInputStream();
            Document doc = db.parse(is);
            // Merges adjacent text nodes so that getTag reads each value as a single text child.
            doc.getDocumentElement().normalize();

            NodeList placemarkList = doc.getElementsByTagName("Placemark");
            l = new ArrayList<POI>(placemarkList.getLength());
            for (int iPlacemark = 0; iPlacemark < placemarkList.getLength(); iPlacemark++) {
                Element placemarkElement = (Element) placemarkList.item(iPlacemark);
                String name = getTag(placemarkElement,   "name");
                String coordinates = getTag(placemarkElement, "Point/coordinates");
                String image = getTag(placemarkElement,  "Style/IconStyle/Icon/href");
                Location poiLocation = new Location("kmlPoiProvider");
                // The value must be exactly "longitude,latitude", longitude first as in KML.
                // Anything else throws and ends parsing.
                int index = coordinates.indexOf(',');
                poiLocation.setLongitude(Double.parseDouble(coordinates.substring(0, index)));
                poiLocation.setLatitude(Double.parseDouble(coordinates.substring(index + 1)));
                l.add(new POI(poiLocation, name, image));
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
            }
        }
        // After a failure this is null, or holds the POIs parsed before the failing placemark.
        return l;
    }

    /**
     * Retrieves a tag from an xml node item, navigating the tag string hierarchy.
     */
    protected String getTag(Element el, String tag) {
        String ret = null;
        // Each path step takes the first matching descendant. A missing intermediate element, or
        // a missing or empty leaf, returns null.
        int index = tag.indexOf('/');
        if (index > 0) {
            NodeList theList = el.getElementsByTagName(tag.substring(0, index));
            if (theList.getLength() > 0) ret = getTag((Element) theList.item(0), tag.substring(index + 1));
        } else {
            try {
                Node theNode = el.getElementsByTagName(tag).item(0);
                // the text node that has this element as parent
                ret = theNode.getFirstChild().getNodeValue();
            } catch (Exception ex) {
            }
        }
        return ret;
    }
}
