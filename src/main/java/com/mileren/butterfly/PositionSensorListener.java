/*
 * Relays updates to Butterfly: it keeps the latest accelerometer and magnetometer readings, turns
 * them into an orientation, and passes location fixes straight to setLocation.
 */
package com.mileren.butterfly;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class PositionSensorListener implements SensorEventListener, LocationListener {
    Butterfly butterfly = null;
    PositionSensorListener(Butterfly butterfly) {
        this.butterfly = butterfly;
    }
    float R[] = new float[9];
    float I[] = new float[9];
    protected float[] gravity = null;
    protected float[] geomagnetic = null;

    public void onSensorChanged(SensorEvent evt) {
        switch (evt.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                gravity = evt.values;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = evt.values;
                break;
        }
        // No orientation is sent until both sensors have reported at least once; a false result
        // from getRotationMatrix drops the reading.
        if (gravity != null && geomagnetic != null) {
            boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
            if (success) {
                // A fresh array each time, because Butterfly keeps the previous one as
                // prevOrientation to detect tilts.
                float values[] = new float[3];
                SensorManager.getOrientation(R, values);
                // Shifts the azimuth by 90 degrees: a reading of 0 becomes 1.5708 rad, so a POI at
                // bearing 90 is drawn at the screen center.
                values[0] = (float) (values[0] + Math.PI / 2);
                butterfly.setOrientation(values);
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onLocationChanged(Location location) {
        butterfly.setLocation(location);
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
