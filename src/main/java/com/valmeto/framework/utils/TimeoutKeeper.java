package com.valmeto.framework.utils;

/**
 * Holds a deadline per thread, so code deep in a call can learn how much time is left.
 */
public final class TimeoutKeeper {

    /** Absolute deadline in System.currentTimeMillis() terms; unset means no deadline. */
    private static final ThreadLocal<Long> DEADLINE = new ThreadLocal<Long>();

    private TimeoutKeeper() {
    }

    /**
     * Sets the calling thread's deadline to now plus timeoutMillis, or clears it when null.
     */
    public static void setTimeout(Long timeoutMillis) {
        if (timeoutMillis == null) {
            DEADLINE.remove();
        } else {
            DEADLINE.set(System.currentTimeMillis() + timeoutMillis);
        }
    }

    /**
     * Returns null when the thread has no deadline, else the milliseconds left, never below 0.
     */
    public static Long updateAndGetRemainingTime() {
        Long deadline = DEADLINE.get();
        if (deadline == null) {
            return null;
        }
        return Math.max(0L, deadline - System.currentTimeMillis());
    }
}
