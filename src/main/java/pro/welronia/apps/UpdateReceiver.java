/*
 * Handles three broadcasts for the updater: install results from the system package installer,
 * device boot, and replacement of this app's own package. Install results either pass the
 * installer's confirmation intent on for the user or log a failure. Boot re-schedules checks.
 * Package replacement cleans up, re-schedules and posts a one-time notice built from the name and
 * notes saved under "pending_name" and "pending_notes".
 */
package pro.welronia.apps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

/** Recebe status do instalador do sistema, o "boot completo" e a substituição do pacote. */
public final class UpdateReceiver extends BroadcastReceiver {
  /** Action do PendingIntent de status do instalador do sistema. */
  static final String ACTION_STATUS = "pro.welronia.apps.INSTALL_STATUS";

  @Override public void onReceive(Context ctx, Intent intent) {
    String action = intent.getAction();
    if (action == null) return;
    switch (action) {
      case ACTION_STATUS: {
        // A missing status extra reads as STATUS_FAILURE, so it reaches the failure log instead of
        // passing as success.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String version = intent.getStringExtra("version");
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          // Pede confirmação ao usuário.
          Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
              ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
              : intent.getParcelableExtra(Intent.EXTRA_INTENT);
          // A missing version extra is passed on as an empty string, never as null.
          AppUpdater.onPendingUserAction(ctx, confirm, version != null ? version : "");
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
          Log.w(AppUpdater.TAG, "instalação falhou: " + status + " "
              + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
        break;
      }
      case Intent.ACTION_BOOT_COMPLETED:
        if (AppUpdater.isEnabled(ctx)) AppUpdater.schedule(ctx); // reagenda após reboot
        break;
      case Intent.ACTION_MY_PACKAGE_REPLACED:
        // Cleanup runs before the enabled check, so it still happens when the updater is switched
        // off.
        AppUpdater.cleanup(ctx);
        if (!AppUpdater.isEnabled(ctx)) return;  // API desligada: nem reagenda, nem notifica
        AppUpdater.schedule(ctx);   // garante agenda após self-update
        // Confirmação pós-atualização ("X atualizado para Y").
        String newVer = AppUpdater.prefs(ctx).getString("pending_name", null);
        if (newVer != null) {
          String notes = AppUpdater.prefs(ctx).getString("pending_notes", "");
          // Both keys are removed before the notice is posted, so it shows at most once per saved
          // version.
          AppUpdater.prefs(ctx).edit().remove("pending_name").remove("pending_notes").apply();
          Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
          // With no launchable activity an empty intent is used, so the PendingIntent can still be
          // built.
          if (launch == null) launch = new Intent();
          launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          PendingIntent pi = PendingIntent.getActivity(ctx, 4, launch,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          AppUpdater.notify(ctx, AppUpdater.NOTIF_UPDATE, AppUpdater.CH_UPDATES, true,
              AppUpdater.appLabel(ctx) + " atualizado para " + newVer,
              notes == null || notes.isEmpty() ? "Toque para abrir." : notes,
              pi);
        }
        break;
      default: break;
    }
  }
}
