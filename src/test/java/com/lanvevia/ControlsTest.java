/*
 * Launches the game activity with a disc installed and checks what its touch, motion, crown and
 * back handling pass to the engine. The Engine shadow replaces WearTouchOverlay's natives and
 * records their last arguments in static fields, which launch resets before each test. Buttons are
 * active low: 0xFFFF means nothing is pressed, and a cleared bit means that button is held. Time
 * only moves when ShadowSystemClock is advanced and the main looper is idled, as later does.
 */
package com.lanvevia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowView;

/** Jobs 2-5: touch, motion, crown and back, as the launched game activity joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControlsTest.Engine.class, instrumentedPackages = "com.lanvevia")
public class ControlsTest {

    /** The engine's side of WearTouchOverlay's natives: what reached it. */
    @Implements(WearTouchOverlay.class)
    public static class Engine extends ShadowView {
        /**
         * -1 means the native was never called; the fields are static, so launch resets them.
         */
        static int buttons = -1, steer = -1, pitch = -1, zoom = -1;
        /**
         * The answer nativeIsInMenu gives; tests switch it to leave or enter a menu.
         */
        static boolean menu = true;

        @Implementation protected static void nativeSetTouchButtons(int mask) { buttons = mask; }
        @Implementation protected static boolean nativeIsInMenu() { return menu; }
        @Implementation protected static void nativeSetWearAnalog(boolean on, int x, int y) { steer = x; pitch = y; }
        @Implementation protected static void nativeSetWearZoomMode(int mode) { zoom = mode; }
    }

    private ActivityController<WearCTRActivity> controller;
    private WearCTRActivity activity;
    private View overlay;
    private SensorManager sensors;

    @Before
    public void launch() throws Exception {
        Engine.buttons = Engine.steer = Engine.pitch = Engine.zoom = -1;
        Engine.menu = true;
        Context app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Gives the shadow sensor manager an accelerometer, so accel has a default sensor to send
        // events to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Discs.installDisc();
        controller = Discs.launch();
        activity = controller.get();
        overlay = activity.findViewById(android.R.id.content);
        // Every test starts with the clock 5 s after launch.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** A point at an angle (canvas degrees, 90 = down) and a fraction of the radius. */
    private float[] at(double deg, double frac) {
        // With a 400 by 400 overlay, r is 200, so at(90, 0.6) is (200, 320): 120 px below the
        // centre.
        float r = Math.min(overlay.getWidth(), overlay.getHeight()) / 2f;
        return new float[] {overlay.getWidth() / 2f + (float) (Math.cos(Math.toRadians(deg)) * frac * r),
                overlay.getHeight() / 2f + (float) (Math.sin(Math.toRadians(deg)) * frac * r)};
    }

    private void touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = points[i][0];
            pc[i].y = points[i][1];
        }
        long t = SystemClock.uptimeMillis();
        // Pointer ids follow the order of the points, so in the action value index 1 refers to the
        // second point.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, points.length, pp, pc, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void accel(float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {x, y, z}).build());
    }

    /** Leaves the menu and lets its grace pass, the wrist level. */
    private void drive() {
        Engine.menu = false;
        // The level wrist reading that motionSteersPitchesAndJumps goes back to as neutral.
        accel(0, 3.8f, 9f);
        later(700);
    }

    /**
     * Moves the clock, then runs whatever the main looper has due, such as delayed releases.
     */
    private void later(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        shadowOf(getMainLooper()).idle();
    }

    private void scroll(float delta) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords()};
        // A crown step, sent as a scroll from the rotary encoder.
        pc[0].setAxisValue(MotionEvent.AXIS_SCROLL, delta);
        long t = SystemClock.uptimeMillis();
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1, pp, pc, 0, 0, 1, 1,
                0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0));
    }

    @Test
    public void touchZonesBecomeActiveLowButtons() {
        touch(MotionEvent.ACTION_DOWN, at(270, 0.3)); // menu D-pad: up
        // In the menu, a press near the top is the D-pad's Up.
        assertEquals(0xFFFF & ~WearTouchOverlay.BTN_MASK_UP, Engine.buttons);
        touch(MotionEvent.ACTION_UP, at(270, 0.3));
        assertEquals(0xFFFF, Engine.buttons);
        drive();
        touch(MotionEvent.ACTION_DOWN, at(90, 0.6)); // Cross
        assertEquals(0xFFFF & ~WearTouchOverlay.BTN_MASK_CROSS, Engine.buttons);
        touch(MotionEvent.ACTION_MOVE, at(20, 0.6)); // held Cross keeps its widened zone
        assertEquals(0xFFFF & ~WearTouchOverlay.BTN_MASK_CROSS, Engine.buttons);
        // The action carries pointer index 1, so the new second finger is the one that went down.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                at(20, 0.6), at(20, 0.6)); // a fresh finger there is Circle: the union of both
        assertEquals(0xFFFF & ~(WearTouchOverlay.BTN_MASK_CROSS | WearTouchOverlay.BTN_MASK_CIRCLE), Engine.buttons);
        // Lifting the second finger releases only Circle; Cross stays held by the first finger.
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at(20, 0.6), at(20, 0.6));
        assertEquals(0xFFFF & ~WearTouchOverlay.BTN_MASK_CROSS, Engine.buttons);
        touch(MotionEvent.ACTION_UP, at(20, 0.6));
        assertEquals(0xFFFF, Engine.buttons);
    }

    @Test
    public void motionSteersPitchesAndJumps() {
        drive();
        // Twenty identical samples, then the last recorded value is checked; 255 is full steer,
        // and 128 below is centred.
        for (int i = 0; i < 20; i++) accel(-5f, 3.8f, 9f);
        assertEquals(255, Engine.steer);
        for (int i = 0; i < 20; i++) accel(0f, 0.5f, 9f);
        assertEquals(128, Engine.steer);
        assertEquals(16, Engine.pitch);
        // A back-tilted wrist gives pitch 16 and holds Up together with bit 14.
        assertEquals(0xFFFF & ~(WearTouchOverlay.BTN_MASK_UP | 1 << 14), Engine.buttons);
        for (int i = 0; i < 20; i++) accel(0f, 3.8f, 9f);
        assertEquals(0xFFFF, Engine.buttons);
        // Two samples with a strong z spike press bit 11; it is released again once 260 ms have
        // passed.
        accel(0f, 3.8f, 25f);
        accel(0f, 3.8f, 25f);
        assertEquals(0xFFFF & ~(1 << 11), Engine.buttons);
        later(260);
        assertEquals(0xFFFF, Engine.buttons);
    }

    @Test
    public void menusAndTheirGraceForceNeutral() {
        drive();
        Engine.menu = true;
        accel(-5f, 0.5f, 9f);
        // While the engine reports a menu, steer and pitch are sent as centred 128 even with a
        // tilted wrist.
        assertEquals(128, Engine.steer);
        assertEquals(128, Engine.pitch);
        Engine.menu = false;
        // Right after the menu closes, ten tilted samples are still sent as neutral; after a
        // further 600 ms, the tilt goes through.
        for (int i = 0; i < 10; i++) accel(-5f, 0.5f, 9f);
        assertEquals(128, Engine.steer);
        assertEquals(128, Engine.pitch);
        later(600);
        accel(-5f, 0.5f, 9f);
        assertEquals(255, Engine.steer);
    }

    @Test
    public void crownSwitchesZoomUnlessJustTouched() {
        // Two crown steps of -0.5 change nothing, and the third switches zoom to 1.
        scroll(-0.5f);
        scroll(-0.5f);
        assertEquals(-1, Engine.zoom);
        scroll(-0.5f);
        assertEquals(1, Engine.zoom);
        touch(MotionEvent.ACTION_DOWN, at(90, 0.6));
        touch(MotionEvent.ACTION_UP, at(90, 0.6));
        // Crown steps right after a tap are ignored; once 2 s have passed, three steps switch zoom
        // to 0.
        for (int i = 0; i < 4; i++) scroll(0.5f);
        assertEquals(1, Engine.zoom);
        later(2000);
        for (int i = 0; i < 3; i++) scroll(0.5f);
        assertEquals(0, Engine.zoom);
    }

    @Test
    public void backPulsesStartAndNeverCloses() {
        // The press is consumed and holds Start; the release does not finish the activity, and
        // Start is let go after 220 ms.
        assertFalse(!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0xFFFF & ~WearTouchOverlay.BTN_MASK_START, Engine.buttons);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        later(220);
        assertEquals(0xFFFF, Engine.buttons);
    }
}
