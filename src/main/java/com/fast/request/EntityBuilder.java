/*
 * Turns an annotated interface into a dynamic proxy whose method calls become requests run by an
 * Executor. InterfaceBuilder reads the Interface annotation, Setup-marked annotations and
 * Parameters of the interface and of each declared method into an InterfaceContext that holds one
 * MethodContext per method. On each call the proxy takes a fresh Executor from the creator and
 * feeds it parameters, setups, the HTTP method, header arguments and a URL built from the method's
 * uri template. It then lets an optional EntityInjector adjust the executor, converts it to the
 * method's return type, attaches any body argument and returns the executed result.
 */
package com.fast.request;

import com.fast.IObjectCreator;
import com.fast.request.an.Body;
import com.fast.request.an.Header;
import com.fast.request.an.Interface;
import com.fast.request.an.Parameter;
import com.fast.request.an.Parameters;
import com.fast.request.an.Query;
import com.fast.request.an.Setup;
import com.fast.request.an.Value;
import com.fast.request.executors.Executor;
import com.fast.tool.Template;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class EntityBuilder {
    /**
     * Supplies a new Executor for every proxied call; it must be set before the proxy is used, or
     * creator().instance() throws NullPointerException.
     */
    private IObjectCreator<Executor> _creator;
    /**
     * Callback that is handed each call's executor after the URL, method and parameters are set
     * and before conversion; url() and parameter() work only inside onInject, once executor(...)
     * has been called.
     */
    public abstract static class EntityInjector {
        private Executor _executor;
        void executor(Executor executor) {
            _executor = executor;
        }
        public abstract void onInject();
        public String url() {
            return _executor.url();
        }
        /**
         * Goes through the same executor.parameter call used for Parameters and header arguments,
         * and runs after them.
         */
        public EntityInjector parameter(String name,String value) {
            _executor.parameter(name, value);
            return this;
        }
    }
    public void creator(IObjectCreator<Executor> creator) {
        _creator = creator;
    }
    public  IObjectCreator<Executor> creator() {
        return _creator;
    }
    public abstract <T> T build(Class<T> inter,EntityInjector injector) throws RequestException;
    
    /**
     * Interface-level data read once per build: uri and baseUri from Interface, Setup values keyed
     * by annotation simple name, Parameters, and the MethodContext of each declared method keyed
     * by its reflected Method. The getters return the live maps, which InterfaceBuilder fills
     * directly.
     */
    static class InterfaceContext {
        private String _uri;
        private String _baseUri;
        public String getBaseUri() {
            return _baseUri;
        }
        public void setBaseUri(String _baseUri) {
            this._baseUri = _baseUri;
        }
        private Map<String, Object> _cfg = new HashMap<>();
        private Map<String, String> _params = new HashMap<>();
        private Map<Method, MethodContext> _methodContexts = new HashMap<>();
        public  Map<Method, MethodContext> getMethodContexts() {
            return _methodContexts;
        }
        
        public MethodContext getMethodContext(Method m) {
            return _methodContexts.get(m);
        }
        
        public String getUri() {
            return _uri;
        }

        public  Map<String, Object> getConfigs() {
            return _cfg;
        }
        public  Map<String, String> getParameters() {
            return _params;
        }
        public void setUri(String _uri) {
            this._uri = _uri;
        }

    }
    /**
     * Maps annotation names to argument positions for one method; a body index of -1 means no
     * parameter carries Body.
     */
    static class RunContext {
        private Map<String, Integer> _headers = new HashMap<>();
        private Map<String, Integer> _values = new HashMap<>();
        private Map<String, Integer> _querys = new HashMap<>();
        private int _bodyIndex = -1;
        public RunContext() {

        }

        public void header(String name, Integer arg) {
            _headers.put(name, arg);
        }

        public void value(String name, Integer arg) {
            _values.put(name, arg);
        }

        public void query(String name, Integer arg) {
            _querys.put(name, arg);
        }

        public void body(Integer arg) {
            _bodyIndex = arg;
        }

        /**
         * Each recorded name is resolved to the argument at its stored position; for a method
         * without parameters the proxy passes null args, but then nothing is recorded and args is
         * never indexed.
         */
        public Map<String, Object> headers(Object[] args) {
            Map<String, Object> map = new HashMap<>();
            for (String key : _headers.keySet()) {
                map.put(key, args[_headers.get(key)]);
            }
            return map;
        }

        public Map<String, Object> values(Object[] args) {
            Map<String, Object> map = new HashMap<>();
            for (String key : _values.keySet()) {
                map.put(key, args[_values.get(key)]);
            }
            return map;
        }

        public Map<String, Object> querys(Object[] args) {
            Map<String, Object> map = new HashMap<>();
            for (String key : _querys.keySet()) {
                map.put(key, args[_querys.get(key)]);
            }
            return map;
        }

        /**
         * Checking -1 first keeps a null args array from being indexed when there is no Body
         * parameter.
         */
        public Object body(Object[] args) {
            if (_bodyIndex == -1) {
                return null;
            }
            return args[_bodyIndex];
        }
    }

    /**
     * Per-method data: the uri template, the name bound as "name", the HTTP type, Setup values and
     * Parameters; the URI template is compiled on the first request and reused afterwards.
     */
    static class MethodContext {
        private String _uri;
        private String _name;
        private String _type;
        private Map<String, Object> _cfg = new HashMap<>();
        private Map<String, String> _params = new HashMap<>();
        private Template _uriBuilder;
        public String getName() {
            return _name;
        }

        public void setName(String _name) {
            this._name = _name;
        }

        public String getType() {
            return _type;
        }

        public void setType(String _type) {
            this._type = _type;
        }
        public String getUri() {
            return _uri;
        }

        public void setUri(String _uri) {
            this._uri = _uri;
        }

        public Map<String, Object> getConfigs() {
            return _cfg;
        }
        public Map<String, String> getParameters() {
            return _params;
        }
        /**
         * Binds "name", then the value arguments, then the query arguments into the template, so a
         * query whose name equals a value name wins inside the template, and then appends the
         * queries.
         */
        public String getRequestUri(Method m, Map<String, Object> args, Map<String, Object> querys) {
            if (_uriBuilder == null) {
                _uriBuilder = Template.compile(getUri());
            }
            _uriBuilder.context().bind("name", getName());
            _uriBuilder.context().bindAll(args);
            _uriBuilder.context().bindAll(querys);
            String url = _uriBuilder.build();
            // With queries {a=1, b=2} and url "/x", the result is "/x?a=1&b=2" in HashMap order;
            // values are URL-encoded. A url that already has a query gets "&" before the appended
            // pairs.
            if (querys.size() > 0) {
                if (!url.contains("?")) {
                    url += "?";
                } else if (!url.endsWith("?") && !url.endsWith("&")) {
                    url += "&";
                }
                Iterator<Map.Entry<String, Object>> iterator = querys.entrySet().iterator();
                // next() cannot fail here, because the map was checked to be non-empty; keys are
                // written as given, and a null value becomes the text "null".
                Map.Entry<String, Object> entry = iterator.next();
                StringBuilder builder = new StringBuilder();
                builder.append(entry.getKey() + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
                while (iterator.hasNext()) {
                    entry = iterator.next();
                    builder.append("&");
                    builder.append(entry.getKey() + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
                }
                url = url + builder.toString();
            }
            return url;
        }
        /**
         * Rebuilt on every call; a parameter with several of the listed annotations is registered
         * under each of them.
         */
        public RunContext getRunContext(Method m) {
            RunContext context = new RunContext();
            Annotation[][] anArray = m.getParameterAnnotations();
            for (int i = 0; i < anArray.length; i++) {
                if (anArray[i].length > 0) {
                    for (Annotation annotation : anArray[i]) {
                        if (annotation instanceof Header) {
                            // i is the parameter's position, which is also its index in the args
                            // array the proxy receives.
                            context.header(((Header) annotation).value(), i);
                        } else if (annotation instanceof Value) {
                            context.value(((Value) annotation).value(), i);
                        } else if (annotation instanceof Query) {
                            context.query(((Query) annotation).value(), i);
                        } else if (annotation instanceof Body) {
                            // If several parameters carry Body, the last one wins, because
                            // positions are scanned in ascending order.
                            context.body(i);
                        }
                    }
                }
            }
            return context;
        }

    }
    /**
     * Builds a new InterfaceContext on every build call; nothing is cached between proxies.
     */
    public static class InterfaceBuilder extends EntityBuilder{
        /**
         * Throws RequestException when the class has no Interface annotation; only methods
         * declared directly on it get a MethodContext.
         */
        private InterfaceContext getContext(Class<?> cls) throws RequestException {
            InterfaceContext context = new InterfaceContext();
            Interface inter = cls.getAnnotation(Interface.class);
            if (inter == null) {
                throw new RequestException("not found Interface on " + cls);
            }
            context.setUri(inter.uri());
            context.setBaseUri(inter.baseUri());
            initClassSetup(cls, context);
            initClassParameters(cls, context);
            for (Method m : cls.getDeclaredMethods()) {
                context.getMethodContexts().put(m, getMethodContext(context, m));
            }
            return context;
        }
        private void initClassParameters(Class<?> cls, InterfaceContext context) {
            Parameters params = cls.getAnnotation(Parameters.class);
            if(params != null) {
                for(Parameter param : params.value()) {
                    context.getParameters().put(param.name(), param.value());
                }
            }
        }
        private void initClassSetup(Class<?> cls, InterfaceContext context) {
            Annotation[] asArray = cls.getDeclaredAnnotations();
            for (Annotation cfg : asArray) {
                // Only annotations whose type is itself marked with Setup count; the value stored
                // under the type's simple name is whatever value() returns.
                if (cfg.annotationType().getAnnotation(Setup.class) != null) {
                    try {
                        context.getConfigs().put(cfg.annotationType().getSimpleName(),
                                cfg.annotationType().getMethod("value").invoke(cfg));
                    } catch (Exception e) {
                        // A Setup annotation without a value() method is reported on stderr and
                        // skipped, and building continues.
                        e.printStackTrace();
                    }

                }
            }
        }
        private MethodContext getMethodContext(InterfaceContext context, Method m) {
            MethodContext method = new MethodContext();
            com.fast.request.an.Method annotation = m.getAnnotation(com.fast.request.an.Method.class);
            if ("".equals(annotation.path())) {
                method.setUri(context.getUri());
            } else {
                method.setUri(annotation.path());
            }
            if(!"".equals(context.getBaseUri())) {
                method.setUri(context.getBaseUri() + method.getUri());
            }
            if (!"".equals(annotation.uri())) {
                method.setUri(annotation.uri());
            }
            if ("".equals(annotation.name())) {
                method.setName(m.getName());
            } else {
                method.setName(annotation.name());
            }
            // An empty type leaves the type null, and setupCaller then uses GET.
            if (!"".equals(annotation.type())) {
                method.setType(annotation.type());
            }
            // Method setups and parameters are kept apart from the class ones; setupCaller applies
            // them after the class values.
            initMethodSetup(m, method);
            initMethodParameters(m, method);
            return method;
        }
        private void initMethodParameters(Method m, MethodContext method) {
            Parameters params = m.getAnnotation(Parameters.class);
            if(params != null) {
                for(Parameter param : params.value()) {
                    method.getParameters().put(param.name(), param.value());
                }
            }
        }
        /**
         * Same rule as the class setup: only Setup-marked annotations count, stored under their
         * simple name, and one whose value() call fails is printed and skipped.
         */
        private void initMethodSetup(Method m, MethodContext method) {
            Annotation[] asArray = m.getAnnotations();
            for (Annotation cfg : asArray) {
                if (cfg.annotationType().getAnnotation(Setup.class) != null) {
                    try {
                        method.getConfigs().put(cfg.annotationType().getSimpleName(),
                                cfg.annotationType().getMethod("value").invoke(cfg));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        @SuppressWarnings("unchecked")
        @Override
        public <T> T build(Class<T> inter,EntityInjector injector) throws RequestException {
            // Built once here and shared by every call made through the returned proxy.
            InterfaceContext context = getContext(inter);
            // Methods the interface does not declare, such as toString, have no MethodContext;
            // equals, hashCode and toString go by the proxy's identity.
            return (T) Proxy.newProxyInstance(inter.getClassLoader(), new Class[] {inter}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Object methods are answered locally without creating an executor, so equals
                    // compares identity and toString gives the interface name, "@" and the
                    // identity hash in hex.
                    if (method.getDeclaringClass() == Object.class) {
                        if (method.getName().equals("equals"))
                            return proxy == args[0];
                        if (method.getName().equals("hashCode"))
                            return System.identityHashCode(proxy);
                        return inter.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                    }
                    MethodContext mContext = context.getMethodContext(method);
                    // A new executor per call, so request state does not carry over from one call
                    // to the next.
                    Executor executor = creator().instance();
                    setupCaller(method, args, mContext, executor);
                    // The injector runs after setupCaller and before convert, so it sees the final
                    // URL and its parameters go into this request.
                    if(injector != null) {
                        injector.executor(executor);
                        injector.onInject();
                    }
                    Executor converted = executor.convert(method.getReturnType());
                    // The body goes through the converting executor, so it reaches the request as
                    // a stream.
                    Object body = mContext.getRunContext(method).body(args);
                    if (body != null) {
                        converted.content(body);
                    }
                    return converted.execute().result();
                }

                // Order of writes: class parameters, method parameters, class setups, method
                // setups, HTTP method, header arguments, then the URL, so for the same key the
                // later write comes last.
                private void setupCaller(Method method, Object[] args, MethodContext mContext, Executor executor)
                        throws ConvertException {
                    for(String key : context.getParameters().keySet()) {
                        executor.parameter(key, context.getParameters().get(key));
                    }
                    for(String key : mContext.getParameters().keySet()) {
                        executor.parameter(key, mContext.getParameters().get(key));
                    }
                    for (String key : context.getConfigs().keySet()) {
                        executor.setup(key, context.getConfigs().get(key));
                    }
                    for (String key : mContext.getConfigs().keySet()) {
                        executor.setup(key, mContext.getConfigs().get(key));
                    }
                    // The RunContext is rebuilt from annotations here, and again in invoke for the
                    // body.
                    RunContext runContext = mContext.getRunContext(method);
                    if (mContext.getType() == null || "".equals(mContext.getType())) {
                        executor.method("GET");
                    } else {
                        executor.method(mContext.getType());
                    }

                    // header values come from the annotated call arguments
                    Map<String, Object> headers = runContext.headers(args);
                    for (String key : headers.keySet()) {
                        Object header = headers.get(key);
                        // A null header argument is passed on as null, not as the text "null".
                        executor.parameter(key, header == null ? null : header.toString());
                    }
                    String uri = mContext.getRequestUri(method, runContext.values(args), runContext.querys(args));
                    executor.url(uri);
                }
            });
        }

    }
}
