package com.mileren.butterfly;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;

/**
 * Augmented-reality activity that draws POI labels or icons over the camera preview. Each one is
 * placed by its compass bearing relative to the user and by the altitude difference.
 */
public class Butterfly extends Activity {
    /** Screen position of the view center, used to place POI labels. */
    private static final int CENTER_X = 640;
    private static final int CENTER_Y = 400;

    /**
     * Horizontal pixels per degree of relative bearing. A POI 10° to the right is drawn at 640 +
     * 250 = 890.
     */
    private static final double X_FACTOR = 25.0;
    private static final double Y_FACTOR = 0.001;
    /**
     * Metres of distance per point of text size lost. At 100 km the size is 28 - 2 = 26.
     */
    private static final double TEXT_SIZE_FACTOR = 50000.0;
    private static final int MAX_TEXT_SIZE = 28;
    /**
     * Distance limit in metres, equal to 1,000,000 km, so in practice every POI passes.
     */
    private static final int MAX_DISTANCE_DISPLAYED = 1000000000;
    private static final int REFRESH_RATE = 10;
    private static final float ALPHA = 0.75f;

    /**
     * Camera preview
     */
    CustomCameraView cv = null;
    /**
     * A view as a parent to the painting surface
     */
    View poiView = null;
    /**
     * A view as a parent to the painting surface
     */
    View debugView = null;
    /**
     * Sensor readings
     */
    protected float[] orientation = new float[3];
    /**
     * Sensor readings, previous iteration, used for deciding gestures
     */
    protected float[] prevOrientation = new float[3];
    protected Location location = null;
    protected POIProvider poiProvider = new LocalPOIProvider();
    protected List<POI> poiList = null;
    protected String debugString = null;
    protected PositionSensorListener psl = null;

    GetPOITask getPoiTask = null;

    /**
     * To avoid repainting too fast, we only repaint every REFRESH_RATE iterations.
     */
    int refresh = 0;

    /**
     * Entry point which is called when the activity starts.
     * We set up the GUI and we enable the sensors (accelerometer, compass) and location updates.
     *
     * @see Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is printed and swallowed, and the activity keeps whatever was
        // built up to that point.
        try {
            super.onCreate(savedInstanceState);

            // register for sensor events
            psl = new PositionSensorListener(this);
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.registerListener(psl,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(psl,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_NORMAL);
            LocationManager locMan = (LocationManager) getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // Passing true restricts the choice to enabled providers, so it is null when none is.
            String provider = locMan.getBestProvider(criteria, true);
            toast(provider != null ? provider : "No location provider");
            // Updates arrive at most every 30 s and only after moving at least 15 m.
            if (provider != null) locMan.requestLocationUpdates(provider, 30000, 15, psl);

            // Configure main view (contains camera view and POI view)
            FrameLayout mainView = new FrameLayout(getApplicationContext());
            setContentView(mainView);

            // Configure camerascreen and add it as first
            cv = new CustomCameraView(getApplicationContext());
            // Added first so that views added later, such as the POI view, are drawn on top of the
            // preview.
            mainView.addView(cv);

            // View showing the debug line
            debugView = new View(getApplicationContext()) {
                @Override
                public void onDraw(Canvas c) {
                    super.onDraw(c);
                    Paint p = new Paint();
                    p.setColor(Color.WHITE);
                    c.drawText("butterfly " + getDebugString(), 20, 20, p);
                }
            };
            // View containing the text objects to be displayed
            poiView = new View(getApplicationContext()) {
                @Override
                public void onDraw(Canvas c) {
                    super.onDraw(c);

                    if (location != null && poiList != null) {
                        for (POI poi : poiList) {
                            if (location.distanceTo(poi.getLocation()) < MAX_DISTANCE_DISPLAYED) {
                                // get compass angle
                                double bearingTo = location.bearingTo(poi.getLocation());
                                // Marker entries carry a latitude below -1000. Their longitude is
                                // used as a fixed compass bearing instead of a real position.
                                if (poi.getLocation().getLatitude() < -1000) bearingTo = poi.getLocation().getLongitude(); // arrow hack
                                // bearing relative to us
                                double bearingToFromUser = (bearingTo - orientation[0] * 180.0 / Math.PI) % 360;
                                if (bearingToFromUser < -180) {
                                    bearingToFromUser = bearingToFromUser + 360;
                                } else if (bearingToFromUser > 180) {
                                    bearingToFromUser = bearingToFromUser - 360;
                                }


                                double distance = location.distanceTo(poi.getLocation());
                                int textPositionX = (int) (CENTER_X + ((X_FACTOR * bearingToFromUser)));
                                // Falls back to 1141.0 m when the fix reports no positive
                                // altitude.
                                double locationAltitude = (location.getAltitude() > 0.0) ? location.getAltitude() : 1141.0;// Benasque
                                if (poi.getLocation().getLatitude() < -1000) {
                                    distance = 1.0; // Arrow hack
                                    // Markers get the user's altitude and a 1 m distance, so they
                                    // keep close to maximum size. Their Y is pinned to the horizon
                                    // below.
                                    poi.getLocation().setAltitude(locationAltitude);
                                }
                                // vertical offset from the altitude difference
                                int textPositionY = (int) (CENTER_Y - 0.2 * (poi.getLocation().getAltitude() - locationAltitude));
                                int textSize = (int) (MAX_TEXT_SIZE - distance / TEXT_SIZE_FACTOR);
                                if (poi.getLocation().getLatitude() < -1000) {
                                    textPositionY = CENTER_Y;
                                }
                                Paint p = new Paint();
                                // The last character of the image string picks the color. Any
                                // other character, or no image string, keeps the Paint default.
                                switch (poi.getImage() == null ? ' ' : poi.getImage().charAt(poi.getImage().length() - 1)) {
                                    case '1':
                                        p.setColor(Color.YELLOW);
                                        break;
                                    case '2':
                                        p.setColor(Color.RED);
                                        break;
                                    case '3':
                                        p.setColor(Color.BLUE);
                                        break;
                                    case '4':
                                        p.setColor(Color.GREEN);
                                        break;
                                }
                                p.setTextAlign(Paint.Align.CENTER);
                                p.setTextSize(textSize);
                                // draw view
                                if (poi.getImageData() == null) {
                                    c.drawText(poi.getTitle(), textPositionX, textPositionY, p);
                                } else {
                                    // The scale is 2.0 at 0 m and 1.0 at 750 m. From about 1500 m
                                    // on the icon is kept at 1 pixel.
                                    double imageScale = 2.0 - (distance / 750.0);
                                    Bitmap image = Bitmap.createScaledBitmap(poi.getImageData(), Math.max(1, (int) (poi.getImageData().getWidth() * imageScale)), Math.max(1, (int) (poi.getImageData().getHeight() * imageScale)), false);
                                    // Shifts by half the bitmap size so the image is centered on
                                    // the computed point.
                                    textPositionX -= image.getWidth() / 2;
                                    textPositionY -= image.getHeight() / 2;
                                    c.drawBitmap(image, textPositionX, textPositionY, p);
                                }
                            }
                        }
                    }
                    // horizon line
                    Paint pHorizon = new Paint();
                    pHorizon.setColor(Color.GREEN);
                    // Drawn after the POIs, so the line overlays them.
                    c.drawLine(0, CENTER_Y, 10000, CENTER_Y, pHorizon);
                }
            };
            mainView.addView(poiView);
            mainView.addView(debugView);
            // Triggers the first POI load with a null location, which the local provider does not
            // use.
            setLocation(null); // to load the local POIs for the initial viewpoint
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        toast("Exit");
        finish();
    }

    /**
     * Stops the sensor and location updates that onCreate asked for.
     */
    @Override
    protected void onDestroy() {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(psl);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(psl);
        super.onDestroy();
    }

    public float[] getOrientation() {
        return orientation;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        // Stores the location and refetches only on the first fix, on a null location, or after
        // moving more than 100 m. Smaller moves keep the previous location.
        if ((this.location == null) || (location == null) || (this.location.distanceTo(location) > 100)) {
            this.location = location;
            // At most one fetch runs at a time. A qualifying move during a fetch stores the
            // location but does not start another fetch.
            if (getPoiTask == null || getPoiTask.isFinished()) {
                getPoiTask = new GetPOITask();
                getPoiTask.execute(location);
            }
        }
        repaintAR();
        debug();
    }

    /**
     * prevOrientation keeps the old array reference. Callers must pass a new array each time, or
     * both fields will alias the same values.
     */
    public synchronized void setOrientation(float[] orientation) {
        this.prevOrientation = this.orientation;
        this.orientation = orientation;
        detectAction();
        repaintAR();
        debug();
    }

    protected void detectAction () {
        // The gesture requires roll below -π/8 (-22.5°) on the previous reading and between -π/8
        // and 0 on this one.
        boolean prevTilt = prevOrientation[2] < -1 * Math.PI / 8;
        boolean curTilt = orientation[2] > -1 * Math.PI / 8 && orientation[2] < 0;
        if (prevTilt && curTilt) {
            // trigger action
            POI item = null; double itemBearing = Double.MAX_VALUE;
            if (location != null && poiList != null) {
                for (POI poi : poiList) {
                    if (location.distanceTo(poi.getLocation()) < 1000) {
                        // get compass angle
                        double bearingTo = location.bearingTo(poi.getLocation());
                        // bearing relative to us
                        double bearingToFromUser = (bearingTo - orientation[0] * 180 / Math.PI) % 360;
                        if (bearingToFromUser < -180) {
                            bearingToFromUser = bearingToFromUser + 360;
                        } else if (bearingToFromUser > 180) {
                            bearingToFromUser = bearingToFromUser - 360;
                        }
                        // Picks the POI within 1000 m whose relative bearing has the smallest
                        // magnitude. It counts as caught only when that bearing is under 30°.
                        if (item == null || Math.abs(bearingToFromUser) < itemBearing) {
                            item = poi; itemBearing = Math.abs(bearingToFromUser);
                        }

                    }
                }
            }
            if (itemBearing < 30) {
                toast("Caught " + item.getTitle());
            } else {
                toast("Action detected but item out of range");
            }
        }

    }

    public void repaintAR() {
        // The counter is shared with debug(), so each sensor or location update advances it twice.
        if (refresh++ % REFRESH_RATE == 0 && poiView != null) {
            poiView.invalidate();
        }
    }

    /**
     * Shows a short message to the user.
     *
     * @param s Message as string.
     */

    protected void toast(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    public String getDebugString() {
        return debugString;
    }
    /**
     * To print debugging message on screen. Useful when it is tested on a real device.
     *
     * @param debugString a single One line message
     */

    public void setDebugString(String debugString) {
        this.debugString = debugString;
    }

    protected void debug() {
        StringBuffer sb = new StringBuffer(100);
        sb.append(orientation[0]).append(" ").append(orientation[1]).append(" ").append(orientation[2]);
        if (location != null) {
            sb.append(" ").append(location.getLatitude()).append(" ").append(location.getLongitude());
            // bearing towards coordinates 0/0
            Location l = new Location(location); l.setLongitude(0) ; l.setLatitude(0);
            sb.append(" ").append(location.bearingTo(l));
        }
        setDebugString(sb.toString());
        if (refresh++ % REFRESH_RATE == 0 && poiView != null) {
            poiView.invalidate();
        }
    }

    protected class GetPOITask extends AsyncTask<Location, Void, List<POI>> {
        boolean finished = false;

        @Override
        protected List<POI> doInBackground(Location... location) {
            // Runs off the UI thread. location[0] may be null.
            return poiProvider.getPOI(location[0]);
        }

        @Override
        protected void onPostExecute(List<POI> newPoiList) {
            // Runs on the UI thread, so poiList is replaced on the same thread that reads it in
            // onDraw.
            poiList = newPoiList;
            repaintAR();
            // Set only after the list is published, so setLocation can start a new fetch only once
            // this one is done.
            finished = true;
        }

        protected boolean isFinished() {
            return finished;
        }
    }
}
