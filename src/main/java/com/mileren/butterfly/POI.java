package com.mileren.butterfly;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import java.io.InputStream;
import java.net.URL;

/**
 * A point of interest: its position, its label and its image string, which is either a colour
 * code or the address of an icon.
 */
public class POI {
    protected Location location = null;
    protected String title = null;
    protected String image = null;
    /**
     * The icon at the address given as image, or null when image is no address of an image.
     */
    protected Bitmap imageData = null;

    public POI(Location location, String title, String image) {
        this.location = location;
        this.title = title;
        this.image = image;
        // Loaded here, on the providers' background thread, so that onDraw only reads it.
        this.imageData = loadImageData(image);
    }

    protected static Bitmap loadImageData(String image) {
        try (InputStream is = new URL(image).openStream()) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            // a colour code, a missing href or an address that gives no image
            return null;
        }
    }

    public Location getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public Bitmap getImageData() {
        return imageData;
    }
}
