package com.zennorex.smartblocker.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Samples the total CPU use from /proc/stat once a second while it runs, for the system info
 * screen below API 24. The newest sample is first in getCPUTotalP.
 */
public class ServiceReader extends Service {

    private static final int INTERVAL_MS = 1000, MAX_SAMPLES = 60;

    private final List<Float> cpuTotal = new ArrayList<>();
    private final Handler handler = new Handler();
    private long lastTotal = -1, lastIdle;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            sample();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public class ServiceReaderDataBinder extends Binder {
        public ServiceReader getService() {
            return ServiceReader.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler.post(sampler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceReaderDataBinder();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sampler);
        super.onDestroy();
    }

    public List<Float> getCPUTotalP() {
        return cpuTotal;
    }

    /**
     * The first line of /proc/stat holds the jiffies of all CPUs; the share not spent idle (idle
     * and iowait) between two samples is the use.
     */
    private void sample() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++) total += Long.parseLong(fields[i]);
            long idle = Long.parseLong(fields[4]) + Long.parseLong(fields[5]);
            if (lastTotal >= 0 && total > lastTotal) {
                cpuTotal.add(0, 100f * ((total - lastTotal) - (idle - lastIdle)) / (total - lastTotal));
                if (cpuTotal.size() > MAX_SAMPLES) cpuTotal.remove(MAX_SAMPLES);
            }
            lastTotal = total;
            lastIdle = idle;
        } catch (IOException | RuntimeException e) {
            // /proc/stat is unreadable here: no sample this time
        }
    }
}
