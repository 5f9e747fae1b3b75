/*
 * Renders RomTransferView into a bitmap with native graphics and decodes its QR code with ZXing,
 * checking that the code carries the inbox URL. Without Wi-Fi the screen offers the watch's own
 * network: the Hotspot shadow makes the local-only hotspot start with a fixed name and passphrase.
 * A tap with the permission granted starts that hotspot, and a tap whose permission request is
 * refused shows hotspotFail.
 */
package com.lanvevia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

/** Job 8: the transfer screen, its QR code and the watch's own network. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TransferViewTest.Hotspot.class)
public class TransferViewTest {

    /** Robolectric's WifiManager has no local-only hotspot: this one hands the reservation back. */
    @Implements(WifiManager.class)
    public static class Hotspot extends ShadowWifiManager {
        /**
         * The real WifiManager is needed because LocalOnlyHotspotReservation is an inner class
         * built through an instance.
         */
        @RealObject WifiManager wm;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback cb, Handler handler) {
            SoftApConfiguration c = new SoftApConfiguration.Builder().setSsid("WatchNet")
                    .setPassphrase("secret-pass", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
            // The callback is posted rather than called directly, so onStarted runs only when the
            // handler's looper is idled, as the tap test does.
            handler.post(() -> cb.onStarted(wm.new LocalOnlyHotspotReservation(c)));
        }
    }

    private ActivityController<WearCTRActivity> controller;
    private RomInbox inbox;
    private RomTransferView view;

    private void launch() throws Exception {
        controller = Discs.launch();
        inbox = StartTest.inbox(controller.get());
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Takes the last child of the content view, where the transfer screen is expected to be.
        view = (RomTransferView) content.getChildAt(content.getChildCount() - 1);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Draws the screen and reads the QR code on it. */
    private String qr() throws Exception {
        // An exact 454 by 454 measure and layout come first; otherwise the view draws at zero
        // size. The ARGB pixels then feed RGBLuminanceSource, and decode throws if no QR code is
        // found.
        view.measure(View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 454, 454);
        Bitmap b = Bitmap.createBitmap(454, 454, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        int[] px = new int[454 * 454];
        b.getPixels(px, 0, 454, 0, 0, 454, 454);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(454, 454, px))))
                .getText();
    }

    @Test
    public void theQrCodeOpensTheInbox() throws Exception {
        Discs.wifiOnLoopback();
        launch();
        assertEquals(inbox.url(), qr());
        // The decoded text is also used as a live address: a have query for an unknown batch
        // answers zero.
        assertEquals("{\"have\":0}", Discs.http("GET", qr() + "have?batch=x&name=g.bin", null));
    }

    @Test
    public void withoutWifiATapStartsTheWatchNetwork() throws Exception {
        launch();
        // Without wifiOnLoopback the inbox has no URL, and the screen shows noWifi.
        assertNull(inbox.url());
        assertEquals(Page.t(inbox.lang, "noWifi"), view.status(null));
        // The permission is granted before the tap, so the tap starts the hotspot instead of
        // asking for it.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        view.performClick();
        // The screen shows hotspotStarting until the looper runs the posted callback; after that
        // the inbox has a URL, and the screen shows the network name and passphrase on two lines.
        assertEquals(Page.t(inbox.lang, "hotspotStarting"), view.status(null));
        shadowOf(getMainLooper()).idle();
        assertNotNull(inbox.url());
        assertEquals("WatchNet\nsecret-pass", view.status(inbox.url()));
        assertEquals(inbox.url(), qr());
    }

    @Test
    public void aRefusedPermissionShowsHotspotFail() throws Exception {
        launch();
        view.performClick();
        // Without a grant, the tap requests permissions; the test replays a refusal of exactly
        // those permissions under REQ_HOTSPOT.
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        controller.get().onRequestPermissionsResult(RomInbox.REQ_HOTSPOT, asked,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Page.t(inbox.lang, "hotspotFail"), view.status(null));
    }
}
