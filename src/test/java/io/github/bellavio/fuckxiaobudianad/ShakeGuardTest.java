/*
 * Checks the sensor guard in a Robolectric sandbox after Module.load: an accelerometer listener is
 * turned away while a light-sensor one registers. With t_sensor off, only a listener of the class
 * named AdShakeListener is turned away, and with t_shake off as well it registers too.
 */
package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeGuardTest {

    /** An ad's shake listener by its class name; the app's own listener is any other. */
    public static class AdShakeListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    @Test
    public void motionListenersAreRefusedBySwitch() throws Throwable {
        SensorManager sensors = Module.load().getSystemService(SensorManager.class);
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        int rate = SensorManager.SENSOR_DELAY_NORMAL;
        SensorEventListener own = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // A false return means the registration was refused; the light sensor passing on the next
        // line shows that the refusal depends on the sensor type.
        assertFalse(sensors.registerListener(own, motion, rate));
        assertTrue(sensors.registerListener(own, ShadowSensor.newInstance(Sensor.TYPE_LIGHT), rate));
        assertEquals(1, Module.hits("sensor", 1));

        // With t_sensor off, the same accelerometer fails only for AdShakeListener, so the choice
        // moves from sensor type to listener class.
        Module.toggle("t_sensor", false);
        assertFalse(sensors.registerListener(new AdShakeListener(), motion, rate));
        assertTrue(sensors.registerListener(own, motion, rate));
        assertEquals(1, Module.hits("shake", 1));

        Module.toggle("t_shake", false);
        assertTrue(sensors.registerListener(new AdShakeListener(), motion, rate));
    }
}
