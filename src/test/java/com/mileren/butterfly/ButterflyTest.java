/*
 * Robolectric tests that start Butterfly from its launch intent on a device with a fake
 * accelerometer and magnetometer, then drive it with location fixes, sensor readings, surface
 * callbacks and key presses. launch runs before each test and calls settle, so poiList is filled
 * before any test reads it. moveTo advances the main looper past the 30 s fix interval before each
 * fix, and turn sends a magnetometer reading and then an accelerometer reading. drawOverlay and
 * bounds render the POI view into a 1280 x 800 bitmap and find coloured rectangles, which the
 * tests compare with positions worked out from bearing, altitude and distance.
 */
package com.mileren.butterfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ButterflyTest {
    /**
     * Each test gets a fresh folder for its KML and icon files, and the rule deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<Butterfly> controller;
    Butterfly b;
    ShadowSensorManager sensors;
    /**
     * Both sensors are registered with the shadow sensor manager in launch, before the activity is
     * built, so the activity finds both types when it starts.
     */
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /** Starts Butterfly the way the launcher does, on a device with both sensors. */
    @Before
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        // The test checks that this intent resolves to Butterfly, so the manifest's launcher entry
        // is part of what is tested.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Butterfly.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Butterfly.class, intent).setup();
        b = controller.get();
        settle();
    }

    /** Lets the last POI fetch finish and hand its list to the UI thread. */
    void settle() throws Exception {
        // get blocks until the background fetch is done, so its result is already posted when the
        // looper is idled. Idling first would run nothing and leave the old list in place.
        b.getPoiTask.get();
        ShadowLooper.idleMainLooper();
    }

    /** A fix from the location manager, which passes one on at most every 30 s. */
    void moveTo(double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The 31 s step keeps this fix from falling inside the 30 s interval after the previous
        // one, where it would not be passed on.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        // The stamp is read after the clock has moved, so the fix is as new as the clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) b.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Readings of a phone whose top points at an azimuth (degrees) and that is rolled, its screen
     * up. The magnetometer reads first, so the accelerometer's reading completes the turn.
     */
    void turn(double azimuth, double roll) {
        // The gravity vector is (-sin r, 0, cos r), and north is the top direction turned back by
        // the azimuth. Example: turn(30, 0) sends the magnetometer (-15, 25.98, -40) and the
        // accelerometer (0, 0, 9.81).
        double a = Math.toRadians(azimuth), r = Math.toRadians(roll);
        double ax = -Math.sin(r), az = Math.cos(r);
        // north in the phone's frame, and a field that also points down
        double nx = -Math.sin(a) * az, ny = Math.cos(a), nz = Math.sin(a) * ax;
        send(magnetometer, 30 * nx - 40 * ax, 30 * ny, 30 * nz - 40 * az);
        send(accelerometer, 9.81 * ax, 0, 9.81 * az);
    }

    void send(Sensor sensor, double x, double y, double z) {
        // The assertions that follow a send read the result without idling a looper, so they rely
        // on the event reaching the listeners within this call.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {(float) x, (float) y, (float) z}).build());
    }

    @Test
    public void startOpensButterflyWithViewsAndLocalPOIs() throws Exception {
        FrameLayout frame = (FrameLayout) b.cv.getParent();
        assertSame(b.cv, frame.getChildAt(0));
        assertSame(frame, b.poiView.getParent());
        assertEquals(26, b.poiList.size());
        assertEquals(8, b.poiList.stream().filter(p -> p.getLocation().getLatitude() < -1000).count());
        // built once
        assertSame(b.poiList, b.poiProvider.getPOI(null));
        // The toast from startup names the provider that was chosen.
        assertEquals(LocationManager.GPS_PROVIDER, ShadowToast.getTextOfLatestToast());
        // with location off, the views are still built and the user is told
        shadowOf((LocationManager) b.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // Location is disabled before setup, so this second activity starts with no provider.
        Butterfly off = Robolectric.buildActivity(Butterfly.class).setup().get();
        assertSame(off.cv.getParent(), off.poiView.getParent());
        assertEquals("No location provider", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPreviewFollowsTheSurface() {
        SurfaceHolder holder = b.cv.getHolder();
        // The fake holder makes no callbacks of its own, so the test takes the view's registered
        // callback and calls it in the order a real surface would.
        SurfaceHolder.Callback callback = shadowOf(b.cv).getFakeSurfaceHolder().getCallbacks().iterator().next();
        callback.surfaceCreated(holder);
        Camera camera = b.cv.camera;
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 800);
        assertEquals(PixelFormat.JPEG, camera.getParameters().getPictureFormat());
        assertTrue(shadowOf(camera).isPreviewing());
        // Destroying the surface both stops the preview and releases the camera.
        callback.surfaceDestroyed(holder);
        assertTrue(!shadowOf(camera).isPreviewing() && shadowOf(camera).isReleased());
    }

    @Test
    public void locationRefetchesOnFirstFixAndMovesOver100m() throws Exception {
        Butterfly.GetPOITask start = b.getPoiTask;
        // The first fix replaces the task that was started with no location.
        moveTo(42.6040, 0.5231);
        assertEquals(42.6040, b.getLocation().getLatitude(), 1e-9);
        assertNotSame(start, b.getPoiTask);
        settle();
        Butterfly.GetPOITask first = b.getPoiTask;
        // about 50 m north: kept
        moveTo(42.60445, 0.5231);
        assertEquals(42.6040, b.getLocation().getLatitude(), 1e-9);
        assertSame(first, b.getPoiTask);
        // about 300 m north: replaced and fetched again
        moveTo(42.6067, 0.5231);
        assertEquals(42.6067, b.getLocation().getLatitude(), 1e-9);
        assertNotSame(first, b.getPoiTask);
        // a move during a fetch is kept without a second fetch
        settle();
        // A copy, so that the stored location object is not changed under the activity.
        Location far = new Location(b.getLocation());
        far.setLatitude(42.7);
        b.setLocation(far);
        Butterfly.GetPOITask running = b.getPoiTask;
        Location farther = new Location(far);
        farther.setLatitude(42.8);
        b.setLocation(farther);
        assertSame(farther, b.getLocation());
        assertSame(running, b.getPoiTask);
    }

    @Test
    public void orientationNeedsBothSensorsAndAddsAQuarterTurn() {
        // With only an accelerometer reading and no magnetometer reading, the azimuth stays 0.
        send(accelerometer, 0, 0, 9.81);
        assertEquals(0f, b.getOrientation()[0], 0f);
        turn(30, 0);
        // An azimuth of 30 degrees reads as 120 degrees because the quarter turn is added.
        assertEquals(Math.toRadians(120), b.getOrientation()[0], 1e-3);
        assertEquals(0, b.getOrientation()[2], 1e-3);
        float[] kept = b.getOrientation();
        // free fall gives no rotation matrix
        send(accelerometer, 0, 0, 0);
        assertSame(kept, b.getOrientation());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overlayDrawsPOIByBearingAndAltitudeOverTheHorizon() throws Exception {
        moveTo(42.6040, 0.5231);
        POI sacs = b.poiList.get(24);
        // face the yellow label "Sacs", 1300 m high, seen from 1141 m
        turn(b.getLocation().bearingTo(sacs.getLocation()) - 90, 0);
        Bitmap screen = drawOverlay();
        Rect label = bounds(screen, Color.YELLOW);
        assertEquals(640, label.centerX(), 3);
        // The label stands above the horizon row 400 by 0.2 px per metre of height: 400 - 0.2 *
        // 159 = 368.2.
        assertEquals(400 - 0.2 * (1300 - 1141), label.bottom, 3);
        // Alpha is masked off, so only the colour of the horizon at the left edge is compared.
        assertEquals(Color.GREEN & 0xFFFFFF, screen.getPixel(5, 400) & 0xFFFFFF);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overlayDrawsAKMLIconScaledByDistanceAndCentred() throws Exception {
        File folder = tmp.getRoot();
        // The provider is swapped before moveTo so that the fetch the fix starts reads this KML.
        // Lake is 0.0135 degrees, about 1500 m, south, so its side is 10 * (2 - 1500 / 750) = 0.
        b.poiProvider = KMLPOIProviderTest.serve(folder,
                new String[] {"Hut", "0.5231,42.607", KMLPOIProviderTest.writeIcon(folder)},
                // behind: an icon 1500 m away, scaled to nothing, and a placemark with no icon style
                new String[] {"Lake", "0.5231,42.5905", new File(folder, "hut.png").toURI().toString()},
                new String[] {"Bridge", "0.5231,42.59", null});
        moveTo(42.6040, 0.5231);
        settle();
        POI hut = b.poiList.get(0);
        turn(b.getLocation().bearingTo(hut.getLocation()) - 90, 0);

        Rect icon = bounds(drawOverlay(), Color.MAGENTA);
        // Hut is 0.003 degrees, about 334 m, north, so its side is about 10 * (2 - 0.445), or 15
        // px.
        int side = (int) (10 * (2.0 - b.getLocation().distanceTo(hut.getLocation()) / 750));
        assertEquals(side, icon.width());
        assertEquals(side, icon.height());
        // an altitude of 0 seen from 1141 m
        assertEquals(640, icon.centerX(), 1);
        // An altitude below the viewer puts the icon under the horizon: 400 + 0.2 * 1141 = 628.2.
        assertEquals(400 + 0.2 * 1141, icon.centerY(), 1);
    }

    Bitmap drawOverlay() {
        Bitmap screen = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        b.poiView.draw(new Canvas(screen));
        return screen;
    }

    /** The smallest rectangle that holds every pixel of the colour. */
    static Rect bounds(Bitmap screen, int color) {
        // If no pixel matches, r stays empty. The colour test is exact, alpha included, so blended
        // edge pixels are left out.
        Rect r = new Rect();
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                if (screen.getPixel(x, y) == color) {
                    r.union(x, y, x + 1, y + 1);
                }
            }
        }
        return r;
    }

    @Test
    public void tiltCatchesTheNearestPOIAheadWithin30Degrees() throws Exception {
        moveTo(42.6040, 0.5231);
        // facing -5 degrees: Benasque, 71 m away at -173 degrees, is behind
        turn(-95, -30);
        turn(-95, -10);
        assertEquals("Action detected but item out of range", ShadowToast.getTextOfLatestToast());
        // facing 175 degrees it lies 11.7 degrees to the right
        turn(85, -30);
        // Facing 175 degrees, -173 is the same as 187, which is about 12 degrees away and so
        // within 30.
        turn(85, -10);
        assertEquals("Caught Δ Benasque (CC) (1141m)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backSaysExitAndFinishes() {
        b.onBackPressed();
        assertEquals("Exit", ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
        // After back, destroy must leave no sensor or location listener registered.
        controller.destroy();
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(shadowOf((LocationManager) b.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void debugLineShowsOrientationAndLocation() throws Exception {
        moveTo(42.6040, 0.5231);
        turn(0, 0);
        assertSame(b.poiView.getParent(), b.debugView.getParent());
        String line = b.getDebugString();
        float[] o = b.getOrientation();
        // Floats are joined as Float.toString gives them, and 42.6040 prints as 42.604. The
        // trailing space shows that more fields follow.
        assertTrue(line, line.startsWith(o[0] + " " + o[1] + " " + o[2] + " 42.604 0.5231 "));
    }
}
