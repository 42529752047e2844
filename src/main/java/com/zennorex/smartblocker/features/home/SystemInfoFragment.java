/*
 * Shows device health on one screen: OS version, model and screen-lock state, a GOOD/BAD status
 * from detected device threats, and live memory, battery, disk and CPU gauges. onResume starts and
 * binds the ServiceReader monitor and schedules drawRunnable, which repaints the gauges once a
 * second while isViewAppeared is true. onPause stops the service, unbinds, clears the flag and
 * removes pending callbacks. CPU usage comes from the bound service when it can be used, otherwise
 * from a background CPUStatisticsTask whose result is applied on the UI thread.
 */
package com.zennorex.smartblocker.features.home;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.zennorex.active.shield.engine.threat.Threat;
import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.SBApplication;
import com.zennorex.smartblocker.features.global.BaseFragment;
import com.zennorex.smartblocker.service.ServiceReader;
import com.zennorex.smartblocker.utils.DeviceUtils;
import com.zennorex.smartblocker.utils.LockUtils;

import java.text.DecimalFormat;
import java.util.List;

public class SystemInfoFragment extends BaseFragment {
    private static String TAG = "SystemInfo";

    public static SystemInfoFragment newInstance() {
        return new SystemInfoFragment();
    }

    @BindView(R.id.txt_os)
    TextView txtOSVersion;
    @BindView(R.id.txt_passcode)
    TextView txtPasscode;
    @BindView(R.id.iv_pasccode)
    ImageView ivPasscode;
    @BindView(R.id.txt_device)
    TextView txtDevice;
    @BindView(R.id.prg_cpu)
    ProgressBar progCPU;
    @BindView(R.id.txt_cpu)
    TextView txtCPU;
    @BindView(R.id.prg_meory)
    ProgressBar progMemory;
    @BindView(R.id.txt_memory)
    TextView txtMemory;
    @BindView(R.id.prg_battery)
    ProgressBar progBattery;
    @BindView(R.id.txt_battery)
    TextView txtBattery;
    @BindView(R.id.prg_disk_space)
    ProgressBar progDiskSpace;
    @BindView(R.id.txt_disk_space)
    TextView txtDiskSpace;
    @BindView(R.id.txt_status)
    TextView txtStatus;

    /**
     * Gate shared by drawRunnable and CPUStatisticsTask: true only between onResume and onPause,
     * so neither touches views after the screen goes away.
     */
    private boolean isViewAppeared = false;

    /**
     * Keeps at most one decimal, e.g. 45.67 becomes "45.7" and 8.0 becomes "8".
     */
    private DecimalFormat formatPercent = new DecimalFormat("##0.#");

    /**
     * Kept so onPause can stop the service it started; null once stopped.
     */
    private Intent monitorService = null;
    /**
     * Set by mServiceConnection when the bind completes and cleared on disconnect; null means CPU
     * is measured by the background task instead.
     */
    private ServiceReader serviceReader;
    private Handler mHandler = new Handler();
    private Runnable drawRunnable = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {

            if (!isViewAppeared) return;
            // Reschedules itself before doing any work, so the early returns further down still
            // leave the next tick queued.
            mHandler.postDelayed(this, 1000);
            
            // Turns the available-memory percentage into a used one, e.g. 35.6 available gives
            // 64.4, cast down to 64, which is under 70 and drawn green.
            int rate = (int) (100 - DeviceUtils.getMemoryAvailablePercentage(getContext()));
            if (rate < 70) {
                progMemory.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.appGreen), PorterDuff.Mode.SRC_IN);
            } else {
                progMemory.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.appRed), PorterDuff.Mode.SRC_IN);
            }
            progMemory.setMax(100);
            progMemory.setProgress(rate);
            txtMemory.setText(rate + "%");

            // The battery level is multiplied by 100, so it is treated as a fraction; e.g. 0.15
            // becomes 15, below 20, and the bar turns red.
            double battery = DeviceUtils.getBatteryLevel(getContext()) * 100;
            if (battery < 20) {
                progBattery.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.appRed), PorterDuff.Mode.SRC_IN);
            } else {
                progBattery.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.appGreen), PorterDuff.Mode.SRC_IN);
            }
            progBattery.setMax(100);
            rate = (int) battery;
            progBattery.setProgress(rate);
            txtBattery.setText(rate + "%");

            // Same fraction-to-percent scaling as the battery; less than 20% free space is drawn
            // red.
            double diskSpace = DeviceUtils.getDiskSpaceAvailablePercentage() * 100;
            if (diskSpace < 20) {
                progDiskSpace.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.appRed), PorterDuff.Mode.SRC_IN);
            } else {
                progDiskSpace.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.appGreen), PorterDuff.Mode.SRC_IN);
            }
            progDiskSpace.setMax(100);
            rate = (int) diskSpace;
            progDiskSpace.setProgress(rate);
            txtDiskSpace.setText(rate + "%");

            // On Android N and later, or before the service has bound, a one-off background task
            // measures CPU and its result lands later in onPostExecute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || serviceReader == null) {
                new CPUStatisticsTask().execute();
                return;
            }
            
            List<Float> cpuUsages = serviceReader.getCPUTotalP();
            // No sample from the service yet: the CPU gauge is skipped this tick and tried again
            // on the next one.
            if (cpuUsages.isEmpty()) return;
            float cpuUsage = cpuUsages.get(0);
            txtCPU.setText(formatPercent.format(cpuUsages.get(0)) + "%");
            // Above 80 is red; exactly 80 stays green.
            if (cpuUsage > 80) {
                progCPU.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.appRed), PorterDuff.Mode.SRC_IN);
            } else {
                progCPU.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.appGreen), PorterDuff.Mode.SRC_IN);
            }
            progCPU.setMax(100);
            progCPU.setProgress((int) cpuUsage);
            
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_system_info;
    }

    @Override
    public void initializeViews() {
        LockUtils lockUtils = new LockUtils(getContext());
        boolean isScreenLocked = lockUtils.isDeviceScreenLocked();
        
        txtOSVersion.setText(Build.VERSION.RELEASE);
        txtDevice.setText(Build.MODEL);

        txtPasscode.setText(isScreenLocked?"On":"Off");
        ivPasscode.setImageResource(isScreenLocked?R.mipmap.icon_status_passed:R.mipmap.icon_status_failed);

        updateUIWithThreats();
    }

    /**
     * Counts detected threats in the DEVICE category; any such threat shows BAD on red, none shows
     * GOOD on green. When the application has no threat list, the status view is left as it is.
     */
    private void updateUIWithThreats() {
        List<Threat> threats = SBApplication.sharedApplication.getThreatsDetected();
        if (threats == null) return;

        int cntDevice = 0;
        for (Threat t:threats) {
            switch (t.getThreatCategory()) {
                case DEVICE:
                    cntDevice++;
                    break;
            }
        }

        //Device security status
        if (cntDevice > 0) {
            txtStatus.setText("BAD");
            txtStatus.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_bg_red_16));
        } else {
            txtStatus.setText("GOOD");
            txtStatus.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_bg_green_16));
        }
    }

    /**
     * Monitor service
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceReader = ((ServiceReader.ServiceReaderDataBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceReader = null;
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        if (monitorService != null) {
            //Stop and release service
            getActivity().stopService(monitorService);
            monitorService = null;
        }
        getActivity().unbindService(mServiceConnection);

        //Stop CPU, Memory drawing
        isViewAppeared = false;
        // The flag is cleared first so a tick already running or a pending CPU task stops touching
        // views; removing callbacks drops the queued tick.
        mHandler.removeCallbacks(drawRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Start service for cpu monitor for earlier version
        monitorService = new Intent(getActivity(), ServiceReader.class);
        getActivity().startService(monitorService);
        // With flags of 0, binding does not create the service; startService just above creates
        // it, and serviceReader stays null until onServiceConnected fires.
        getActivity().bindService(monitorService, mServiceConnection, 0);

        //Start CPU, Memory drawing
        isViewAppeared = true;
        mHandler.postDelayed(drawRunnable, 1000);
    }

    @OnClick(R.id.btn_back)
    void onBack() {
        getFragmentManager().popBackStack();
    }

    /**
     * Measures CPU usage off the UI thread when the monitor service cannot be used; each tick that
     * needs it runs a new instance.
     */
    private class CPUStatisticsTask extends AsyncTask<Void, Void, Float> {
        @Override
        protected Float doInBackground(Void... params) {
            return  DeviceUtils.getCpuUsageStatistic();
        }

        @Override
        protected void onPostExecute(Float result) {
            super.onPostExecute(result);

            // The task may finish after the fragment is paused or detached, so it stops here when
            // there is no context or the view is no longer showing.
            Context context = getContext();
            if (context == null) return;
            if (!isViewAppeared) return;

            if (result > 80.0) {
                progCPU.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.appRed), PorterDuff.Mode.SRC_IN);
            } else {
                progCPU.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.appGreen), PorterDuff.Mode.SRC_IN);
            }
            progCPU.setMax(100);
            // The bar gets the rounded value, e.g. 79.6 gives 80, while the colour test above used
            // the unrounded 79.6 and stayed green.
            progCPU.setProgress(Math.round(result));
            txtCPU.setText(formatPercent.format(result) + "%");
        }
    }
}
