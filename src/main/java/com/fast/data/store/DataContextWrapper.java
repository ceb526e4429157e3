/*
 * Passes every IDataContext call unchanged to the context given at construction. Return values and
 * exceptions come straight back from that context.
 */
package com.fast.data.store;

import com.fast.data.expression.Expression;

import java.util.List;
import java.util.Map;

public class DataContextWrapper implements IDataContext
{
    /**
     * The wrapped context, set only by the constructor; getBase returns it to callers that need
     * the wrapped object itself.
     */
    private IDataContext base = null;

    public IDataContext getBase()
    {
        return base;
    }

    public DataContextWrapper(IDataContext context){
        base = context;
    }

    @Override
    public boolean exec(String script) throws DataContextException
    {
        return base.exec(script);
    }

    @Override
    public List<Map<String, Object>> query(String script) throws DataContextException
    {
        return base.query(script);
    }

    @Override
    public int update(String script) throws DataContextException
    {
        return base.update(script);
    }

    @Override
    public void openSession() throws DataContextException
    {
        base.openSession();
    }

    @Override
    public void commit() throws DataContextException
    {
        base.commit();
    }

    @Override
    public void rollback() throws DataContextException
    {
        base.rollback();
    }

    @Override
    public void close() throws DataContextException
    {
        // Closing the wrapper also closes the wrapped context, because close is forwarded like
        // every other call.
        base.close();
    }

    @Override
    public boolean existEntity(String name)
    {
        return base.existEntity(name);
    }

    @Override
    public int getType()
    {
        return base.getType();
    }

    @Override
    public String translate(Expression exp)
    {
        return base.translate(exp);
    }
}
