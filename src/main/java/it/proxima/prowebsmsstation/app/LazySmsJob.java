/*
 * Registers one recurring background check, run by LazySmsWorker, that runs only while the device
 * has a network connection.
 */
package it.proxima.prowebsmsstation.app;

import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class LazySmsJob {

    public void scheduleLazySmsCheck() {
        Constraints constraint = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Runs once in each 60-minute period, within the last 5 minutes of that period (the flex
        // window), and only while connected.
        PeriodicWorkRequest workRequest
                = new PeriodicWorkRequest.Builder(LazySmsWorker.class, 60, TimeUnit.MINUTES, 5, TimeUnit.MINUTES)
                .setConstraints(constraint)
                .build();

        WorkManager workManager = WorkManager.getInstance();
        // KEEP leaves an already enqueued job of this name in place, so calling this again does
        // not reset its schedule.
        workManager.enqueueUniquePeriodicWork("lazysmsworker_proxima", ExistingPeriodicWorkPolicy.KEEP, workRequest);

        Log.d("LazyNoticeJob", "Job scheduled");
    }
}
