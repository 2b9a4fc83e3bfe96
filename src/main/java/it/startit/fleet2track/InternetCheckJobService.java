/*
 * Checks on a worker thread whether the active network is connected, shows the result in a toast
 * and plays a one-second beep. It then finishes the job and schedules itself again, unless the
 * system has stopped it. onStartJob returns true because the work continues on the worker thread
 * after it returns. The volatile isJobCancelled flag is written by onStopJob and read by the
 * worker before rescheduling.
 */
package it.startit.fleet2track;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class InternetCheckJobService extends JobService {

    /**
     * Volatile because onStopJob writes it while the worker thread reads it.
     */
    private volatile boolean isJobCancelled = false;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("JOB", "onStartJobonStartJobonStartJobonStartJobonStartJobonStartJob");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isConnected = isInternetConnectionAvailable();
                Log.d("JOB", "RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN RUN");
                // Uses the alarm stream at volume 100; both branches play the same beep for 1000
                // ms, and release is posted after those same 1000 ms so the tone is not cut short.
                final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                if(isConnected){
                    showToast("Internet connection available");
                    toneG.startTone(ToneGenerator.TONE_PROP_BEEP,1000);
                }else{
                    showToast("Internet connection NOT available");
                    toneG.startTone(ToneGenerator.TONE_PROP_BEEP,1000);
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toneG.release();
                    }
                }, 1000);
                // Passing false asks for no retry; the next run comes from scheduleJob instead.
                jobFinished(params, false);

                if (!isJobCancelled)
                    scheduleJob();
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        isJobCancelled = true;
        // Returning true asks the scheduler to retry the stopped job.
        return true;
    }

    /**
     * Looks only at whether the active network reports itself connected; it does not test whether
     * any host is reachable.
     */
    private boolean isInternetConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * The worker thread cannot show a Toast itself, so it is posted to the main looper.
     */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void scheduleJob() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(this, InternetCheckJobService.class);
        // Uses job id 1, so each schedule call replaces the earlier job with that id. The job asks
        // for any network, a 1000 ms period and persistence.
        JobInfo jobInfo = new JobInfo.Builder(1, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(1000)
                .setPersisted(true)
                .build();

        if (jobScheduler != null)
            jobScheduler.schedule(jobInfo);
    }
}
