/*
 * Supplies IObjectCreator implementations that build objects by class name through reflection and
 * differ in how many instances they keep. ClassObjectCreator resolves a loader and name at
 * construction, then newInstance loads the class and calls its no-argument constructor. The simple
 * creator builds a new object on every call, the singleton creator one per creator, and the thread
 * creator one per thread. SingletonObjectCreator gives the same one-object caching to subclasses
 * that build objects themselves. Failures are reported through onError and turn into def's value,
 * null by default.
 */
package com.fast.tool;

import android.support.annotation.NonNull;

import com.fast.IObjectCreator;

public class Creaters {
    public static <T> IObjectCreator<T> simple(ClassLoader loader, String name) {
        return new SimpleCreator<T>(loader, name);
    }

    public static <T> IObjectCreator<T> simple(String name) {
        return new SimpleCreator<T>(name);
    }

    public static <T> IObjectCreator<T> simple(Class<?> cls) {
        return new SimpleCreator<T>(cls);
    }

    public static <T> IObjectCreator<T> singleton(ClassLoader loader, String name) {
        return new SingletonCreator<T>(loader, name);
    }

    public static <T> IObjectCreator<T> singleton(String name) {
        return new SingletonCreator<T>(name);
    }

    public static <T> IObjectCreator<T> singleton(Class<?> cls) {
        return new SingletonCreator<T>(cls);
    }

    public static <T> IObjectCreator<T> thread(ClassLoader loader, String name) {
        return new ThreadObjectCreator<T>(loader, name);
    }

    public static <T> IObjectCreator<T> thread(String name) {
        return new ThreadObjectCreator<T>(name);
    }

    public static <T> IObjectCreator<T> thread(Class<?> cls) {
        return new ThreadObjectCreator<T>(cls);
    }

    public static abstract class SingletonObjectCreator<T> implements IObjectCreator<T> {
        /**
         * volatile makes the fully built object visible to threads that skip the lock on the first
         * check.
         */
        private volatile T _item;
        private Object _lockObj = new Object();

        public abstract T newInstance() throws Exception;

        @Override
        public T instance() throws Exception {
            // Double-checked locking means only the first callers contend for the lock. If
            // newInstance throws, _item stays null and the next call tries again.
            if (_item == null) {
                synchronized (_lockObj) {
                    if (_item == null) {
                        _item = newInstance();
                    }
                }
            }

            return _item;
        }
    }

    public static abstract class ClassObjectCreator<T> implements IObjectCreator<T> {
        private ClassLoader _loader;
        private String _name;

        String getName() {
            return _name;
        }

        private void setInfo(ClassLoader loader, String name) {
            _loader = loader;
            _name = name;
        }

        private void setInfo(String name) {
            // The context loader is read once, on the constructing thread, not at each
            // newInstance.
            _loader = Thread.currentThread().getContextClassLoader();
            _name = name;
        }

        private void setInfo(Class<?> cls) {
            // Bootstrap classes give a null loader here, and newInstance then falls back to this
            // creator's own loader.
            _loader = cls.getClassLoader();
            _name = cls.getName();
        }

        public ClassObjectCreator(ClassLoader loader, @NonNull String name) {
            setInfo(loader, name);
        }

        public ClassObjectCreator(Class<?> cls) {
            _loader = cls.getClassLoader();
            setInfo(cls);
        }

        public ClassObjectCreator(String cls) {
            setInfo(cls);
        }

        public T newInstance() {
            // A null name skips loading and returns def() directly.
            if (getName() != null) {
                try {
                    ClassLoader loader = _loader != null ? _loader : this.getClass().getClassLoader();
                    Class<?> cls = loader.loadClass(_name);
                    // The cast is unchecked, so a wrong type shows up only where the caller uses
                    // the result. The class needs an accessible no-argument constructor.
                    return (T) cls.newInstance();
                } catch (Exception e) {
                    // Subclasses may override onError and def to report differently or supply a
                    // fallback object.
                    onError(e);
                }
            }

            return def();
        }

        public T def() {
            return null;
        }

        public void onError(Exception e) {
            e.printStackTrace();
        }
    }

    public static class SimpleCreator<T> extends ClassObjectCreator<T> {
        private ClassLoader _loader;
        private String _name;

        private void setInfo(ClassLoader loader, String name) {
            _loader = loader;
            _name = name;
        }

        private void setInfo(String name) {
            _loader = Thread.currentThread().getContextClassLoader();
            _name = name;
        }

        private void setInfo(Class<?> cls) {
            _loader = cls.getClassLoader();
            _name = cls.getName();
        }

        public SimpleCreator(ClassLoader loader, @NonNull String name) {
            super(loader, name);
        }

        public SimpleCreator(Class<?> cls) {
            super(cls);
        }

        public SimpleCreator(String cls) {
            super(cls);
        }

        /**
         * synchronized makes calls on one creator build objects one at a time; each call still
         * returns a new object.
         */
        @Override
        public synchronized T instance() {
            return newInstance();
        }
    }

    public static class SingletonCreator<T> extends ClassObjectCreator<T> {
        private volatile T _item;
        private Object _lock = new Object();

        public SingletonCreator(ClassLoader loader, String name) {
            super(loader, name);
        }

        public SingletonCreator(Class<?> cls) {
            super(cls);
        }

        public SingletonCreator(String cls) {
            super(cls);
        }

        public SingletonCreator() {
            super("");
        }

        @Override
        public T instance() {
            // A null from newInstance after an error is not cached, so each later call retries
            // loading.
            if (_item == null) {
                synchronized (_lock) {
                    if (_item == null) {
                        _item = newInstance();
                    }
                }
            }

            return _item;
        }
    }

    public static class ThreadObjectCreator<T> extends ClassObjectCreator<T> {
        private ThreadLocal<T> _item = new ThreadLocal<T>();

        public ThreadObjectCreator(ClassLoader loader, @NonNull String name) {
            super(loader, name);
        }

        public ThreadObjectCreator(Class<?> cls) {
            super(cls);
        }

        public ThreadObjectCreator(String cls) {
            super(cls);
        }

        @Override
        public T instance() throws Exception {
            // Each thread gets its own object, kept for the thread's life; a null result is not
            // stored, so that thread retries on its next call.
            if (_item.get() == null) {
                _item.set(newInstance());
            }
            return _item.get();
        }
    }


}
