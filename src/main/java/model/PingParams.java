/*
 * Holds one ping run's address, attempt count and interval in ms as mutable fields; the setters
 * check nothing, and an unset field reads back as null or 0.
 */
package model;

/**
 * One ping run's parameters: the address, how many attempts, and the interval between them in ms.
 */
public class PingParams {
    private String address;
    private int count;
    private int interval;

    public void setIpAddress(String address) {
        this.address = address;
    }

    public void setTestTimes(int count) {
        this.count = count;
    }

    public void setRetryInterval(int interval) {
        this.interval = interval;
    }

    public String getAddress() {
        return address;
    }

    public int getCount() {
        return count;
    }

    public int getInterval() {
        return interval;
    }
}
