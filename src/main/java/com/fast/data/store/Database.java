/*
 * Creates a pool of data contexts for one config. build reads driver, url, name and pass once, and
 * each new instance the pool asks for opens a DataContext with them inside a wrapper whose close()
 * hands the wrapper to pool.recycle rather than closing the wrapped context.
 */
package com.fast.data.store;

import com.fast.Config;
import com.fast.ObjectPool;

import java.sql.SQLException;

/**
 * Builds a pool of data contexts from the values driver, url, name and pass of a config. Closing
 * a context taken from the pool hands it back to the pool.
 */
public class Database
{
    public static Builder builder()
    {
        // Uses Config.Default.
        return builder(Config.Default);
    }

    public static Builder builder(String name)
    {
        return builder(Config.config(name));
    }

    public static Builder builder(Config cfg)
    {
        return new Builder(cfg);
    }

    public static class Builder
    {
        private final Config _config;

        private Builder(Config config)
        {
            _config = config;
        }

        public ObjectPool<IDataContext> build()
        {
            // Read once when build runs, with null as the default for any missing value.
            String driver = _config.value("driver", null);
            String url = _config.value("url", null);
            String name = _config.value("name", null);
            String pass = _config.value("pass", null);
            return new ObjectPool.RefObjectPool<IDataContext>()
            {
                @Override
                public IDataContext newInstance(Object... args) throws ObjectPool.PoolException
                {
                    try
                    {
                        // Captures the pool, because inside the wrapper's close() 'this' is the
                        // wrapper.
                        ObjectPool<IDataContext> pool = this;
                        return new DataContextWrapper(new DataContext(driver, url, name, pass))
                        {
                            @Override
                            public void close()
                            {
                                pool.recycle(this);
                            }
                        };
                    } catch (SQLException e)
                    {
                        // A failure to open the context surfaces as a PoolException with the
                        // SQLException as its cause.
                        throw new ObjectPool.PoolException(e);
                    }
                }
            };
        }
    }
}
