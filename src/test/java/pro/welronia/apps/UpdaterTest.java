/*
 * Exercises AppUpdater, its init provider, job service and receiver against a local HttpServer.
 * The server serves byte arrays from files by request path, records every path in asked, and
 * answers a Range header with 206 and the remainder. Before each test, the app's BASE_URL metadata
 * is pointed at the server, the app's signature is set to KEY, the device is marked as a watch,
 * and AppUpdater's static initialized, started and foreground fields are reset by reflection. The
 * tests then cover scheduling, a verified download into an install session, rejected hashes and
 * signers, a resumed download, feed notices and the receiver.
 */
package pro.welronia.apps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 11-14: the updater as the app joins it, against static files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * The served download body; publish advertises its SHA-256.
     */
    private static final byte[] APK = "the bytes of version 2".getBytes(StandardCharsets.UTF_8);
    /**
     * The same signature is set on the app's own package info, so an archive reported with KEY has
     * the installed app's signer.
     */
    private static final Signature KEY = new Signature("0102030405");
    private static final String ROOT = "/v1/com.lanvevia.wear/";

    /**
     * Both collections are concurrent because the server handler writes them on server threads
     * while the test thread reads them.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Application app;
    private PackageManager pm;
    private NotificationManager nm;
    private JobScheduler jobs;

    @Before
    public void serve() throws Exception {
        // Port 0 takes a free port; the base URL is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            byte[] b = files.get(ex.getRequestURI().getPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            // Strips every non-digit, so a header of bytes=8- gives 8; with no header the whole
            // body is sent.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A missing path gets 404 with length -1, meaning no body; a start above zero gets 206
            // with b.length - from bytes.
            ex.sendResponseHeaders(b == null ? 404 : from > 0 ? 206 : 200, b == null ? -1 : b.length - from);
            if (b != null) ex.getResponseBody().write(b, from, b.length - from);
            ex.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        nm = app.getSystemService(NotificationManager.class);
        jobs = app.getSystemService(JobScheduler.class);
        PackageInfo me = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        me.applicationInfo.metaData = new Bundle();
        me.applicationInfo.metaData.putString("com.example.appupdater.BASE_URL",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        me.signatures = new Signature[] {KEY};
        // signingInfo is cleared, which leaves the signatures array as the app's only signer data.
        me.signingInfo = null;
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        // Installing stays forbidden unless a test turns it on.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        set("initialized", false);
        set("started", 0);
        set("foreground", new WeakReference<Activity>(null));
    }

    /**
     * Static fields, so the target passed to set is null.
     */
    private static void set(String name, Object value) throws Exception {
        Field f = AppUpdater.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void close() {
        server.stop(0);
    }

    /** Publishes version 2 for this ABI (beside one for another), signed by the given key. */
    private void publish(String sha256, Signature signer) {
        // The manifest lists a mips APK without a hash and one for this device's first ABI,
        // pointing at /app.apk and carrying the given hash. The archive info is registered for the
        // path of the finished download, so the signer that PackageManager reports is signer.
        files.put(ROOT + "android.json", ("{\"versionCode\":2,\"versionName\":\"2.0\",\"package\":\"com.lanvevia.wear\","
                + "\"apks\":[{\"abi\":\"mips\",\"url\":\"/mips.apk\"},{\"abi\":\"" + Build.SUPPORTED_ABIS[0]
                + "\",\"url\":\"/app.apk\",\"sha256\":\"" + sha256 + "\"}]}").getBytes(StandardCharsets.UTF_8));
        files.put("/app.apk", APK);
        PackageInfo apk = new PackageInfo();
        apk.packageName = app.getPackageName();
        apk.signatures = new Signature[] {signer};
        shadowOf(pm).setPackageArchiveInfo(apk().getAbsolutePath(), apk);
    }

    private File apk() {
        // The finished download is named by version code 2; the .part beside it holds the download
        // in progress.
        return new File(app.getCacheDir(), "gl-updater/2.apk");
    }

    private static String sha256() throws Exception {
        // Uses AppUpdater.hex so the expected text has the same format as the updater's.
        return AppUpdater.hex(MessageDigest.getInstance("SHA-256").digest(APK));
    }

    private List<PackageInstaller.SessionInfo> sessions() {
        return pm.getPackageInstaller().getAllSessions();
    }

    private String lastTitle() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1).extras.getString(Notification.EXTRA_TITLE);
    }

    private void await(String path) throws Exception {
        // Waits up to 100 times 50 ms for a check running off the test thread; on failure the
        // message lists every requested path.
        for (int i = 0; i < 100 && !asked.contains(path); i++) Thread.sleep(50);
        assertTrue(asked.toString(), asked.contains(path));
    }

    @Test
    public void theProviderStartsTheUpdaterAndOpeningTheAppChecksOnce() throws Exception {
        // Running the provider creates both notification channels and an hourly job of 3,600,000
        // ms.
        Robolectric.setupContentProvider(UpdaterInitProvider.class);
        assertNotNull(nm.getNotificationChannel(AppUpdater.CH_UPDATES));
        assertNotNull(nm.getNotificationChannel(AppUpdater.CH_NEWS));
        JobInfo job = jobs.getPendingJob(AppUpdater.JOB_ID);
        assertEquals(3_600_000, job.getIntervalMillis());
        // Opening an activity triggers a check and a notification permission request. Stopping it
        // and starting it again makes no request within 300 ms.
        ActivityController<Activity> opened = Robolectric.buildActivity(Activity.class).setup();
        await(ROOT + "android.json");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(opened.get()).getLastRequestedPermission().requestedPermissions[0]);
        opened.pause().stop();
        asked.clear();
        opened.start();
        Thread.sleep(300);
        assertTrue(asked.isEmpty());
    }

    @Test
    public void aNewerSignedVersionIsInstalledAndConfirmed() throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        publish(sha256(), KEY);
        // A check with both permissions, the right hash and KEY also fetches wearos.json and opens
        // exactly one install session.
        AppUpdater.runCheck(app, true);
        assertTrue(asked.contains(ROOT + "wearos.json"));
        assertEquals(1, sessions().size());
        // FLAG_NO_CREATE returns only a PendingIntent the updater already registered with the
        // session id as request code; if there is none, status is null and send throws.
        PendingIntent status = PendingIntent.getBroadcast(app, sessions().get(0).getSessionId(),
                new Intent(app, UpdateReceiver.class).setAction(UpdateReceiver.ACTION_STATUS),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Reporting pending user action must produce a ready-to-install notification whose tap
        // opens the confirm intent.
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(getMainLooper()).idle();
        assertEquals("Crash Team Racing 2.0 pronto para instalar", lastTitle());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(confirm.getAction(), shadowOf(n.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void aWrongHashOrAnotherSignerInstallsNothing() throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // The hash with its first byte changed leaves no .part behind.
        publish("00" + sha256().substring(2), KEY);
        AppUpdater.runCheck(app, false);
        assertFalse(new File(app.getCacheDir(), "gl-updater/2.apk.part").exists());
        // The right hash with another signer records version 2 in bad_vc and removes the APK; a
        // later check then skips /app.apk altogether.
        publish(sha256(), new Signature("0a0b0c"));
        AppUpdater.runCheck(app, false);
        assertEquals(2, AppUpdater.prefs(app).getLong("bad_vc", -1));
        assertFalse(apk().exists());
        asked.clear();
        AppUpdater.runCheck(app, false);
        assertFalse(asked.contains("/app.apk"));
        assertTrue(sessions().isEmpty());
    }

    @Test
    public void aCutDownloadResumesAndInstallingNeedsPermission() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        publish(sha256(), KEY);
        // The part file holds the first 8 bytes of APK. The finished 2.apk must hash like the full
        // APK; since installing is still forbidden, no session opens, and an available notice is
        // posted instead.
        File part = new File(app.getCacheDir(), "gl-updater/2.apk.part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), java.util.Arrays.copyOf(APK, 8));
        AppUpdater.runCheck(app, false);
        assertEquals(sha256(), AppUpdater.sha256(apk()));
        assertTrue(sessions().isEmpty());
        assertEquals("Crash Team Racing 2.0 disponível", lastTitle());
    }

    @Test
    public void theJobRunsACheck() throws Exception {
        // True means the job continues after onStartJob returns; the await confirms that a check
        // really requested the manifest.
        assertTrue(Robolectric.setupService(UpdateJobService.class).onStartJob(null));
        await(ROOT + "android.json");
    }

    @Test
    public void theFeedNotifiesNewItemsForThisPlatformOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A feed whose only item is 5 posts nothing.
        files.put(ROOT + "feed.json", "{\"latestId\":5,\"items\":[{\"id\":5,\"game\":\"Old\"}]}".getBytes());
        AppUpdater.runCheck(app, false);
        assertEquals(null, lastTitle());
        // Item 7 targets this platform, 6 only another one and 5 was already seen. Two checks must
        // post exactly one notice, for item 7.
        files.put(ROOT + "feed.json", ("{\"items\":[{\"id\":7,\"game\":\"Spyro\",\"platforms\":[\"wearos\"]},"
                + "{\"id\":6,\"game\":\"Phone\",\"platforms\":[\"android\"]},{\"id\":5,\"game\":\"Old\"}]}").getBytes());
        AppUpdater.runCheck(app, false);
        AppUpdater.runCheck(app, false);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Jogo novo: Spyro", lastTitle());
    }

    @Test
    public void theReceiverReschedulesAndConfirmsTheUpdateOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Boot schedules the job. cancelAll then clears it, so the later check proves that the
        // package-replaced broadcast schedules it again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(getMainLooper()).idle();
        assertNotNull(jobs.getPendingJob(AppUpdater.JOB_ID));
        jobs.cancelAll();
        apk().getParentFile().mkdirs();
        Files.write(apk().toPath(), APK);
        AppUpdater.prefs(app).edit().putString("pending_name", "2.0").apply();
        // The broadcast is sent twice; the APK is deleted and only one updated notice, naming
        // pending_name 2.0, is posted.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(apk().exists());
        assertNotNull(jobs.getPendingJob(AppUpdater.JOB_ID));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Crash Team Racing atualizado para 2.0", lastTitle());
    }
}
