/*
 * Sends a series of single pings to one address on a background thread and reports a running tally
 * after each round. doInBackground passes the first PingParams to runPings, which loops count
 * times. Each round runs the system ping command once and then waits until the interval has
 * passed. It then reads a signal value and hands a PingResult to the activity on the UI thread.
 * The activity is held weakly and cast to PingTestMainActivity to check the network type and to
 * show results. setCallback must be called before execute, because doInBackground calls the
 * callback directly.
 */
package com.fendelin.autoid.pingtool.activity;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

import model.PingParams;
import model.PingResult;
import logging.AppLogger;

public class PingTask extends AsyncTask<PingParams, Void, Boolean> {
    /**
     * A weak reference lets the activity be collected while the task is still running.
     */
    private WeakReference<Activity> activityRef;
    private PingCallback callback;

    public abstract static class PingCallback {
        public abstract void onResult(Boolean isSuccess);
    }

    PingTask(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns false if either system service is unavailable or if the task is cancelled during a
     * round, and true once all rounds finish.
     */
    private Boolean runPings(PingParams pingParams) {
        AppLogger.log("送信先 = " + pingParams.getAddress());
        AppLogger.log("テスト回数 = " + pingParams.getCount());
        AppLogger.log("リトライ間隔 = " + pingParams.getInterval());
        WifiManager wm = (WifiManager) this.activityRef.get().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) this.activityRef.get().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        ((PingTestMainActivity) this.activityRef.get()).getStatistics();
        float timeout = computeTimeout(pingParams.getInterval());
        AppLogger.log("timeout = " + timeout);
        int success = 0;
        for (int i = 0; i < pingParams.getCount(); i++) {
            AppLogger.log("処理" + (i + 1) + "回目");
            // Each round lasts at least interval ms, or longer if the ping itself outlasts the
            // window; with an interval of 0 or less the loop body never runs, so no ping is sent.
            long deadline = System.currentTimeMillis() + pingParams.getInterval();
            boolean exec = false;
            // Ping once, then wait until the retry interval has elapsed.
            while (System.currentTimeMillis() < deadline) {
                if (isCancelled()) {
                    AppLogger.log("処理中断");
                    return false;
                } else if (!exec) {
                    if (ping(pingParams.getAddress(), timeout)) {
                        success++;
                    }
                    exec = true;
                }
            }
            // success is cumulative across rounds, and i + 1 is the number of rounds completed so
            // far.
            reportOnUi(new PingResult(currentSignal(wm, tm), success, i + 1));
        }
        return true;
    }

    private int signalLevel(TelephonyManager tm) {
        SignalStrength signalStrength = tm.getSignalStrength();
        return signalStrength == null ? 0 : signalStrength.getLevel();
    }

    /**
     * Cellular takes precedence over Ethernet; otherwise the Wi-Fi RSSI is returned.
     */
    private int currentSignal(WifiManager wm, TelephonyManager tm) {
        if (shouldUseTelephony()) {
            return signalLevel(tm);
        }
        if (shouldSkipSignal()) {
            return 0;
        }
        return wm.getConnectionInfo().getRssi();
    }

    // Ping timeout in seconds: twice the interval, clamped to 1..10.
    private float computeTimeout(int interval) {
        // For example, 300 gives 0.6, raised to 1.0; 2000 gives 4.0; 8000 gives 16.0, capped at
        // 10.0.
        return Math.min(Math.max(1.0f, interval * 2.0f / 1000.0f), 10.0f);
    }

    private boolean shouldUseTelephony() {
        return ((PingTestMainActivity) activityRef.get()).isCellular();
    }

    private boolean shouldSkipSignal() {
        return ((PingTestMainActivity) activityRef.get()).isEthernet();
    }

    private void postResult(PingResult result) {
        ((PingTestMainActivity) this.activityRef.get()).showResult(result);
    }

    private boolean ping(String ipAddr, float timeout) {
        Runtime runtime = Runtime.getRuntime();
        try {
            // -c 1 sends a single packet and -W sets the reply wait, formatted from the float (for
            // example "4.0").
            String cmdstr = "ping -c 1 -W " + timeout + " " + ipAddr;
            AppLogger.log("ping command = " + cmdstr);
            Process process = runtime.exec(cmdstr);
            try {
                process.waitFor();
                // ping exits with 0 only when a reply arrived.
                return process.exitValue() == 0;
            } finally {
                // プロセスを破棄してストリームを閉じる
                process.destroy();
            }
        } catch (IOException e) {
            AppLogger.log("failed");
            return false;
        } catch (InterruptedException e) {
            AppLogger.log("interrupted");
            return false;
        }
    }

    private void reportOnUi(PingResult result) {
        // The result goes to the main thread, where postResult passes it to the activity's
        // showResult.
        this.activityRef.get().runOnUiThread(() -> postResult(result));
    }

    @Override
    protected Boolean doInBackground(PingParams... params) {
        // Only the first argument is used, and the callback fires on this background thread before
        // the result is returned.
        Boolean isSuccess = runPings(params[0]);
        this.callback.onResult(isSuccess);
        return isSuccess;
    }

    public void setCallback(PingCallback callback) {
        this.callback = callback;
    }
}
