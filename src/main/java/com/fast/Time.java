/*
 * Provides a replaceable process-wide clock: code asks `current()` for time values, and `setTime`
 * swaps in a different source, such as a fixed clock in tests.
 */
package com.fast;

import java.util.Calendar;
import java.util.Date;

/**
 * 当前时间获取
 */
public abstract class Time {
    /**
     * Starts as the system clock.
     */
    private static Time _time = new SystemTime();

    /**
     * Replaces the source for every later `current()` caller in the process.
     */
    public static void setTime(Time time) {
        _time = time;
    }

    public static Time current() {
        return _time;
    }

    /**
     * 当前时间，系统当前毫秒数
     */
    public abstract long currentTime();

    /**
     * 当前的纳秒数，系统时间
     */
    public abstract long nanoTime();

    /**
     * 当前 {@code Date} 对象
     */
    public abstract Date date();

    /**
     * 当前 {@code Calendar} 对象
     */
    public abstract Calendar calendar();

    /// 系统当前时间
    public static final class SystemTime extends Time {
        @Override
        public long currentTime() {
            return System.currentTimeMillis();
        }

        @Override
        public long nanoTime() {
            return System.nanoTime();
        }

        @Override
        public Date date() {
            return new Date();
        }

        @Override
        public Calendar calendar() {
            return Calendar.getInstance();
        }
    }
}
