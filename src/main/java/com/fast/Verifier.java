/*
 * Validates values and returns them unchanged when they pass; on failure it logs the message and
 * throws `IllegalArgumentException`, `NotSupportException` or `NullPointerException`. Every check
 * does nothing until `open()` is called, and also when its named group is disabled. Static
 * overloads pick a group, store a stack depth in the group's thread-local, then delegate. That
 * depth tells `fill` how many frames to strip so the exception's trace starts at the validating
 * caller.
 */
package com.fast;

import com.fast.log.Log;
import com.fast.tool.Safe;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 值的验证
 * 方便对外提供接口的入参进行非空和值有效性的验证
 *
 */
public final class Verifier {
    /**
     * Group name used by the overloads that take no group.
     */
    public static final String DEFAULT = "";
    /**
     * The frames at the thread's stack top are `getStackTrace`, `fill`, `fillRuntime`, the group
     * method, then this class's static method. Depth 5 plus the one that `fillRuntime` adds
     * removes six frames, leaving the static method's caller on top.
     */
    private static final int DEPTH = 5;
    /**
     * Global switch, off by default, so every check returns its value untouched until `open()`
     * runs.
     */
    private static boolean _isVerify = false;
    /**
     * Optional; failures are logged only after `setLogger` has been called.
     */
    private static Log _log;

    /**
     * Unchecked; thrown when a value is not one of the allowed ones.
     */
    public static class NotSupportException extends RuntimeException {

        public NotSupportException(String msg) {
            super(msg);
        }

        public NotSupportException(String msg, Throwable t) {
            super(msg, t);
        }

        public NotSupportException(Throwable t) {
            super(t);
        }
    }

    private static boolean needVerify() {
        return _isVerify;
    }

    /// 开启验证
    public static void open() {
        _isVerify = true;
    }

    /**
     * Groups keyed by name, created through `group()` with `VerifierGroup::new` as the factory.
     */
    private static Map<String, VerifierGroup> groups = new HashMap<>();

    public static void setLogger(Log logger) {
        _log = logger;
    }

    public static VerifierGroup group(String name) {
        return Safe.value(groups, name, VerifierGroup::new);
    }

    /**
     * Toggles only this group; checks still need the global `open()` switch.
     */
    public static void enable(String name) {
        group(name).setEnabled(true);
    }

    public static void disnable(String name) {
        group(name).setEnabled(false);
    }

    /**
     * Depth is set on each call because it lives in a thread-local on a shared group, so
     * concurrent callers do not overwrite each other's value.
     */
    public static int verify(int value, String message, int min, int max) {
        return group(DEFAULT).depth(DEPTH).verify(value, message, min, max);
    }

    public static float verify(float value, String message, float min, float max) {
        return group(DEFAULT).depth(DEPTH).verify(value, message, min, max);
    }

    public static double verify(double value, String message, double min, double max) {
        return group(DEFAULT).depth(DEPTH).verify(value, message, min, max);
    }

    public static long verify(long value, String message, long min, long max) {
        return group(DEFAULT).depth(DEPTH).verify(value, message, min, max);
    }

    public static <T> T verify(T value, String message, String regex) {
        return group(DEFAULT).depth(DEPTH).verify(value, message, regex);
    }

    public static <T> T verify(T value, String message, Comparable<T> min, Comparable<T> max) {
        return group(DEFAULT).depth(DEPTH).verify(value, message, min, max);
    }

    public static <T> T verify(T value, String message, Iterable<? extends T> coll) {
        return group(DEFAULT).depth(DEPTH).verify(value, message, coll);
    }

    public static <T> T verify(T value, String message, Object... results) {
        return group(DEFAULT).depth(DEPTH).verify(value, message, results);
    }

    public static <T> T verifyNull(T value, String message) {
        return group(DEFAULT).depth(DEPTH).verifyNull(value, message);
    }

    public static String verifyEmpty(String value, String message) {
        return group(DEFAULT).depth(DEPTH).verifyEmpty(value, message);
    }

    /**
     * Adds one so this method's own frame is stripped as well.
     */
    private static RuntimeException fillRuntime(RuntimeException e, int len) {
        return fill(e, len + 1);
    }

    // 去掉堆栈顶部的 len 层调用
    static <T extends Throwable> T fill(T e, int len) throws T {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // When the stack is no deeper than `len`, the exception keeps the trace it got when it was
        // constructed.
        if (trace.length - len > 0) {
            StackTraceElement[] ste = new StackTraceElement[trace.length - len];
            System.arraycopy(trace, len, ste, 0, ste.length);
            e.setStackTrace(ste);
        }
        return e;
    }

    public static int verify(String group, int value, String message, int min, int max) {
        return group(group).depth(DEPTH).verify(value, message, min, max);
    }

    public static float verify(String group, float value, String message, float min, float max) {
        return group(group).depth(DEPTH).verify(value, message, min, max);
    }

    public static double verify(String group, double value, String message, double min, double max) {
        return group(group).depth(DEPTH).verify(value, message, min, max);
    }

    public static long verifyLong(String group, long value, String message, long min, long max) {
        return group(group).depth(DEPTH).verify(value, message, min, max);
    }

    /**
     * @param group   验证分组名
     * @param value   验证的值
     * @param message 错误消息
     * @param regex   需要验证的正则表达式
     */
    public static <T> T verify(String group, T value, String message, String regex) {
        return group(group).depth(4).verify(value, message, regex);
    }

    /**
     * 验证一个值是否在允许的范围内
     *
     * @param group   验证分组名
     * @param value   验证的值
     * @param message 错误消息
     * @param min     值的允许范围下限
     * @param max     值的允许范围上限
     */
    public static <T> T verify(String group, T value, String message, Comparable<T> min, Comparable<T> max) {
        return group(group).depth(DEPTH).verify(value, message, min, max);
    }

    /**
     * 验证一个值是否是允许的某一个值
     *
     * @param group   验证分组名
     * @param value   验证的值
     * @param message 错误消息
     * @param coll    值的允许在值范围
     */
    public static <T> T verify(String group, T value, String message, Iterable<? extends T> coll) {
        return group(group).depth(DEPTH).verify(value, message, coll);
    }

    /**
     * 验证一个值是否是允许的某一个值
     *
     * @param group   验证分组名
     * @param value   要验证的值
     * @param message 错误消息
     * @param results 值的允许范围
     */
    public static <T> T verify(String group, T value, String message, Object... results) {
        return group(group).depth(DEPTH).verify(value, message, results);
    }

    public static <T> T verifyNull(String group, T value, String message) {
        return group(group).depth(DEPTH).verifyNull(value, message);
    }

    public static String verifyEmpty(String group, String value, String message) {
        return group(group).depth(DEPTH).verifyEmpty(value, message);
    }

    public static class VerifierGroup {
        /**
         * The initializer block sets 4 only for the thread that constructs the group; in other
         * threads `get()` returns null until `depth(int)` is called. Depth 4 plus the one that
         * `fillRuntime` adds puts the direct caller of a group method on top.
         */
        private ThreadLocal depth = new ThreadLocal() {{
            this.set(4);
        }};
        /**
         * Groups start enabled; the global switch alone gates them until they are disabled.
         */
        private boolean isEnabled = true;

        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }

        private void log(String msg) {
            if (_log != null) {
                _log.e(msg);
            }
        }

        /**
         * Returns `this` so the static facade can chain straight into a check.
         */
        public VerifierGroup depth(int depth) {
            this.depth.set(depth);
            return this;
        }

        public int depth() {
            return (int) depth.get();
        }

        /**
         * @param value   验证的值
         * @param message 错误消息
         * @param regex   需要验证的正则表达式
         */
        public <T> T verify(T value, String message, String regex) {
            // Compiled on every call. `find()` accepts a match anywhere, so "\\d" passes "a1"; a
            // null value is tested as the text "null".
            if (needVerify() && isEnabled()) {
                Pattern p = Pattern.compile(regex);
                if (!p.matcher(String.valueOf(value)).find()) {
                    log(message);
                    // A null or empty message is replaced by generated text naming the value and
                    // the pattern.
                    if (message == null || "".equals(message)) {
                        throw fillRuntime(new IllegalArgumentException(value + " inconformity " + regex), depth());
                    } else {
                        throw fillRuntime(new IllegalArgumentException(message), depth());
                    }
                }
            }
            return value;
        }

        /**
         * 验证一个值是否在允许的范围内
         *
         * @param value   验证的值
         * @param message 错误消息
         * @param min     值的允许范围下限
         * @param max     值的允许范围上限
         */
        public <T> T verify(T value, String message, Comparable<T> min, Comparable<T> max) {
            // Inclusive range: the value passes when min <= value <= max. Both bounds must
            // be non-null.
            if (needVerify() && isEnabled() && (min.compareTo(value) > 0 || max.compareTo(value) < 0)) {
                log(message);
                if (message == null || "".equals(message)) {
                    throw fillRuntime(new IllegalArgumentException(value + " inconformity more than the " + min + " and be with " + max),
                            depth());
                } else {
                    throw fillRuntime(new IllegalArgumentException(message), depth());
                }
            }
            return value;
        }

        /**
         * 验证一个值是否是允许的某一个值
         *
         * @param value   验证的值
         * @param message 错误消息
         * @param coll    值的允许在值范围
         */
        public <T> T verify(T value, String message, Iterable<? extends T> coll) {
            if (needVerify() && isEnabled()) {
                // Linear scan using the allowed element's `equals`; null entries are skipped, a
                // null value never matches, and an empty collection always fails.
                for (T t : coll) {
                    if (t != null && t.equals(value)) {
                        return value;
                    }
                }
                log(message);
                // Unlike the regex and range checks, there is no generated fallback text, so a
                // null message stays null.
                throw fillRuntime(new NotSupportException(message), depth());
            }
            return value;
        }

        /**
         * 验证一个值是否是允许的某一个值
         *
         * @param value   要验证的值
         * @param message 错误消息
         * @param results 值的允许范围
         */
        public <T> T verify(T value, String message, Object... results) {
            if (needVerify() && isEnabled()) {
                for (Object result : results) {
                    // Same rule as the `Iterable` version, applied to the varargs array.
                    if (result != null && result.equals(value)) {
                        return value;
                    }
                }
                log(message);
                throw fillRuntime(new NotSupportException(message), depth());
            }
            return value;
        }

        public <T> T verifyNull(T value, String message) {
            // Only null fails; any non-null value, including an empty string, is returned.
            if (needVerify() && isEnabled() && value == null) {
                log(message);
                throw fillRuntime(new NullPointerException(message), depth());
            }
            return value;
        }

        public String verifyEmpty(String value, String message) {
            // What counts as empty is decided by `Safe.isEmpty`; a failure is reported as a
            // `NullPointerException`, the same as `verifyNull`.
            if (needVerify() && isEnabled() && Safe.isEmpty(value)) {
                log(message);
                throw fillRuntime(new NullPointerException(message), depth());
            }
            return value;
        }

    }
}
