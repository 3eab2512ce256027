package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for JobDispatcher's job service: the start that GooglePlayDriver sends at the end of the
 * window becomes onStartJob with that job's parameters, and jobFinished schedules the next run one
 * window later while the job recurs.
 */
public abstract class JobService extends Service {
    static final String TAG = "com.firebase.jobdispatcher.TAG";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Job job = GooglePlayDriver.get(intent.getStringExtra(TAG));
        if (job != null) {
            onStartJob(job);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Job finished = (Job) job;
        if (finished.recurring) {
            new GooglePlayDriver(this).runAfterWindow(finished);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
