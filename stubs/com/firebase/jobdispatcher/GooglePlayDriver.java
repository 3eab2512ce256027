package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for JobDispatcher's Google Play driver: it keeps the scheduled jobs by tag and, at the
 * end of a job's window, starts its service on the main looper (see JobService).
 */
public class GooglePlayDriver {
    static final Map<String, Job> scheduled = new HashMap<>();
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    void schedule(Job job) {
        synchronized (scheduled) {
            if (scheduled.containsKey(job.getTag()) && !job.replaceCurrent) {
                return;
            }
            scheduled.put(job.getTag(), job);
        }
        runAfterWindow(job);
    }

    void runAfterWindow(final Job job) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (get(job.getTag()) != job) {
                    return;
                }
                context.startService(new Intent(context, job.service).putExtra(JobService.TAG, job.getTag()));
            }
        }, job.trigger.windowEnd * 1000L);
    }

    static Job get(String tag) {
        synchronized (scheduled) {
            return scheduled.get(tag);
        }
    }
}
