package com.lanvevia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import pro.welronia.apps.UpdaterInitProvider;

/**
 * The start: launches WearCTRActivity under Robolectric, the Android host here, and keeps its
 * main looper running until stopped (Ctrl-C) or for -Dstart.seconds. It does the host's part only:
 * the manifest's provider is created as at process start, and the Wi-Fi address is this machine's
 * loopback, so the inbox URL opens in this machine's browser.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(UpdaterInitProvider.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        ActivityController<WearCTRActivity> c = Robolectric.buildActivity(WearCTRActivity.class).setup();
        Field f = WearCTRActivity.class.getDeclaredField("romInbox");
        f.setAccessible(true);
        RomInbox inbox = (RomInbox) f.get(c.get());
        System.out.println(inbox == null ? "The disc image is installed: the game runs."
                : "ROM inbox: open " + inbox.url() + " in a browser and send the disc image.");

        long seconds = Long.getLong("start.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end && !c.get().isFinishing()) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            shadowOf(Looper.getMainLooper()).idle();
        }
        c.pause().stop().destroy();
    }
}
