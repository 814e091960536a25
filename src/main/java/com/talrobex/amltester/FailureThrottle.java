/*
 * Counts failures reported through recordFailure and sets a gave-up flag that callers read with
 * getGaveUp. A failure is counted only if it comes at least one second and at most ten seconds
 * after the last counted one; failures that come too soon are dropped without moving the
 * timestamp. The third counted failure in such a run sets the flag and logs an error. reset clears
 * the count, timestamp and flag, and giveUp clears them and then forces the flag on.
 */
package com.talrobex.amltester;

import com.talrobex.common.AppLog;

public class FailureThrottle {

    private final int maxFailures = 3;
    private final int minIntervalMs = 1000;
    private final int windowMs = 10000;

    private boolean gaveUp = false;
    private long lastFailureTime = 0;
    private int failureCount = 0;

    private String tag;

    public FailureThrottle(String tag) {
        this.tag = tag;
    }

    public void recordFailure() {
        long now = System.currentTimeMillis();
        // A zero timestamp means nothing has been recorded since construction or the last reset,
        // so this failure starts a new run at count 1.
        if (lastFailureTime == 0) {
            lastFailureTime = now;
            failureCount = 1;
            return;
        }

        // Ignore failures that happen too frequently
        if (now - lastFailureTime < minIntervalMs) {
            return;
        }

        // For example, failures at 0, 2000 and 4000 ms reach count 3 and give up, while one at
        // 15000 ms after a failure at 4000 ms starts over at count 1.
        if (now - lastFailureTime > windowMs) {
            // Last failure is too old, restart timing and counting from now
            lastFailureTime = now;
            failureCount = 1;
            return;
        }

        lastFailureTime = now;
        failureCount++;
        if (failureCount >= maxFailures) {
            AppLog.logError("afrd", tag + ": Too many failures, giving up");
            gaveUp = true;
        }
    }

    public void giveUp() {
        reset();
        gaveUp = true;
    }

    public boolean getGaveUp() {
        return gaveUp;
    }

    public void reset() {
        if (gaveUp) {
            AppLog.logInfo("afrd", tag + ": resetting failure condition");
        }
        lastFailureTime = 0;
        failureCount = 0;
        gaveUp = false;
    }
}
