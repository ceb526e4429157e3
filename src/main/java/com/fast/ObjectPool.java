/*
 * Defines an object pool API and two implementations: `obtain` returns a pooled or new object
 * without waiting, `obtainWait` may block, and `recycle` hands objects back. The `get` wrappers
 * turn failures into `onError` plus a null result, except that a timeout is rethrown.
 * `RefObjectPool` keeps returned objects on a synchronized linked stack, creates a new one
 * whenever the stack is empty and never waits. `QueueObjectPool` keeps them in a concurrent queue,
 * caps object creation with an atomic counter, and lets waiting callers sleep on a lock that
 * `recycle` signals.
 */
package com.fast;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 对象池
 *
 * @param <T> 类型
 */
public abstract class ObjectPool<T> {
    /**
     * 回收对象
     *
     * @param t 对象
     */
    public abstract void recycle(T t);

    /**
     * 获取对象，如果没有可用的立即返回
     *
     * @param args 参数
     * @return 对象，如果没有可用返回null
     */
    public abstract T obtain(Object... args) throws PoolException;

    /**
     * 获取一个可用的，如果没有可用则等待可用
     *
     * @param timeout 等待超时时间
     * @param args    参数
     * @return 可用的对象
     */
    public abstract T obtainWait(long timeout, Object... args) throws PoolException;

    /**
     * 当前池内可用数量
     *
     * @return 可用数量
     */
    public abstract int size();

    /**
     * 获取一个对象，如果没有可用的立即返回
     *
     * @param args 参数
     * @return 可用的对象
     */
    public T get(Object... args) {
        // Any exception from `obtain`, checked or runtime, ends here, so a null result means
        // either nothing was available or a failure already passed to `onError`.
        try {
            return obtain(args);
        } catch (Exception e) {
            onError(e);
            return null;
        }
    }

    /**
     * 获取一个可用的，如果没有可用则等待可用
     *
     * @param timeout 等待超时时间
     * @param args    参数
     * @return 可用的对象
     */
    public T get(long timeout, Object... args) throws TimeoutException {
        try {
            return obtainWait(timeout, args);
        } catch (TimeoutException e) {
            // `TimeoutException` is caught before the general handler so callers can tell a
            // timeout apart from a null result; other `PoolException`s still go to `onError`.
            throw e;
        } catch (Exception e) {
            onError(e);
            return null;
        }
    }

    /**
     * 清空对象池
     */
    public abstract void destroy();

    /**
     * 异常处理 <br/>
     * 只用在get()方法中回被执行
     *
     * @param e 异常
     */
    public void onError(Exception e) {
        // Default handling only prints the stack trace; subclasses override this to report
        // differently.
        e.printStackTrace();
    }

    /**
     * Checked base type, so `obtain` and `obtainWait` callers must handle it; the `get` wrappers
     * do this for them.
     */
    public static class PoolException extends Exception {

        public PoolException(String message) {
            super(message);
        }

        public PoolException(String message, Throwable cause) {
            super(message, cause);
        }

        public PoolException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * A subclass of `PoolException`, which is why `get(long, ...)` must catch it before catching
     * `Exception`.
     */
    public static class TimeoutException extends PoolException {

        public TimeoutException(String message) {
            super(message);
        }

        public TimeoutException(String message, Throwable cause) {
            super(message, cause);
        }

        public TimeoutException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * 对象池
     *
     * @param <T> 对象类型
     */
    public static abstract class RefObjectPool<T> extends ObjectPool<T> {
        /**
         * Singly linked stack node; `next` points toward older recycled items.
         */
        public class Item {
            public T value;
            public Item next;

            @Override
            public String toString() {
                return value + "";
            }
        }

        /**
         * Top of the LIFO stack, so the most recently recycled object is handed out first; null
         * means the stack is empty.
         */
        private Item _root;
        /**
         * Count of objects currently on the stack, kept in step by `recycle` and `obtain` and
         * reported by `size()`.
         */
        private int _freeCount = 0;

        private int _max;

        public RefObjectPool(int max) {
            _max = max;
        }

        public RefObjectPool() {
            this(Integer.MAX_VALUE);
        }

        /**
         * 回收对象
         *
         * @param t 对象实例
         */
        @Override
        public synchronized void recycle(T t) {
            // Pushes while the count is at most `_max`. With max 2, counts 0, 1 and 2 each accept
            // a push, so three objects can be held before later returns are dropped.
            if (_freeCount > _max) return;

            if (_root == null) {
                _root = new Item();
                _root.value = t;
            } else {
                Item it = _root;
                _root = new Item();
                _root.value = t;
                _root.next = it;
            }
            _freeCount++;
        }

        /**
         * 创建新对象
         *
         * @param args 自定义参数
         * @return 对象的实例
         */
        public abstract T newInstance(Object... args) throws PoolException;

        /**
         * 对象复用时执行此方法 <br/>
         * 每次执行get，都会执行此方法
         *
         * @param t    当前对象实例
         * @param args 自定义参数
         */
        public void update(T t, Object... args) {

        }

        /**
         * 新创建对象或获取对象实例时执行，如果对象实例被重新分配回收了
         *
         * @param t     当前对象实例
         * @param isNew 是否是新创建的对象实例
         * @param args  自定义参数
         * @return 对象实例
         * @throws PoolException 当有异常时抛出
         */
        public T setup(T t, boolean isNew, Object... args) throws PoolException {
            return t;
        }

        /**
         * This pool never blocks; the call always fails, and `get(timeout, ...)` turns that into
         * `onError` and null.
         */
        @Override
        public synchronized T obtainWait(long timeout, Object... args) throws PoolException {
            throw new PoolException("not support wait timeout");
        }

        @Override
        public synchronized T obtain(Object... args) throws PoolException {
            T t;
            // With an empty stack a new object is created every time; `_max` limits only how many
            // are kept, not how many are created.
            if (_root == null) {
                t = newInstance(args);
                t = setup(t, true, args);
            } else {
                t = _root.value;
                _root = _root.next;
                _freeCount--;
                // A reused object goes through `setup` with `isNew` false; `update` then runs for
                // both new and reused objects.
                t = setup(t, false, args);
            }
            update(t, args);
            return t;
        }

        @Override
        public void destroy() {
            // Unlinks every stored item so none can be handed out again.
            _root = null;
        }

        @Override
        public int size() {
            return _freeCount;
        }
    }

    /**
     * 使用ConcurrentLinkedQueue复用对象
     *
     * @param <T> 可复用项
     */
    public static abstract class QueueObjectPool<T> extends ObjectPool<T> {

        /**
         * Idle objects waiting to be reused.
         */
        private ConcurrentLinkedQueue<T> _pool = new ConcurrentLinkedQueue<>();
        /**
         * Number of objects created so far, including creations in progress. `recycle` does not
         * lower it, so it caps total creations at `_max` rather than the number idle.
         */
        private AtomicInteger _count = new AtomicInteger(0);
        /**
         * Monitor used only for `wait`/`notify` between `recycle` and `obtainWait`.
         */
        private Object _lockObj = new Object();
        private int _max;

        public QueueObjectPool(int max) {
            _max = max;
        }

        @Override
        public void recycle(T t) {
            // A null is not queued, but the notify below still runs.
            if (t != null)
                _pool.offer(t);
            synchronized (_lockObj) {
                // Wakes one waiter. Because `obtainWait` is synchronized on the pool, at most one
                // thread at a time waits on this monitor while the others block on the pool
                // itself.
                _lockObj.notify();
            }
        }

        public abstract T newInstance(Object... args) throws PoolException;

        public T setup(T t, boolean isNew, Object... args) throws PoolException {
            return t;
        }

        @Override
        public synchronized T obtainWait(long timeout, Object... args) throws PoolException {
            // First tries without waiting, so an idle object or a free creation slot is used at
            // once.
            T item = obtain(args);
            if (item == null) {
                long last = System.currentTimeMillis();
                long span;
                // Each wait is given the full timeout, not the remaining time. With a timeout of
                // 100 ms and a wake-up at 30 ms with nothing idle, the elapsed time is 30, so it
                // waits again for up to 100 ms. With a timeout of 0, `wait(0)` blocks until a
                // notify, and the loop then tries once more.
                do {
                    // 等待超时
                    waitTimeout(timeout);
                    // 获取一个可用的对象池项
                    item = obtain(args);
                    if (item != null) return item;
                    // 时长累计
                    span = System.currentTimeMillis() - last;
                } while (span < timeout);
                // The message includes the milliseconds actually waited.
                throw new TimeoutException(this + " type item timeout use " + span);
            }
            return item;
        }

        private void waitTimeout(long timeout) {
            // 等待超时
            synchronized (_lockObj) {
                try {
                    // Returns on notify, on timeout or spuriously; an interrupt also ends the
                    // wait, and the loop simply retries.
                    _lockObj.wait(timeout);
                } catch (InterruptedException e) {

                }
            }
        }

        @Override
        public T obtain(Object... args) throws PoolException {
            // Non-blocking; null when no idle object is queued.
            T t = _pool.poll();
            if (t != null) {
                // Reused objects are passed to setup with isNew false, and its result is returned.
                return setup(t, false, args);
            } else {
                // Checks the count before incrementing so that, once `_max` objects exist, later
                // misses return null without raising the counter further.
                if (_count.get() < _max) {
                    // A losing thread leaves the counter above max; with max 3 and two racing
                    // threads at 2, one gets 3 and creates, the other gets 4 and returns null. A
                    // failed creation gives its slot back.
                    if (_count.incrementAndGet() <= _max) {
                        try {
                            return setup(newInstance(args), true, args);
                        } catch (PoolException e) {
                            _count.decrementAndGet();
                            throw e;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        @Override
        public int size() {
            // Counts idle objects only, not objects in use; `ConcurrentLinkedQueue.size()` walks
            // the whole queue.
            return _pool.size();
        }

        @Override
        public void destroy() {
            _pool.clear();
        }
    }
}
