/*
 * Wraps one JDBC connection, which the constructor opens right after loading the driver class.
 * Each statement method prepares a new statement on that shared connection, closes it after use,
 * and turns any SQLException into a DataContextException. openSession switches the connection to
 * manual commit; commit or rollback then turn auto-commit back on, so the calls made between them
 * form one transaction. close releases the connection. getType maps the driver class name to a
 * small numeric code, and translate turns an expression into SQL text.
 */
package com.fast.data.store;

import com.fast.data.expression.Expression;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataContext implements IDataContext
{
    /**
     * The single connection shared by all calls; open sets it and close clears it to null.
     */
    private Connection _connection;
    private String _url;
    private String _name;
    private String _pass;
    private String _driver;

    /**
     * The driver class is loaded by name before connecting, so a missing driver shows up as an
     * SQLException whose cause is the ClassNotFoundException.
     */
    public DataContext(String driver, String url,String name, String pass) throws SQLException
    {
        _url = url;
        _name = name;
        _pass = pass;
        _driver = driver;
        try
        {
            Class.forName(driver);
        } catch (ClassNotFoundException e)
        {
            throw new SQLException("_driver not found",e);
        }
        open();
    }

    private void open() throws SQLException
    {
        // Credentials are passed only when both are non-null; if either one is null, only the URL
        // is passed to the driver manager.
        if(_name != null && _pass != null) {
            _connection = DriverManager.getConnection(_url, _name, _pass);
        }
        else{
            _connection = DriverManager.getConnection(_url);
        }

    }

    private Connection getConnection()
    {
        return _connection;
    }

    /**
     * Binds the args to the placeholders in order, using JDBC's 1-based index, so args[0] goes to
     * parameter 1. The public methods pass no args, so their SQL must already contain its values.
     */
    private PreparedStatement createStatement(String sql, Object... args) throws SQLException
    {
        PreparedStatement statement = _connection.prepareStatement(sql);
        for (int i = 1; i <= args.length; i++)
        {
            statement.setObject(i, args[i - 1]);
        }
        return statement;
    }


    @Override
    public boolean exec(String sql) throws DataContextException
    {
        // With a plain execute, the result is true only when the first result is a result set, so
        // a DDL or update script returns false even when it succeeds.
        try (PreparedStatement statement = createStatement(sql))
        {
            return statement.execute();
        } catch (SQLException e)
        {
            // Unlike query and update, this wraps the error without adding the SQL text.
            throw new DataContextException(e);
        }
    }

    @Override
    public List<Map<String, Object>> query(String sql) throws DataContextException
    {
        try (PreparedStatement statement = createStatement(sql);
             ResultSet set = statement.executeQuery())
        {
            ResultSetMetaData metaData = statement.getMetaData();
            List<Map<String, Object>> dataList = new ArrayList<>();
            while (set.next())
            {
                Map<String, Object> data = new HashMap<>();
                // Each row becomes a new map keyed by column label, which is the alias when one is
                // given. If two columns share a label, only the later value is kept.
                for (int i = 1; i <= metaData.getColumnCount(); i++)
                {
                    data.put(metaData.getColumnLabel(i), set.getObject(i));
                }
                dataList.add(data);
            }
            return dataList;
        } catch (SQLException e)
        {
            throw new DataContextException(sql,e);
        }
    }

    @Override
    public int update(String sql) throws DataContextException
    {
        try (PreparedStatement statement = createStatement(sql))
        {
            return statement.executeUpdate();
        } catch (SQLException e)
        {
            throw new DataContextException(sql,e);
        }
    }

    @Override
    public void openSession() throws DataContextException
    {
        try
        {
            // Turning auto-commit off starts a transaction that lasts until commit or rollback
            // turns it back on.
            _connection.setAutoCommit(false);
        } catch (SQLException e)
        {
            throw new DataContextException(e);
        }
    }

    @Override
    public void commit() throws DataContextException
    {
        try
        {
            _connection.commit();
        } catch (SQLException e)
        {
            throw new DataContextException(e);
        } finally
        {
            // Auto-commit is restored in finally, so the connection leaves manual mode even when
            // commit fails. An exception thrown here replaces the one thrown by commit.
            try
            {
                _connection.setAutoCommit(true);
            } catch (SQLException e)
            {
                throw new DataContextException(e);
            }
        }
    }

    @Override
    public void rollback() throws DataContextException
    {
        try
        {
            _connection.rollback();
        } catch (SQLException e)
        {
            throw new DataContextException(e);
        } finally
        {
            try
            {
                _connection.setAutoCommit(true);
            } catch (SQLException e)
            {
                throw new DataContextException(e);
            }
        }
    }

    @Override
    public synchronized void close() throws DataContextException
    {
        try
        {
            // The null check and the reset make a second close do nothing, and synchronized stops
            // two threads from closing the connection at the same moment.
            if(_connection != null) {
                _connection.close();
                _connection = null;
            }

        } catch (SQLException e)
        {
            throw new DataContextException(e);
        }

    }

    @Override
    public boolean existEntity(String name)
    {
        // Asks the database metadata for tables whose name matches the given pattern; any returned
        // row counts as existing. A metadata error is printed and reported as false.
        try (ResultSet set = getConnection().getMetaData().getTables(null,null,name,new String[]{ "TABLE" }))
        {
           return set.next();
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps known driver class names to the codes that getType returns. An anonymous HashMap
     * subclass builds this map once for each instance.
     */
    private Map<String,Integer> types = new HashMap<String,Integer>(){{
        put("com.mysql.jdbc.Driver",0);
        put("oracle.jdbc.driver.OracleDriver",1);
        put("org.postgresql.Driver",2);
        put("org.sqlite.JDBC",3);
        put("ru.yandex.clickhouse.ClickHouseDriver",4);
    }};

    @Override
    public int getType()
    {
        // A driver that is not in the map, including a null driver, gives -1.
        if(types.containsKey(_driver)){
            return types.get(_driver);
        }
        return -1;
    }

    @Override
    public String translate(Expression exp)
    {
        // The conversion is handed to SqlScriptTranslator; the connection is not passed to it.
        return SqlScriptTranslator.visit(exp);
    }
}
