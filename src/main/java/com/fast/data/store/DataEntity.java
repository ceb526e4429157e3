/*
 * Turns Java interfaces into database access objects: build returns a dynamic proxy, and every
 * call on it goes to buildMethod. A method marked with Script gets its SQL template and binds its
 * arguments as arg0, arg1 and so on. The template is then linked to the shared helper functions
 * that init sets up, and the built text runs on either a pooled context or an open named session,
 * with the rows converted to the method's return type. A method marked with Session instead opens,
 * commits or rolls back a named session kept in a concurrent map, so later Script calls that name
 * that session share one transaction.
 */
package com.fast.data.store;

import android.support.annotation.Nullable;

import com.fast.Config;
import com.fast.ObjectPool;
import com.fast.data.DataTransform;
import com.fast.data.expression.Expression;
import com.fast.data.expression.NamedBlockExpression;
import com.fast.data.store.an.Script;
import com.fast.data.store.an.ScriptType;
import com.fast.data.store.an.Session;
import com.fast.data.store.an.SessionType;
import com.fast.log.Log;
import com.fast.tool.Safe;
import com.fast.tool.StrUtil;
import com.fast.tool.Template;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据实体
 */
public class DataEntity
{
    /**
     * The name under which buildScript registers the template function that turns an Expression
     * argument into SQL for the context in use.
     */
    public static final String ExpMethod = "exp";

    /**
     * Describes one call of a Script method: the template to build, how to run the result, and the
     * session name, which is null when the method names none.
     */
    private class ScriptMethod{
        public Template templete;
        public ScriptType type;
        public String session;
    }


    /**
     * Supplies a context for every call made outside a session; each context taken for such a call
     * is closed when the call ends.
     */
    private ObjectPool<IDataContext> _pool;
    private DataTransform _transform;
    /**
     * The root template context that holds the helper functions from init. Each script template is
     * given it as its parent before building.
     */
    private Template.TempleteContext _context;
    /**
     * Open sessions by name. session adds an entry and commit or rollback removes it; the
     * concurrent map lets different threads do this at the same time.
     */
    private Map<String, IDataContext> _sessions = new ConcurrentHashMap<>();
    private Log _log;

    /**
     * Every constructor calls init, so the helper functions exist before the first proxy call
     * builds a template.
     */
    public DataEntity(ObjectPool<IDataContext> pool)
    {
        _pool = pool;
        _transform = DataTransform.instance();
        init();
    }

    public DataEntity()
    {
        _pool = Database.builder().build();
        _transform = DataTransform.instance();
        init();
    }

    public DataEntity(String name)
    {
        _pool = Database.builder(name).build();
        _transform = DataTransform.instance();
        init();
    }

    public DataEntity(Config cfg)
    {
        _pool = Database.builder(cfg).build();
        _transform = DataTransform.instance();
        init();
    }

    public void setLogger(Log logger)
    {
        _log = logger;
    }

    public boolean existTable(String name) throws ObjectPool.PoolException, DataContextException
    {
        // The context is taken only for this check and is closed straight after by
        // try-with-resources.
        try (IDataContext context = _pool.obtain())
        {
            return context.existEntity(name);
        }
    }

    public boolean exec(ScriptManager manager) throws ScriptException, ObjectPool.PoolException, DataContextException
    {
        // Runs every script of the manager, in the order that manager.scripts gives, inside one
        // transaction. commit is reached only if no script throws, and the method returns true
        // whenever it finishes.
        try (IDataContext context = _pool.obtain())
        {
            context.openSession();
            for (String key : manager.scripts())
            {
                String script = manager.script(key);
                context.exec(script);
            }
            context.commit();
        }
        return true;
    }

    public boolean exec(ScriptManager manager, String name) throws ObjectPool.PoolException, DataContextException
    {
        try (IDataContext context = _pool.obtain())
        {
            String script = manager.script(name);
            // When the context is a DataContext, exec reports true only if the first result is a
            // result set, so a script that creates or changes data returns false here even when it
            // succeeds.
            if (context.exec(script)) {
                return true;
            }
        }
        return false;
    }

    public <T> T build(Class<T> interClass)
    {
        return build(interClass, null);
    }

    public <T> T build(Class<T> interClass, ScriptManager manager)
    {
        // Every call on the proxy goes to buildMethod, including toString, equals and hashCode. An
        // interface method with neither Script nor Session therefore ends in an unsupported call
        // error.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{interClass}, (o, method, objects) -> {
            try
            {
                return buildMethod(manager, method, objects);
            } catch (Exception e)
            {
                Class<?>[] exceptionTypes = method.getExceptionTypes();
                for (Class<?> exceptionType : exceptionTypes)
                {
                    // An exception is rethrown unchanged only when its class exactly equals a
                    // declared exception type. A subclass of a declared type, or any undeclared
                    // exception, is wrapped in a RuntimeException; for example, a
                    // DataContextException from a method that declares it passes through
                    // unchanged.
                    if (exceptionType.equals(e.getClass()))
                    {
                        throw e;
                    }
                }
                throw new RuntimeException("call method " + method + " failed", e);
            }
        });
    }

    public void session(String name) throws ObjectPool.PoolException, DataContextException
    {
        // The context stays open in the map until commit or rollback is called with the same name.
        // An existing session under that name is replaced in the map.
        IDataContext context = _pool.obtain();
        context.openSession();
        _sessions.put(name, context);
    }

    public void session(String name, Runnable runnable) throws ObjectPool.PoolException, DataContextException
    {
        try
        {
            session(name);
            runnable.run();
            commit(name);
        } catch (DataContextException | RuntimeException e)
        {
            rollback(name);
            throw e;
        }
    }

    public void commit(String name) throws DataContextException
    {
        // The entry is removed before committing, so a second commit or rollback with the same
        // name finds nothing and does nothing. The context is closed once its transaction ends.
        IDataContext context = _sessions.remove(name);
        if (context != null){
            context.commit();
            context.close();
        }

    }

    public void rollback(String name) throws DataContextException
    {
        IDataContext context = _sessions.remove(name);
        if (context != null){
            context.rollback();
            context.close();
        }
    }

    private void log(String msg)
    {
        if (_log != null)
        {
            _log.i(msg);
        }
    }

    private void init()
    {

        _context = new Template.TempleteContext();
        // cat joins an iterable using the separator given as the second argument. A blank result,
        // such as the one from an empty list, is returned as -1 instead of empty text.
        _context.register("cat", (context, methodContext) -> {
            Iterable iterable = methodContext.arg(0, null);
            String mid = methodContext.arg(1, null);
            if (iterable == null || mid == null) {
                throw new RuntimeException("cat method parameters name is null or mid is null");
            }
            StringBuilder builder = new StringBuilder();
            StrUtil.join(builder, iterable, mid);
            String res = builder.toString();
            if (res.trim().equals("")) {
                return "-1";
            }
            return res;
        });
        // The function registered under the empty name picks a value and writes it as an SQL
        // literal. With two arguments, the second replaces a null first one; with three, the
        // second is used when hasArg(0) holds and the third otherwise.
        _context.register("", (context, methodContext) -> {
            Object value =  methodContext.arg(0, null);
            if (methodContext.argCount() == 2) {
                Object def = methodContext.arg(1, null);
                if (value == null) {
                    value = def;
                }
            }
            else if (methodContext.argCount() == 3) {
                if (methodContext.hasArg(0)) {
                    value = methodContext.arg(1, null);
                }
                else {
                    value = methodContext.arg(2, null);
                }
            }

            // Strings and Dates are quoted, and a Date is written in its toString form; for
            // example, O'Brien becomes 'O''Brien'. Every other value, including null, goes in
            // unquoted through String.valueOf, so null becomes the text null.
            if (value instanceof  String || value instanceof Date) {
                // quotes inside the literal are doubled so the value cannot end it early
                return "'" + String.valueOf(value).replace("'", "''") + "'";
            }
            return String.valueOf(value);
        });
        // fill selects its value the same way but returns the raw value, so the value goes into
        // the SQL without quotes.
        _context.register("fill", (context, methodContext) -> {

            Object value =  methodContext.arg(0, null);
            if (methodContext.argCount() == 2) {
                Object def = methodContext.arg(1, null);
                if (value == null ) {
                    value = def;
                }
            }
            else if (methodContext.argCount() == 3) {
                if (methodContext.hasArg(0)) {
                    value = methodContext.arg(1, null);
                }
                else {
                    value = methodContext.arg(2, null);
                }
            }
            return value;

        });

    }

    @Nullable
    private Object buildMethod(ScriptManager manager, Method method, Object[] objects) throws ScriptException, DataContextException, IllegalAccessException, InstantiationException, ObjectPool.PoolException
    {
        // Only methods marked with Script build SQL; every other method goes to execSession.
        Script script = method.getAnnotation(Script.class);
        if (script != null)
        {
            // A new ScriptMethod is made on each call, so an inline template is compiled again
            // every time.
            ScriptMethod m = getScript(manager, method, script);
            // The loop runs over the declared parameter count, so a method with no arguments never
            // touches objects, which the proxy passes as null in that case. The index i counts
            // every parameter, so an Expression in position 0 still leaves the next value named
            // arg1.
            int count = method.getParameterTypes().length;
            for (int i = 0; i < count; i++)
            {
                Object value = objects[i];
                if (value instanceof Expression){
                    bindExpressionArg(m.templete.context(), (Expression) value);
                    continue;
                }
                bindArg(m.templete.context(), "arg" + i, value);
            }
            // Setting the shared root as parent is what makes cat, fill and the empty-name
            // function visible to this template.
            m.templete.context().parent(_context);
            return exec(method, m);
        }
        else
        {
            return execSession(method, objects);
        }
    }

    private void bindExpressionArg(Template.TempleteContext context, Expression value) {
        // Only a NamedBlockExpression binds anything, binding each of its blocks under its own
        // key. Any other Expression argument is neither bound nor given an argN name.
        if (value instanceof NamedBlockExpression) {
            for (Map.Entry<String, Expression> entry :  ((NamedBlockExpression) value).getBlocks().entrySet()) {
                context.bind(entry.getKey(), entry.getValue());
            }
        }
    }

    private Object execSession(Method method, Object[] objects) throws ObjectPool.PoolException, DataContextException
    {
        Session session = method.getAnnotation(Session.class);
        if (session != null)
        {
            // A session method must take exactly one String, the session name, and it must not be
            // null. Each failed check is reported as a RuntimeException.
            if (method.getParameterTypes().length != 1)
            {
                throw new RuntimeException("The session method must be and has only one addParameter");
            }
            if (!method.getParameterTypes()[0].equals(String.class))
            {
                throw new RuntimeException("The session method addParameter is not the string type");
            }
            if (objects[0] == null) {
                throw new RuntimeException("The session method addParameter is null");
            }
            // Any SessionType other than Open or Commit is treated as a rollback.
            if (session.value() == SessionType.Open)
            {
               session((String) objects[0]);
            }
            else if (session.value() == SessionType.Commit)
            {
                commit((String) objects[0]);
            }
            else
            {
                rollback((String) objects[0]);
            }
            return null;
        }
        else
        {
            throw new RuntimeException("Unsupported method calls");
        }
    }

    private ScriptMethod getScript(ScriptManager manager, Method method, Script script) throws ScriptException
    {
        // The default lookup name is the simple name of the declaring interface, a dot, and the
        // method name; for example, method findAll of interface UserDao gives UserDao.findAll.
        String name = method.getDeclaringClass().getSimpleName() + "." + method.getName();
        ScriptMethod m = new ScriptMethod();
        m.type = ScriptType.None;

        if (script != null)
        {
            String value = script.value().trim();
            if (!Safe.isEmpty(value))
            {
                m.type = script.type();
                // A value that starts with @ names a script held by the manager instead of inline
                // SQL; for example, @users.list looks up users.list.
                if (value.startsWith("@"))
                {
                    name = script.value().substring(1);
                } else
                {
                    m.templete = Template.compile(value);
                }
            }
            // An empty session name means no session and is stored as null.
            m.session = "".equals(script.session()) ? null : script.session();
        }
        if (m.templete == null)
        {
            // Without an inline template a manager is required, so a null manager, which
            // build(Class) passes, makes the call fail here.
            if (manager == null || Safe.isEmpty(name)) {
                throw new ScriptException("script manager is null or script name is empty");
            }
            m.templete = manager.templete(name);
        }
        return m;
    }

    private IDataContext getSessionContext(ScriptMethod method)
    {
        return _sessions.get(method.session);
    }

    @Nullable
    private Object exec(Method method, ScriptMethod m) throws DataContextException, IllegalAccessException, InstantiationException, ObjectPool.PoolException
    {
        // With no session, a pooled context is used and closed after the call.
        if (m.session == null)
        {
            try (IDataContext context = _pool.obtain())
            {
                String script = buildScript(m, context);
                return execScript(method, m.type, script, context);
            }
        }
        else
        {
            IDataContext sessionContext = getSessionContext(m);
            // A named session that was never opened, or has already ended, falls back to a
            // separate pooled context, so the statement runs outside any transaction with that
            // name.
            if (sessionContext == null)
            {
                try (IDataContext context = _pool.obtain())
                {
                    String script = buildScript(m, context);
                    return execScript(method, m.type, script, context);
                }
            }
            // An open session's context is used without being closed; it stays with the session
            // until commit or rollback.
            String script = buildScript(m, sessionContext);
            return execScript(method, m.type, script, sessionContext);
        }
    }

    private String buildScript(ScriptMethod m, IDataContext context)
    {
        // exp is registered again on every build so that its translation uses the context chosen
        // for this call. It translates an Expression first argument; failing that, it writes the
        // second argument as text, and otherwise it gives empty text.
        m.templete.context().register(ExpMethod, (templeteContext, methodContext) -> {
            Expression exp = methodContext.arg(0, null);
            if (exp != null) {
                return context.translate(exp);
            }
            Object arg = methodContext.arg(1, null);
            if (arg != null) {
                return String.valueOf(arg);
            }
            return "";
        });
        String script = m.templete.build();
        // Trimming matters because analyzeScriptType checks the start of the text, and leading
        // spaces would stop it from matching select or insert.
        script = script.trim();
        log("exec sql [ " + script + " ]");
        return script;
    }

    @Nullable
    private Object execScript(Method method, ScriptType type, String script, IDataContext context) throws DataContextException, IllegalAccessException, InstantiationException
    {
        // An explicit type from the annotation takes priority; only None is guessed from the SQL.
        if (type == ScriptType.None)
        {
            type = analyzeScriptType(type, script);
        }
        if (type == ScriptType.Query)
        {
            List<Map<String, Object>> queryResult = context.query(script);
            return transform(queryResult, method.getGenericReturnType());
        }
        else if (type == ScriptType.Update)
        {

            int res = context.update(script);
            // The update result is converted to the return type. An int or Integer gets the
            // affected row count, and a boolean or Boolean gets true when at least one row
            // changed, so 0 rows gives false. Any other return type gets null.
            if (method.getReturnType().equals(int.class) || method.getReturnType().equals(Integer.class))
            {
                return res;
            }
            if (method.getReturnType().equals(boolean.class) || method.getReturnType().equals(Boolean.class))
            {
                return res > 0;
            }
            return null;
        }
        else if (type == ScriptType.Exec)
        {
            boolean res = context.exec(script);
            if (method.getReturnType().equals(boolean.class) || method.getReturnType().equals(Boolean.class))
            {
                return res;
            }
            return null;
        }
        else{
            // Any type still unresolved runs through exec, such as a script that starts with
            // Select in mixed case or with the word with.
            boolean res = context.exec(script);
            if (method.getReturnType().equals(boolean.class) || method.getReturnType().equals(Boolean.class))
            {
                return res;
            }
        }
        return null;
    }

    private ScriptType analyzeScriptType(ScriptType type, String script)
    {
        // Only all-lowercase or all-uppercase keywords match, so SELECT and select match but
        // Select does not. Text that matches nothing keeps the type passed in.
        if (script.startsWith("select") || script.startsWith("SELECT"))
        {
            type = ScriptType.Query;
        }
        else if (script.startsWith("insert") || script.startsWith("INSERT") || script.startsWith("update") ||
                script.startsWith("UPDATE") || script.startsWith("delete") || script.startsWith("DELETE"))
        {
            type = ScriptType.Update;
        }
        else if (script.startsWith("create") || script.startsWith("CREATE"))
        {
            type = ScriptType.Exec;
        }
        return type;
    }

    private Object transform(List<Map<String, Object>> queryResult, Type returnType) throws IllegalAccessException, InstantiationException
    {
        // For a plain class return type, boolean reports whether any row came back and int gives
        // the row count. Any other class gets null when there are no rows; otherwise it gets a new
        // instance filled from the first row only, and later rows are ignored.
        if (returnType instanceof Class)
        {
            if (returnType.equals(Boolean.class) || returnType.equals(boolean.class))
            {
                return queryResult.size() > 0;
            }
            else if (returnType.equals(Integer.class) || returnType.equals(int.class))
            {
                return queryResult.size();
            }
            if (queryResult.size() <= 0)
            {
                return null;
            }
            Object obj = ((Class) returnType).newInstance();
            _transform.from(queryResult.get(0), obj);
            return obj;
        }
        else if (returnType instanceof ParameterizedType)
        {
            ParameterizedType ptype = (ParameterizedType) returnType;
            if (com.fast.tool.Type.isSub((Class) ptype.getRawType(), Collection.class))
            {
                Class<?> host = (Class) ptype.getRawType();
                Class<?> ele = (Class) ptype.getActualTypeArguments()[0];
                Collection list;
                // Interfaces count as abstract for Modifier, so List<User> gets an ArrayList. A
                // concrete collection class is created through its no-argument constructor, then
                // filled with the rows converted to the element type.
                if (Modifier.isAbstract(host.getModifiers()))
                {
                    list = new ArrayList<>();
                }
                else
                {
                    list = (Collection) host.newInstance();
                }
                _transform.from(queryResult, list, ele);
                return list;
            }
        }
        // Any other return type, such as a parameterized Map, is rejected.
        throw new IllegalAccessException(("not suppert return type " + returnType));
    }

    private void bindArg(Template.TempleteContext context, String name, Object value)
    {
        // A null argument is left unbound rather than bound as null, so the template sees no value
        // under that argN name.
        if (value != null)
        {
            context.bind(name, value);
        }
    }
}
