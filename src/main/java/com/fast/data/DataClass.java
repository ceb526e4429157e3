/*
 * Builds objects for a given interface as dynamic proxies whose getters and setters read and write
 * a per-proxy map of property values, with checks run before each value is stored. newInstance
 * creates a proxy whose handler maps a method name such as getName, isName or setName to the
 * property key name. A setter runs the checks registered through addVerifier for that property
 * first, then the checks built from the setter's annotations, and stores the value only if all
 * pass. The registered and annotation checks live on the DataClass and are shared by every proxy
 * it creates, while each proxy keeps its own value map.
 */
package com.fast.data;

import com.fast.data.as.VerfifyNull;
import com.fast.data.as.VerifyRegex;
import com.fast.tool.Safe;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class DataClass<T> {
    public static <T> DataClass<T> instance( final Class<T> cls ) {
        return new DataClass<T>( cls );
    }

    public static <T> DataClass<T> instance( final ClassLoader loader, final Class<T> cls ) {
        return new DataClass<T>( loader, cls );
    }

    /**
     * Method names that getPropertyName refuses to turn into a property, so it returns null for
     * them.
     */
    private final static Set<String> NonProperties = new HashSet<String>() {
        {
            add( "getClass" );
        }
    };

    public static class VerifyException extends Exception {
        public VerifyException( final String message ) {
            super( message );
        }
    }

    /**
     * A single check on a property value; message() is the text put into the VerifyException when
     * verify returns false.
     */
    public interface VerifyHandler {
        boolean verify( final Object value );

        String message();
    }

    /**
     * Each proxy gets its own handler, so each proxy has its own map of property name to value.
     */
    public abstract static class MapHandler implements InvocationHandler {
        private Map<String, Object> _values = new HashMap<String, Object>();

        /**
         * Returns the live field, not a copy, so writes through it change what the getters return
         * and skip every check.
         */
        public Map<String, Object> values() {
            return _values;
        }
    }

    public DataClass( final ClassLoader loader, final Class<T> cls ) {
        _loader = loader;
        _cls = cls;
    }

    /**
     * Uses the class loader that loaded DataClass itself, not the one that loaded cls.
     */
    public DataClass( final Class<T> cls ) {
        _loader = getClass().getClassLoader();
        _cls = cls;
    }

    /**
     * The handler is stored under the property name through Safe.addListItem; verify(String,
     * Object) later reads _handlers by that name as a list and tries each entry in turn.
     */
    public void addVerifier( final String name, final VerifyHandler handler ) {
        Safe.addListItem( _handlers, name, handler );
    }

    /**
     * Returns the first registered handler that rejects the value, or null when all pass or none
     * is registered for the name.
     */
    private VerifyHandler verify( final String name, final Object value ) {
        List<VerifyHandler> handlers = _handlers.get( name );
        if ( handlers != null ) {
            for ( VerifyHandler handler : handlers ) {
                if ( !handler.verify( value ) ) {
                    return handler;
                }
            }
        }
        return null;
    }

    /**
     * Builds one check per VerfifyNull or VerifyRegex annotation on the method, in the order
     * getAnnotations returns them; other annotations are ignored and an unannotated method yields
     * an empty list.
     */
    private List<VerifyHandler> getVerifyHandlers( final Method method ) {
        Annotation[] annotations = method.getAnnotations();
        List<VerifyHandler> list = new ArrayList<VerifyHandler>();
        if ( annotations != null ) {
            for ( Annotation annotation : annotations ) {
                if ( annotation instanceof VerfifyNull ) {
                    list.add( new NotNullVerifyHandler( ( (VerfifyNull) annotation ).message() ) );
                }
                else if ( annotation instanceof VerifyRegex ) {
                    list.add( new RegexVerifyHandler( ( (VerifyRegex) annotation ).value(), ( (VerifyRegex) annotation ).message() ) );
                }
            }
        }
        return list;
    }

    private VerifyHandler verify( final String name, final Method method, final Object value ) {
        List<VerifyHandler> verifyHandlers = _methodHandlers.get( method );
        // The annotation checks are built once per setter and kept in _methodHandlers; an empty
        // list is cached too, so later calls skip the reflection.
        if ( verifyHandlers == null ) {
            _methodHandlers.put( method, verifyHandlers = getVerifyHandlers( method ) );
        }
        for ( VerifyHandler handler : verifyHandlers ) {
            if ( !handler.verify( value ) ) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Gives the value map behind a proxy made by newInstance; returns null for null, for any
     * non-proxy object and for a proxy whose handler is not a MapHandler.
     */
    public Map<String, Object> values(Object object){
        if(object == null){
            return null;
        }

        if(java.lang.reflect.Proxy.isProxyClass(object.getClass())){
            InvocationHandler invocationHandler = java.lang.reflect.Proxy.getInvocationHandler(object);  
            if(invocationHandler instanceof MapHandler){
                return ((MapHandler) invocationHandler).values();
            }
        }
        return null;
    }
    
    /**
     * The proxy implements only _cls, and each call goes through invoke, which dispatches on the
     * method name alone.
     */
    public T newInstance() {
        return (T) java.lang.reflect.Proxy.newProxyInstance( _loader
                , new Class[]{_cls}
                , new MapHandler() {
                    @Override
                    public Object invoke( final Object proxy, final Method method, final Object[] args ) throws Throwable {
                        // Prefixes are tested in this order, so any method whose name starts with
                        // get or is is treated as a getter before the equals, hashCode and set
                        // checks run.
                        if ( method.getName().startsWith( "get" ) ) {
                            return execGetMethod( method, "get" );
                        }
                        if ( method.getName().startsWith( "is" ) ) {
                            return execGetMethod( method, "is" );
                        }
                        // equals and hashCode go by the proxy's identity; any other call, including
                        // toString, falls through and returns null.
                        if ( method.getName().equals( "equals" ) && method.getParameterCount() == 1 ) {
                            return proxy == args[0];
                        }
                        if ( method.getName().equals( "hashCode" ) && method.getParameterCount() == 0 ) {
                            return System.identityHashCode( proxy );
                        }
                        if ( method.getName().startsWith( "set" ) ) {
                            execSetMethod( method, args );
                        }
                        return null;
                    }

                    private Object execGetMethod( final Method method, final String prefix ) {
                        String property = getPropertyName( method, prefix );
                        if ( !method.getReturnType().equals( Void.class ) ) {
                            Object value = values().get( property );
                            // An unset primitive property reads as its type's default, such as 0.
                            if ( value == null && method.getReturnType().isPrimitive() ) {
                                // A one-element array of the primitive type starts filled with
                                // that type's default, so element 0 reads back boxed, for example
                                // 0 for int and false for boolean.
                                return java.lang.reflect.Array.get( java.lang.reflect.Array.newInstance( method.getReturnType(), 1 ), 0 );
                            }
                            return value;
                        }
                        else {
                            throw new RuntimeException( "The method must have a return addParameter" );
                        }
                    } 
                    // A rejected value is never stored, so the property keeps its previous value;
                    // a VerifyException is thrown only when the setter declares it, otherwise the
                    // rejection passes silently.
                    private void execSetMethod( final Method method, final Object[] args ) throws VerifyException {
                        String property = getPropertyName( method, "set" );
                        if ( method.getParameterTypes().length == 1 ) {
                            //verify
                            VerifyHandler handler = verify( property, args[0] );
                            // The annotation checks run only when every registered check for the
                            // property has passed.
                            if ( handler == null ) {
                                handler = verify( property, method, args[0] );
                            }
                            if ( handler == null ) {
                                //save in cache
                                values().put( property, args[0] );
                            }
                            else {
                                // The thrown message is the one from the first handler that
                                // failed.
                                if ( hasVerifyException( method ) ) {
                                    throw new VerifyException( handler.message() );
                                }
                            }
                        }
                        else {
                            throw new RuntimeException( "The method must have and only one addParameter" );
                        }
                    }
                } );
    }

    private boolean hasVerifyException( final Method method ) {
        Class<?>[] exceptionTypes = method.getExceptionTypes();
        if ( exceptionTypes != null ) {
            for ( Class<?> cls : exceptionTypes ) {
                if(cls.equals(VerifyException.class)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops the first matching prefix and lowers the next character by the gap between 'A' and
     * 'a'; for getUserName with get the array gets 8 chars, 'U' becomes 'u' and the 7 chars
     * serName are copied after it, giving userName.
     */
    private String getPropertyName( final Method method, final String ... prefixes ) {
        String name = method.getName();
        if ( NonProperties.contains( name ) ) {
            return null;
        }
        for ( String item : prefixes ) {
            // A name that equals the prefix, such as get alone, has no property part and skips to
            // the next prefix.
            if ( name.startsWith( item ) && !name.equals( item ) ) {
                char[] propertyName = new char[name.length() - item.length()];
                char[] src = name.toCharArray();
                propertyName[0] = (char) ( name.charAt( item.length() ) - 'A' + 'a' );
                System.arraycopy( src, item.length() + 1, propertyName, 1, propertyName.length - 1 );
                return new String( propertyName );
            }
        }
        return null;
    }

    private ClassLoader _loader;
    private Class<T> _cls;

    /**
     * Declared as an inner class, so each instance is bound to a DataClass, as getVerifyHandlers
     * creates them.
     */
    public class RegexVerifyHandler implements VerifyHandler {
        private String  _message;
        private Pattern _pattern;

        public RegexVerifyHandler( final String regex, final String message ) {
            _message = message;
            _pattern = Pattern.compile( regex );
        }

        @Override
        public boolean verify( final Object value ) {
            // find() accepts a match anywhere in the text unless the pattern is anchored;
            // String.valueOf turns null into the text null, which is what gets matched.
            return _pattern.matcher( String.valueOf( value ) ).find();
        }

        @Override
        public String message() {
            return _message;
        }
    }

    /**
     * Rejects only null; any other value, including an empty string, passes.
     */
    public class NotNullVerifyHandler implements VerifyHandler {
        private String _message;

        public NotNullVerifyHandler( final String message ) {
            _message = message;
        }

        @Override
        public boolean verify( final Object value ) {
            return value != null;
        }

        @Override
        public String message() {
            return _message;
        }
    }

    /**
     * Registered checks keyed by property name, filled by addVerifier and shared by all proxies
     * from this DataClass.
     */
    private Map<String, List<VerifyHandler>> _handlers = new HashMap<String, List<VerifyHandler>>();
    /**
     * Per-setter cache of annotation checks, filled lazily by verify(String, Method, Object).
     */
    private Map<Method, List<VerifyHandler>> _methodHandlers = new HashMap<Method, List<VerifyHandler>>();
}
