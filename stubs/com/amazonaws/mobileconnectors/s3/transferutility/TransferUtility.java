/*
 * Stand-in for the AWS SDK's TransferUtility (aws-android-sdk-s3): each upload is copied, on a
 * background thread, into a local bucket folder under the app's files,
 * <filesDir>/s3/<bucket>/<key>, and its TransferObserver goes WAITING, IN_PROGRESS, then
 * COMPLETED or FAILED. Transfer records live as long as the process.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Copies uploads one after another on one shared daemon thread; unlike the SDK, nothing is sent to
 * S3 and records sit in a static map rather than a database.
 */
public class TransferUtility {
    private static final Map<Integer, TransferObserver> RECORDS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TransferUtility");
        thread.setDaemon(true);
        return thread;
    });

    private final File root;

    private TransferUtility(Context context) {
        root = new File(context.getFilesDir(), "s3");
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A missing source file gives a FAILED observer here, where the SDK's upload throws
     * IllegalArgumentException.
     */
    public TransferObserver upload(String bucket, String key, File file) {
        final TransferObserver observer = new TransferObserver(NEXT_ID.getAndIncrement(), bucket, key, file);
        RECORDS.put(observer.getId(), observer);
        start(observer);
        return observer;
    }

    public TransferObserver getTransferById(int id) {
        return RECORDS.get(id);
    }

    /** Starts a failed upload again; null for an unknown id. */
    public TransferObserver resume(int id) {
        TransferObserver observer = RECORDS.get(id);
        if (observer != null && observer.getState() == TransferState.FAILED) start(observer);
        return observer;
    }

    public boolean deleteTransferRecord(int id) {
        return RECORDS.remove(id) != null;
    }

    private void start(final TransferObserver observer) {
        observer.update(TransferState.WAITING);
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                File target = new File(new File(root, observer.getBucket()), observer.getKey());
                observer.update(TransferState.IN_PROGRESS);
                try (InputStream in = new FileInputStream(observer.file)) {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    observer.update(TransferState.COMPLETED);
                } catch (IOException e) {
                    observer.update(TransferState.FAILED);
                }
            }
        });
    }

    public static class Builder {
        private Context context;

        public Builder s3Client(AmazonS3Client client) {
            return this;
        }

        public Builder context(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            return this;
        }

        /**
         * Unlike the SDK's builder, there is no check that a context was set, so a missing one
         * fails with NullPointerException in the constructor.
         */
        public TransferUtility build() {
            return new TransferUtility(context);
        }
    }
}
