package com.fast.data.store;

import com.fast.data.expression.Expression;

import java.util.List;
import java.util.Map;

/**
 * One connection to a database: runs scripts, holds a session and translates expressions to its
 * script language.
 */
public interface IDataContext extends AutoCloseable
{
    boolean exec(String script) throws DataContextException;

    List<Map<String, Object>> query(String script) throws DataContextException;

    int update(String script) throws DataContextException;

    void openSession() throws DataContextException;

    void commit() throws DataContextException;

    void rollback() throws DataContextException;

    @Override
    void close() throws DataContextException;

    boolean existEntity(String name);

    int getType();

    String translate(Expression exp);
}
