/*
 * Runs device threat checks on this handler's looper thread. Each message from
 * runDeviceThreatChecks makes the DeviceThreatCollector gather threats; these replace the stored
 * list under mLock and go to the listener if one is set. getThreats gives other threads a locked
 * copy of the latest result. unRegisterListener stops further callbacks without stopping the
 * checks.
 */
package com.zennorex.active.shield.engine.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zennorex.active.shield.engine.handlers.Collector.DeviceThreatCollector;
import com.zennorex.active.shield.engine.threat.DeviceThreat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceServiceHandler extends Handler {
    public static final String TAG = DeviceServiceHandler.class.getSimpleName();
    private DeviceThreatListener mDeviceThreatListener;
    private ArrayList<DeviceThreat> mDeviceThreats = new ArrayList<>();
    private Lock mLock = new ReentrantLock();
    private DeviceThreatCollector mDeviceThreatCollector;

    /**
     * The whitelists are handed to the collector here and can be replaced later through
     * setWhitelistedParameters.
     */
    public DeviceServiceHandler(Context context, Looper looper, String deviceID,
                                String[] appSigningCertificateHash, String adminReceiverClass,
                                DeviceThreatListener listener, String[] whitelistedAdminPackages,
                                String[] whitelistedCertificates) {
        super(looper);
        this.mDeviceThreatListener = listener;
        mDeviceThreatCollector = new DeviceThreatCollector(context, deviceID,
                adminReceiverClass, appSigningCertificateHash);
        mDeviceThreatCollector.setWhitelistedAdminPackages(whitelistedAdminPackages);
        mDeviceThreatCollector.setWhitelistedCertificates(whitelistedCertificates);
    }

    public void setDeviceAdminReceiverClass(String adminReceiverClass) {
        mDeviceThreatCollector.setAdminReceiverClass(adminReceiverClass);
    }

    public void setWhitelistedParameters(String[] whitelistedAdminPackages,
                                         String[] whitelistedCertificates) {
        mDeviceThreatCollector.setWhitelistedAdminPackages(whitelistedAdminPackages);
        mDeviceThreatCollector.setWhitelistedCertificates(whitelistedCertificates);
    }

    public void setMinAPILevel(int level) {
        mDeviceThreatCollector.setMinAPILevel(level);
    }

    public void setSafetyNetAPIKey(String apiKey) {
        mDeviceThreatCollector.setSafetyNetAPIKey(apiKey);
    }

    public void runDeviceThreatChecks() {
        sendMessage(obtainMessage());
    }

    @Override
    public void handleMessage(Message msg) {
        // Collection runs outside the lock, which is held only for the swap, so getThreats waits
        // just while the list is replaced.
        ArrayList<DeviceThreat> threats = mDeviceThreatCollector.collectThreats();
        mLock.lock();
        mDeviceThreats.clear();
        mDeviceThreats.addAll(threats);
        mLock.unlock();
        // Read into a local so that a concurrent unRegisterListener cannot null the field between
        // the check and the call.
        DeviceThreatListener listener = mDeviceThreatListener;
        if (listener != null) {
            // The listener gets this run's own list, which the next run does not clear or refill.
            listener.deviceThreats(threats);
        }
    }

    /**
     * Copy taken under the lock, so the caller can iterate it while the next run replaces the
     * stored list; it is empty until the first run.
     */
    public List<DeviceThreat> getThreats() {
        mLock.lock();
        List<DeviceThreat> threats = new ArrayList<>(mDeviceThreats);
        mLock.unlock();
        return threats;
    }

    public void unRegisterListener() {
        mDeviceThreatListener = null;
    }

    public interface DeviceThreatListener {
        void deviceThreats(List<DeviceThreat> threats);
    }
}
