/*
 * Launches the activity in both start states. Without a disc, on loopback Wi-Fi, the transfer
 * screen is shown over a hidden SDL surface and touch overlay, and the inbox serves both its
 * status and its page. With an empty ctr-u.bin installed and shadow motion sensors, the overlay is
 * shown, no transfer screen exists, the asset folder is stored, the screen is kept on, and both
 * sensors have the activity as listener.
 */
package com.lanvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/** Job 1: the launched activity, with and without the disc image. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Looks only at direct children of the content view and returns the first instance of type, or
     * null.
     */
    private static View child(WearCTRActivity a, Class<?> type) {
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) return content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void withoutTheDiscTheTransferScreenAndInboxRun() throws Exception {
        Discs.wifiOnLoopback();
        ActivityController<WearCTRActivity> c = Discs.launch();
        WearCTRActivity a = c.get();
        try {
            assertEquals(View.VISIBLE, child(a, RomTransferView.class).getVisibility());
            assertEquals(View.GONE, SDLActivity.mSurface.getVisibility());
            assertEquals(View.GONE, child(a, WearTouchOverlay.class).getVisibility());
            String url = inbox(a).url();
            // Before any upload the status is idle, and the root path serves the page, titled in
            // the inbox's language.
            assertTrue(Discs.http("GET", url + "status", null).contains("\"state\":\"idle\""));
            assertTrue(Discs.http("GET", url, null).contains(Page.t(inbox(a).lang, "title")));
        } finally {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void withTheDiscInstalledTheGameStarts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensors are added before launch so that getDefaultSensor finds them; the listener
        // checks at the end look them up the same way.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        File assets = Discs.installDisc();
        ActivityController<WearCTRActivity> c = Discs.launch();
        WearCTRActivity a = c.get();
        assertNotNull(child(a, WearTouchOverlay.class));
        assertEquals(View.VISIBLE, child(a, WearTouchOverlay.class).getVisibility());
        assertEquals(null, child(a, RomTransferView.class));
        assertEquals(assets.getAbsolutePath(), WearCTRActivity.getStoredAssetPath());
        // A non-zero result means the keep-screen-on bit is set in the window flags.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(shadowOf(sm).hasListener(a, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
        assertTrue(shadowOf(sm).hasListener(a, sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)));
        c.pause().stop().destroy();
    }

    /**
     * Reads the private romInbox field by reflection. InboxTest and TransferViewTest use it too,
     * and renaming the field makes them all fail with NoSuchFieldException.
     */
    static RomInbox inbox(WearCTRActivity a) throws Exception {
        java.lang.reflect.Field f = WearCTRActivity.class.getDeclaredField("romInbox");
        f.setAccessible(true);
        return (RomInbox) f.get(a);
    }
}
