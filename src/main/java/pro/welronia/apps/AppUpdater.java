/*
 * Checks a remote server for a newer build of the running app and for news items, downloads and
 * verifies the newer APK, and installs it through a PackageInstaller session. init reads the
 * manifest meta-data, creates the notification channels, schedules a periodic JobScheduler job and
 * registers activity lifecycle callbacks. checkNow runs runCheck on a new thread, which does
 * checkFeed and then checkUpdate while holding a single busy flag. checkUpdate fetches the
 * platform manifest, picks an APK by ABI, downloads it into the cache, checks its SHA-256 and
 * signing certificates, and then installs it, asks for install permission, or records the version
 * as rejected. The lifecycle callbacks keep the visible activity in a static weak reference, so
 * dialogs and confirmation screens open on it when there is one and fall back to notifications
 * when there is not.
 */
package pro.welronia.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Atualizador do lado do DISPOSITIVO (Android/TV/Wear).
 *
 *   GET {base}/v1/{appId}/{platform}.json   (atualização)
 *   GET {base}/v1/{appId}/feed.json         (novidades)
 *
 * Só instala um APK do MESMO pacote e assinado pela MESMA chave do app
 * instalado.
 *
 * Desliga: {@code com.example.appupdater.ENABLED = false} no manifest.
 * Sem checagem em builds debuggable:
 *   {@code com.example.appupdater.DEBUG_BUILDS = false}.
 */
public final class AppUpdater {

    /**
     * Holds only static members, so no instance is ever created.
     */
    private AppUpdater() {}

    /**
     * Serves as the log tag, the worker thread name and the name of the cache subdirectory that
     * holds downloaded APKs.
     */
    static final String TAG = "gl-updater";
    /**
     * SharedPreferences file for every key used here: bad_vc, pending_name, pending_notes,
     * perm_asked, notif_asked and the feed_last_ keys.
     */
    static final String PREFS = "gl_updater";

    // base padrão
    public static final String DEFAULT_BASE = "https://apps.updates.example";

    // IDs de notificação/canal
    static final String CH_UPDATES = "gl_updates";
    static final String CH_NEWS = "gl_news";
    /**
     * Also used as the request code in askNotificationPermission.
     */
    static final int NOTIF_UPDATE = 24944;
    /**
     * Base id for news notifications: checkFeed adds top % 1000, so news ids run from 24945 to
     * 25944 and never take the update id 24944.
     */
    static final int NOTIF_NEWS = 24945;

    /**
     * schedule looks for a pending job with this id to decide whether one already exists.
     */
    static final int JOB_ID = 1634758771; // "apps" em ASCII

    // intervalo mínimo entre checagens ao abrir o app (10 min)
    static final long OPEN_THROTTLE_MS = 600000L;
    // intervalo mínimo entre pedidos de permissão de instalar (3 dias)
    static final long PERMISSION_NAG_MS = 3L * 24 * 60 * 60 * 1000;

    // evita duas checagens ao mesmo tempo
    private static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Set only inside the synchronized init. A disabled app leaves it false, so a later init call
     * reads the manifest again.
     */
    private static volatile boolean initialized = false;

    // atividades iniciadas e a que está à vista
    private static int started;
    /**
     * A weak reference, so a closed activity can still be garbage-collected while the updater
     * holds it. It is read from the check thread to choose between a dialog and a notification.
     */
    private static WeakReference<Activity> foreground = new WeakReference<>(null);
    /**
     * Check rounds run on a worker thread, so UI work such as the permission dialog is posted here
     * to the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    // ---- configuração lida do manifest ----

    static Bundle meta(Context ctx) {
        // A failed lookup or absent meta-data yields an empty Bundle, so every getter below falls
        // back to its default.
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
                ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            return b != null ? b : new Bundle();
        } catch (Exception e) {
            return new Bundle();
        }
    }

    static boolean isEnabled(Context ctx) {
        Bundle m = meta(ctx);
        // The key defaults to true, so a manifest without it keeps the updater on.
        if (!m.getBoolean("com.example.appupdater.ENABLED", true)) return false;
        // debuggable só checa/baixa se a flag DEBUG_BUILDS for true (padrão).
        boolean debuggable = (ctx.getApplicationInfo().flags
            & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Both defaults are true, so a debuggable build still checks unless DEBUG_BUILDS is set to
        // false.
        if (debuggable && !m.getBoolean("com.example.appupdater.DEBUG_BUILDS", true)) return false;
        return true;
    }

    static String appId(Context ctx) {
        String id = meta(ctx).getString("com.example.appupdater.APP_ID");
        // A blank or whitespace-only APP_ID falls back to the package name, and a value such as "
        // games " becomes "games".
        return (id == null || id.trim().isEmpty()) ? ctx.getPackageName() : id.trim();
    }

    static String baseUrl(Context ctx) {
        String b = meta(ctx).getString("com.example.appupdater.BASE_URL");
        if (b == null || b.trim().isEmpty()) b = DEFAULT_BASE;
        b = b.trim();
        // Removes one trailing slash so that appending "/v1/" gives no double slash, for example
        // "base/" becomes "base".
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    /** "none" desliga o feed; ausente usa base/v1/{appId}/feed.json. */
    static String feedUrl(Context ctx) {
        String f = meta(ctx).getString("com.example.appupdater.FEED_URL");
        // "none" matches in any letter case, with surrounding spaces ignored, and the null
        // returned makes checkFeed skip the feed.
        if (f != null && f.trim().equalsIgnoreCase("none")) return null;
        if (f != null && !f.trim().isEmpty()) return f.trim();
        return baseUrl(ctx) + "/v1/" + appId(ctx) + "/feed.json";
    }

    /** Plataforma atual: wearos, androidtv ou android. */
    static String platform(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // The watch feature is tested before leanback, so a device that reports both is treated as
        // wearos.
        if (pm.hasSystemFeature(PackageManager.FEATURE_WATCH)) return "wearos";
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return "androidtv";
        return "android";
    }

    static int smallIcon(Context ctx, boolean done) {
        // The value is a drawable resource id. If it is 0 or absent, a framework icon is used
        // instead, and done selects the download-finished icon.
        int id = meta(ctx).getInt("com.example.appupdater.NOTIFICATION_ICON", 0);
        if (id != 0) return id;
        return done ? android.R.drawable.stat_sys_download_done
                    : android.R.drawable.ic_dialog_info;
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String appLabel(Context ctx) {
        try {
            return ctx.getPackageManager()
                .getApplicationLabel(ctx.getApplicationInfo()).toString();
        } catch (Exception e) {
            return "App";
        }
    }

    /**
     * Before API 28 only the int versionCode exists. From API 28 the long code includes the major
     * part.
     */
    static long installedVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            // If the lookup fails, the result is the largest long, so checkUpdate sees remote <=
            // installed, treats the app as current and only clears the cache.
            return Long.MAX_VALUE;
        }
    }

    // ================================================================
    // entrada
    // ================================================================

    /** Chame uma vez, o mais cedo possível em Application.onCreate(). */
    public static synchronized void init(Context ctx) {
        // Repeat calls return at once after a successful init, which avoids registering lifecycle
        // callbacks twice.
        if (initialized) return;
        // Keeps the application context rather than the caller's, so no activity is held by the
        // job or the callbacks.
        Context app = ctx.getApplicationContext();
        if (!isEnabled(app)) return;
        initialized = true;

        createChannels(app);
        schedule(app);

        // Only an Application context can register lifecycle callbacks. Without them foreground
        // stays empty, and prompts always go through notifications.
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(new Lifecycle());
        }
    }

    /** Checa tudo agora (botão "procurar atualização", ou ao abrir o app). */
    public static void checkNow(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Network and file work must stay off the main thread. Each call starts a new thread, and
        // overlapping calls are dropped by the busy flag in runCheck.
        new Thread(() -> runCheck(app, true), TAG).start();
    }

    /**
     * Uma rodada completa: feed (notifica novidade) e atualização (a mais
     * recente).
     */
    static void runCheck(Context ctx, boolean visible) {
        // A second round started while one is running returns at once, so it is dropped, not
        // queued.
        if (!busy.compareAndSet(false, true)) return;
        try {
            // Each half has its own catch, so a feed failure such as a bad JSON body does not skip
            // the update check.
            try { checkFeed(ctx); }
            catch (Exception e) { Log.i(TAG, "feed: " + e.getMessage()); }
            try { checkUpdate(ctx, visible); }
            catch (Exception e) { Log.i(TAG, "update: " + e.getMessage()); }
        } finally {
            // In finally, so the flag is cleared even when an Error escapes and later rounds can
            // still run.
            busy.set(false);
        }
    }

    // ================================================================
    // job agendado
    // ================================================================

    static void schedule(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // If a job with this id is pending, it is left alone, because scheduling the same id
            // again would replace it and restart its period.
            for (JobInfo j : js.getAllPendingJobs()) {
                if (j.getId() == JOB_ID) return; // já agendado
            }
            JobInfo.Builder b = new JobInfo.Builder(JOB_ID,
                new ComponentName(ctx, UpdateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 the period is one hour with a 20-minute flex window. Older releases
                // get the plain one-hour period.
                b.setPeriodic(60L * 60_000, 20L * 60_000);   // a cada 1h, janela de 20min
            } else {
                b.setPeriodic(60L * 60_000);
            }
            js.schedule(b.build());
        } catch (Exception e) {
            // Any scheduling failure is only logged, and init goes on to register the lifecycle
            // callbacks.
            Log.w(TAG, "schedule failed", e);
        }
    }

    // ================================================================
    // ATUALIZAÇÃO
    // ================================================================

    static void checkUpdate(Context ctx, boolean visible) throws Exception {
        // Produces, for example, base + "/v1/" + appId + "/", and the platform file name is
        // appended to it.
        String root = baseUrl(ctx) + "/v1/" + appId(ctx) + "/";
        String plat = platform(ctx);

        JSONObject m = null;
        // TV and watch devices first try their own file, such as androidtv.json. A 404 or 204
        // gives null and falls through to android.json, while any other non-200 status throws and
        // ends the round.
        if (!plat.equals("android")) m = getJson(root + plat + ".json"); // <plataforma>.json; android.json é o fallback
        if (m == null) m = getJson(root + "android.json");
        // Neither manifest exists, so nothing is published.
        if (m == null) return; // nenhuma atualização publicada

        // A missing versionCode reads as 0, which is never above an installed code, so no update
        // is attempted.
        long remote = m.optLong("versionCode", 0);
        long installed = installedVersionCode(ctx);
        SharedPreferences sp = prefs(ctx);

        if (remote <= installed) {
            // já está na versão publicada (ou mais nova): apaga APKs antigos
            cleanup(ctx);
            return;
        }
        // Only one rejected version is remembered, so a newer published version is tried again.
        if (sp.getLong("bad_vc", -1) == remote) return; // já rejeitado
        int minSdk = m.optInt("minSdk", 0);
        // A build that needs a newer SDK than the device has is skipped without any notice.
        if (minSdk > Build.VERSION.SDK_INT) return;
        String pkg = m.optString("package", "");
        // An empty package field is accepted. A non-empty one must equal this app's package.
        if (!pkg.isEmpty() && !pkg.equals(ctx.getPackageName())) return;

        JSONObject apk = pickApk(m);
        if (apk == null) return;

        // Relative APK paths are resolved against the base URL, not against the manifest's URL. A
        // missing url reads as "" and becomes base + "/".
        String url = resolve(baseUrl(ctx), apk.optString("url"));
        // Lower-cased so that it compares equal to the lower-case hex from sha256(File).
        String sha256 = apk.optString("sha256", "").toLowerCase(Locale.ROOT);
        // Without versionName, the version code is used as text, for example "42".
        String name = m.optString("versionName", String.valueOf(remote));

        // APK baixado fica em cache.
        File dir = new File(ctx.getCacheDir(), TAG);
        // If the cache directory cannot be created, the round ends quietly.
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        // Files are named by version code, for example 42.apk, with 42.apk.part for the download
        // in progress.
        File apkFile = new File(dir, remote + ".apk");

        // A cached APK is reused only when its hash matches the manifest. Otherwise the .part file
        // is downloaded or resumed.
        if (!apkFile.isFile() || !sha256.equals(sha256(apkFile))) {
            File part = new File(dir, remote + ".apk.part");
            download(url, part);
            // The hash check runs only when the manifest gives one. On a mismatch the .part file
            // is deleted, so the next round starts from zero instead of resuming corrupt bytes.
            if (!sha256.isEmpty() && !sha256.equals(sha256(part))) {
                part.delete();
                throw new IOException("sha256 diferente do manifesto");
            }
            // The rename happens only after the check, so a finished N.apk in the cache has passed
            // the hash test whenever the manifest supplied a hash.
            if (!part.renameTo(apkFile)) throw new IOException("rename");
        }

        // Só instala se for deste app E assinado com a MESMA chave do que
        // está instalado; senão marca a versão como rejeitada.
        if (!sameApp(ctx, apkFile)) {
            // Recording the version in bad_vc stops the same build from being downloaded again on
            // every round.
            sp.edit().putLong("bad_vc", remote).apply();
            apkFile.delete();
            Log.w(TAG, "APK " + remote + " não é deste app/assinatura; ignorado");
            return;
        }

        // Stored before both the permission branch and the install branch, so either path leaves
        // the pending name and notes set.
        sp.edit()
            .putString("pending_name", name)
            .putString("pending_notes", m.optString("notes", ""))
            .apply();

        // From API 26 the user must grant install permission to this app. Without it the verified
        // APK stays cached, and a later round reuses it after the hash check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ctx.getPackageManager().canRequestPackageInstalls()) {
            // sem permissão de instalar: pede ao usuário
            askInstallPermission(ctx, name);
            return;
        }

        install(ctx, apkFile, name);
    }

    /**
     * Returns the manifest entry whose url and sha256 checkUpdate reads, or null when there is
     * nothing to install.
     */
    static JSONObject pickApk(JSONObject manifest) {
        JSONArray apks = manifest.optJSONArray("apks");
        if (apks == null || apks.length() == 0) {
            // manifesto com um único "url" na raiz
            return manifest.has("url") ? manifest : null;
        }
        // ABI exata (na ordem de preferência do aparelho); senão universal; senão o 1º
        JSONObject universal = null;
        // Device ABIs form the outer loop in the device's preference order. With SUPPORTED_ABIS
        // [arm64-v8a, armeabi-v7a] and entries [armeabi-v7a, arm64-v8a], the arm64-v8a entry wins.
        for (String abi : Arrays.asList(Build.SUPPORTED_ABIS)) {
            for (int i = 0; i < apks.length(); i++) {
                JSONObject e = apks.optJSONObject(i);
                if (e == null) continue;
                String a = e.optString("abi", "universal");
                if (a.equals(abi)) return e;
                // An entry without an abi key counts as universal. A later universal entry
                // overwrites an earlier one, so the last one seen is kept.
                if (a.equals("universal") || a.isEmpty()) universal = e;
            }
        }
        if (universal != null) return universal;
        // With no ABI match and no universal entry, the first entry is used. It is null if that
        // element is not an object.
        return apks.optJSONObject(0);
    }

    static String resolve(String base, String url) {
        // Absolute http or https URLs are kept as they are. Others are joined with exactly one
        // slash, so "a.apk" and "/a.apk" both give base + "/a.apk".
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return base + (url.startsWith("/") ? "" : "/") + url;
    }

    /** O APK baixado é o MESMO app (com) a MESMA assinatura do instalado? */
    static boolean sameApp(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // The same flag is used for both PackageInfo objects, so signers compares certificates
            // read the same way.
            int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
            // Parses the APK file without installing it and returns null if the file cannot be
            // parsed.
            PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), flags);
            if (downloaded == null
                    || !ctx.getPackageName().equals(downloaded.packageName)) return false;
            // Aceita só se o APK baixado expõe certificados e eles são os
            // mesmos do instalado.
            java.util.Set<String> dn = signers(downloaded);
            java.util.Set<String> in = signers(installed);
            // An empty downloaded set is refused, so two packages that both expose no certificates
            // never count as a match. Any exception also gives false.
            return !dn.isEmpty() && in.equals(dn);
        } catch (Exception e) {
            return false;
        }
    }

    /** SHA-256 (hex) dos certificados de assinatura de um pacote. */
    static java.util.Set<String> signers(PackageInfo pi) throws Exception {
        android.content.pm.Signature[] raw;
        // From API 28 with signingInfo present, multiple signers give all current content signers.
        // A single signer uses only the last history entry, which is the current key. Otherwise
        // the legacy signatures array is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null) {
            raw = pi.signingInfo.hasMultipleSigners()
                ? pi.signingInfo.getApkContentsSigners()
                : pi.signingInfo.getSigningCertificateHistory();
            // Sem múltiplos signatários, usa só a entrada FINAL do histórico
            // (a chave atual).
            if (!pi.signingInfo.hasMultipleSigners() && raw != null && raw.length > 0)
                raw = new android.content.pm.Signature[] { raw[raw.length - 1] };
        } else {
            raw = pi.signatures;
        }
        java.util.Set<String> out = new java.util.HashSet<>();
        // If no certificate is available, the set is empty, which sameApp refuses for the
        // downloaded APK.
        if (raw == null) return out;
        for (android.content.pm.Signature s : raw) {
            // Each certificate is reduced to its SHA-256 hex, and the set ignores duplicates and
            // order.
            out.add(hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())));
        }
        return out;
    }

    /** Apaga o cache de atualização. */
    static void cleanup(Context ctx) {
        // listFiles returns null when the directory does not exist, which is handled here. Only
        // direct children are deleted.
        File[] old = new File(ctx.getCacheDir(), TAG).listFiles();
        if (old != null) for (File f : old) f.delete();
    }

    /**
     * Streams the verified APK into a new full-install session and commits it, with the result
     * delivered as a broadcast to UpdateReceiver.
     */
    static void install(Context ctx, File apk, String name) throws IOException {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Só chega aqui um APK já conferido por sameApp (mesmo pacote, mesma chave).
        params.setAppPackageName(ctx.getPackageName());
        // Gives the installer the exact size up front, which it can use to check free space.
        params.setSize(apk.length());
        // Android 12+: pede instalação sem confirmação do usuário.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 this asks for the update to proceed without a prompt. The system can
            // still require user confirmation.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Any Throwable from this optional request is ignored, so the install goes ahead
            // without it.
            try { params.setRequestUpdateOwnership(true); } catch (Throwable ignored) {}
        }
        int sessionId = pi.createSession(params);
        try (PackageInstaller.Session session = pi.openSession(sessionId)) {
            try (InputStream in = new java.io.FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                copy(in, out);
                // Flushes the staged bytes to storage before the commit reads them.
                session.fsync(out);
            }
            // The version name travels in the status intent so the receiver can show it.
            Intent result = new Intent(ctx, UpdateReceiver.class)
                .setAction(UpdateReceiver.ACTION_STATUS)
                .putExtra("version", name);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // The installer adds status extras to this intent, so from API 31 the PendingIntent
            // must be mutable. The session id as request code gives each session its own
            // PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent status = PendingIntent.getBroadcast(ctx, sessionId, result, flags);
            // The commit is asynchronous, and its outcome arrives later through the status
            // broadcast.
            session.commit(status.getIntentSender());
            Log.i(TAG, "instalando " + name);
        } catch (IOException e) {
            // A session that failed before its commit is dropped with its staged data.
            pi.abandonSession(sessionId);
            throw e;
        }
    }

    static void askInstallPermission(Context ctx, String name) {
        // Com uma tela à vista (e no máximo a cada 3 dias): diálogo que leva à
        // tela do sistema. Senão: notificação.
        SharedPreferences sp = prefs(ctx);
        // The settings intent with a package: URI opens the unknown-sources toggle for this app
        // only.
        long now = System.currentTimeMillis();
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + ctx.getPackageName()));

        Activity a = foreground.get();
        // The dialog is used only when an unfinished activity is visible and the last dialog was
        // more than three days ago. The notification path does not update perm_asked, so if a
        // dialog was shown on day 0, a round on day 2 posts a notification instead.
        if (a != null && !a.isFinishing()
                && now - sp.getLong("perm_asked", 0) > PERMISSION_NAG_MS) {
            // Saved before posting, so any round within the next three days takes the notification
            // path.
            sp.edit().putLong("perm_asked", now).apply();
            // This method runs on the check thread, and a dialog must be built on the main thread.
            main.post(() -> {
                try {
                    new AlertDialog.Builder(a)
                        .setTitle("Atualização " + name + " pronta")
                        .setMessage("Para o " + appLabel(ctx)
                            + " se atualizar sozinho, permita que ele instale atualizações."
                            + " Você só faz isso uma vez.")
                        .setPositiveButton("Permitir", (d, w) -> {
                            try { a.startActivity(intent); } catch (Exception e) {}
                        })
                        .setNegativeButton("Agora não", null)
                        .show();
                } catch (Exception e) { Log.w(TAG, "dialog", e); }
            });
            return;
        }
        // Request code 1 keeps this PendingIntent apart from those made with codes 2 and 3
        // elsewhere.
        notify(ctx, NOTIF_UPDATE, CH_UPDATES, true,
            appLabel(ctx) + " " + name + " disponível",
            "Toque para permitir que o app se atualize sozinho.",
            PendingIntent.getActivity(ctx, 1, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /** Chamado pelo UpdateReceiver. */
    static void onPendingUserAction(Context ctx, Intent confirm, String name) {
        // Com uma tela à vista, abre a confirmação direto; senão, notifica.
        if (confirm == null) return;
        // If the confirmation screen cannot be started from the visible activity, the exception is
        // swallowed and the notification below is used instead.
        Activity a = foreground.get();
        if (a != null && !a.isFinishing()) {
            try { a.startActivity(confirm); return; } catch (Exception e) {}
        }
        // Starting an activity from a notification needs NEW_TASK, because it is not launched from
        // an activity.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        notify(ctx, NOTIF_UPDATE, CH_UPDATES, true,
            appLabel(ctx) + " " + name + " pronto para instalar",
            "Toque para atualizar.",
            PendingIntent.getActivity(ctx, 2, confirm, flags));
    }

    // ================================================================
    // NOVIDADES
    // ================================================================

    static void checkFeed(Context ctx) throws Exception {
        String url = feedUrl(ctx);
        if (url == null) return;
        JSONObject feed = getJson(url);
        if (feed == null) return;
        JSONArray items = feed.optJSONArray("items");
        if (items == null) return;

        String plat = platform(ctx);
        SharedPreferences sp = prefs(ctx);
        // The key is derived from the feed URL's hash, so changing FEED_URL starts over as a first
        // run.
        String key = "feed_last_" + Integer.toHexString(url.hashCode());
        long last = sp.getLong(key, -1);

        // top starts at the larger of latestId and last, rises with every item id, and is saved
        // even when nothing is new, so the stored id only moves forward. For example, with last
        // 10, latestId 12 and items 11 and 12, both items are fresh if they match the platform,
        // and 12 is saved.
        long top = Math.max(feed.optLong("latestId", 0), last);
        java.util.List<JSONObject> fresh = new java.util.ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            long id = it.optLong("id", 0);
            // Items for other platforms still raise top, so they are marked as seen too.
            top = Math.max(top, id);
            // last < 0 = primeira corrida: só anota o topo, não joga o catálogo
            // todo na cara do usuário.
            if (last >= 0 && id > last && forPlatform(it, plat)) fresh.add(it);
        }
        sp.edit().putLong(key, top).apply();
        // On a first run (last is -1) only the top id is stored, and no notification is posted.
        if (last < 0 || fresh.isEmpty()) return;

        String app = appLabel(ctx);
        String title, body, deep = null;
        if (fresh.size() == 1) {
            JSONObject it = fresh.get(0);
            title = itemTitle(it, app);
            body = itemBody(it);
            // Can be null, or the text "null" when the JSON value is null, which the check below
            // rejects.
            deep = it.optString("url", null);
        } else {
            // Several items give a count title and up to four names, for example six items give
            // "a, b, c, d e mais 2".
            title = fresh.size() + " novidades no " + app;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < fresh.size() && i < 4; i++) {
                if (i > 0) sb.append(", ");
                sb.append(firstNonEmpty(fresh.get(i), "game", "name", "title"));
            }
            if (fresh.size() > 4) sb.append(" e mais ").append(fresh.size() - 4);
            body = sb.toString();
        }

        Intent open;
        if (deep != null && !deep.isEmpty() && !deep.equals("null")) {
            // Relative deep links are resolved against the base URL, like APK paths.
            open = new Intent(Intent.ACTION_VIEW,
                Uri.parse(resolve(baseUrl(ctx), deep)));
        } else {
            // Without a deep link, the app's launcher intent is used, or an empty intent if the
            // app has no launcher.
            open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (open == null) open = new Intent();
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // o id da notificação varia com o maior id do feed
        notify(ctx, NOTIF_NEWS + (int) (top % 1000), CH_NEWS, false,
            title, body, PendingIntent.getActivity(ctx, 3, open, flags));
    }

    static boolean forPlatform(JSONObject item, String plat) {
        JSONArray ps = item.optJSONArray("platforms");
        // An item without a platforms list applies everywhere.
        if (ps == null || ps.length() == 0) return true;
        for (int i = 0; i < ps.length(); i++) {
            String s = ps.optString(i);
            if (s.equals(plat) || s.equals("all")) return true;
            // "android" matches phones and TV but not watches, so ["android"] shows on androidtv
            // and not on wearos.
            if (s.equals("android") && !plat.equals("wearos")) return true;
        }
        return false;
    }

    static String firstNonEmpty(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = o.optString(k, "");
            // Skips empty values and the text "null" that org.json returns for a JSON null, and
            // gives "" if no key has a value.
            if (!v.isEmpty() && !v.equals("null")) return v;
        }
        return "";
    }

    static String itemTitle(JSONObject it, String app) {
        String t = firstNonEmpty(it, "title");
        if (!t.isEmpty()) return t;
        String game = firstNonEmpty(it, "game", "name");
        // Uses title first, then "Jogo novo: " with game or name, then a generic line with the app
        // label.
        return game.isEmpty() ? "Novidade no " + app : "Jogo novo: " + game;
    }

    static String itemBody(JSONObject it) {
        String b = firstNonEmpty(it, "body", "description", "summary");
        if (!b.isEmpty()) return b;
        String console = firstNonEmpty(it, "console");
        // Uses body, description or summary first, then the console unless it is "Outros", then a
        // plain tap hint.
        if (!console.isEmpty() && !console.equals("Outros"))
            return "Port de " + console + ". Toque para ver.";
        return "Toque para ver.";
    }

    // ================================================================
    // notificações
    // ================================================================

    static void createChannels(Context ctx) {
        // Channels exist only from API 26. Re-creating an existing channel keeps the importance
        // the user has set, so repeat calls are harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // atualizações em IMPORTANCE_LOW (silenciosas); novidades em IMPORTANCE_DEFAULT.
        nm.createNotificationChannel(new NotificationChannel(CH_UPDATES,
            "Atualizações do app", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CH_NEWS,
            "Novidades", NotificationManager.IMPORTANCE_DEFAULT));
    }

    static void notify(Context ctx, int id, String channel, boolean done,
            String title, String body, PendingIntent tap) {
        try {
            // From API 33, without POST_NOTIFICATIONS granted, the notification is dropped
            // silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return;
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Called again here, so the channels exist even in a process where init did not run.
            createChannels(ctx);

            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, channel)
                : new Notification.Builder(ctx);
            // BigTextStyle lets long bodies expand, and auto-cancel removes the notification when
            // it is tapped.
            b.setSmallIcon(smallIcon(ctx, done))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(tap);
            // Reusing an id replaces the notification already shown under it.
            nm.notify(id, b.build());
        } catch (Exception e) {
            Log.w(TAG, "notify", e);
        }
    }

    // ================================================================
    // rede / IO
    // ================================================================

    static JSONObject getJson(String url) throws IOException {
        HttpURLConnection c = open(url);
        try {
            int code = c.getResponseCode();
            // 404 and 204 mean nothing is published and give null. Any other non-200 status
            // throws.
            if (code == 404 || code == 204) return null;
            if (code != 200) throw new IOException("HTTP " + code + " em " + url);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) { copy(in, buf); }
            return new JSONObject(buf.toString("UTF-8"));
        } catch (org.json.JSONException e) {
            // A parse failure is turned into IOException, so the method throws only IOException.
            throw new IOException("JSON inválido em " + url);
        } finally {
            c.disconnect();
        }
    }

    /** Retomável: continua de onde o .part parou. */
    static void download(String url, File part) throws IOException {
        // The size of the existing .part file is the offset for a Range request, for example
        // "bytes=3000-" when 3000 bytes are present.
        long have = part.isFile() ? part.length() : 0;
        HttpURLConnection c = open(url);
        if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
        // Raises the read timeout from 20 to 60 seconds for large APK bodies.
        c.setReadTimeout(60_000);
        try {
            int code = c.getResponseCode();
            // Bytes are appended only when the server answers 206 to a real Range request. A 200
            // carries the full body, so the file is opened without append and rewritten from the
            // start.
            boolean resume = code == 206 && have > 0;
            if (code != 200 && code != 206) throw new IOException("HTTP " + code + " ao baixar");
            try (InputStream in = c.getInputStream();
                 OutputStream out = new java.io.FileOutputStream(part, resume)) {
                copy(in, out);
            }
        } finally {
            c.disconnect();
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Sets a 15-second connect and 20-second read timeout, follows redirects, and turns off
        // caches so that a manifest or feed is never served stale.
        c.setConnectTimeout(15_000);
        c.setReadTimeout(20_000);
        c.setInstanceFollowRedirects(true);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("User-Agent", "gl-updater/1 (Android "
            + Build.VERSION.RELEASE + ")");
        return c;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        // Reads 64 KiB at a time until the stream ends. The caller owns both streams and closes
        // them.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    /**
     * Any read or digest error returns an empty string instead of throwing.
     */
    static String sha256(File f) {
        try (InputStream in = new java.io.FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Two lower-case digits per byte. Byte -1 formats as "ff", because a negative byte is
        // shown as its unsigned 8-bit value.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    // ================================================================
    // mecânica do app
    // ================================================================

    /** Pede POST_NOTIFICATIONS (Android 13+) uma única vez. */
    static void askNotificationPermission(Activity act) {
        // The runtime notification permission exists only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (act.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences sp = prefs(act);
        if (sp.getBoolean("notif_asked", false)) return;
        // The flag is set before the request, so the user is asked at most once, even if they
        // decline.
        sp.edit().putBoolean("notif_asked", true).apply();
        try {
            act.requestPermissions(
                new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                NOTIF_UPDATE);
        } catch (Exception e) {}
    }

    /**
     * Counts started activities to spot the app coming to the foreground and keeps foreground
     * pointing at the activity last started or resumed.
     */
    static final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        /**
         * Per instance, and init registers only one, so the ten-minute throttle applies across the
         * whole process.
         */
        private long lastOpenCheck;

        @Override public void onActivityCreated(Activity a, Bundle b) {}

        @Override public void onActivityStarted(Activity a) {
            foreground = new WeakReference<>(a);
            // Only the change from zero to one started activities counts as an open. Moving
            // between activities does not, as long as the count stays above zero.
            if (started++ == 0) {
                // ao abrir o app: no máximo uma checagem a cada 10min
                long now = System.currentTimeMillis();
                // Reopening five minutes after the last open check does not check again. Reopening
                // after eleven minutes does.
                if (now - lastOpenCheck > OPEN_THROTTLE_MS) {
                    lastOpenCheck = now;
                    askNotificationPermission(a);
                    checkNow(a);
                }
            }
        }

        /**
         * Resume also updates the reference, so it follows the activity the user is interacting
         * with.
         */
        @Override public void onActivityResumed(Activity a) { foreground = new WeakReference<>(a); }
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {
            // The count never goes below zero.
            if (started > 0) started--;
            // The reference is cleared only when the last activity stops and it is the one held,
            // so prompts then go to notifications.
            if (foreground.get() == a && started == 0) foreground = new WeakReference<>(null);
        }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {
            // Clearing on destroy stops a dialog or confirmation from being opened on a destroyed
            // activity.
            if (foreground.get() == a) foreground = new WeakReference<>(null);
        }
    }
}
