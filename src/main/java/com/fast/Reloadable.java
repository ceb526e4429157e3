/*
 * Lets an object keep a list of listeners and call each one's `reload()` when `notifyReload` runs.
 * Implementers supply the collection; `ReloadObject` provides an `ArrayList`, and the default
 * methods add to it, remove from it and iterate it in order.
 */
package com.fast;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 可重新加载的对象，当对象重新加载时可以通过此接口提供的机制进行通知
 */
public interface Reloadable {
    /**
     * 重新加载通知回调
     */
    interface ReloadNotifyListener {
        /**
         * 当重新加载时回调此方法
         */
        void reload();
    }

    /**
     * 对象实现此类可以方便实现重新加载处理
     */
    abstract class ReloadObject implements Reloadable {
        /**
         * An `ArrayList`, so the same listener can be added twice and is then called twice, and
         * `remove` drops only one occurrence.
         */
        private Collection<ReloadNotifyListener> reloadNotifyListeners = new ArrayList<>();

        @Override
        public Collection<ReloadNotifyListener> getReloadNotifyListeners() {
            return reloadNotifyListeners;
        }
    }

    /**
     * 获取对象实现的重新加载通知列表
     *
     * @return 通知列表
     */
    Collection<ReloadNotifyListener> getReloadNotifyListeners();

    /**
     * 添加一个重新加载通知
     *
     * @param listener 通知回调
     */
    default void addReloadNotifyListener(ReloadNotifyListener listener) {
        getReloadNotifyListeners().add(listener);
    }

    /**
     * 移除一个重新加载通知
     *
     * @param listener 通知回调
     */
    default void removeReloadNotifyListener(ReloadNotifyListener listener) {
        getReloadNotifyListeners().remove(listener);
    }

    /**
     * 通知此对象已进行了重新加载
     */
    default void notifyReload() {
        // Adding or removing listeners from inside a `reload()` callback changes the list during
        // this loop, which makes the `ArrayList` iterator throw `ConcurrentModificationException`.
        for (ReloadNotifyListener listener : getReloadNotifyListeners()) {
            listener.reload();
        }
    }
}
