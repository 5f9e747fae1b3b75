package pro.welronia.apps;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Verificação periódica em background via JobScheduler. */
public final class UpdateJobService extends JobService {
  /**
   * The check runs off the main thread; jobFinished sits in finally, so the job is released even
   * when the check throws.
   */
  @Override public boolean onStartJob(JobParameters params) {
    if (!AppUpdater.isEnabled(this)) return false;   // updater desligado: nem roda o check
    new Thread(() -> {
      try { AppUpdater.runCheck(getApplicationContext(), false); }
      finally { jobFinished(params, false); }          // avisa o fim do job
    }, "gl-updater-job").start();
    return true; // assíncrono: avisa o sistema quando terminar
  }
  @Override public boolean onStopJob(JobParameters params) { return true; } // reagenda se o sistema parar
}
