/*
 * Carries an immutable snapshot from one attempt: the signal strength read then, plus the running
 * totals of successful attempts and of all attempts so far.
 */
package model;

/**
 * What one attempt reports: the signal at that time, and the successes and attempts so far.
 */
public class PingResult {
    private final int rssi;
    private final int successCount;
    private final int trialCount;

    public PingResult(int rssi, int successCount, int trialCount) {
        this.rssi = rssi;
        this.successCount = successCount;
        this.trialCount = trialCount;
    }

    public int getRssi() {
        return rssi;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getTrialCount() {
        return trialCount;
    }
}
