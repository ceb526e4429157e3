/*
 * Defines the language-neutral model for generated source: a builder creates a ClassInfo, which
 * holds a name and an ordered collection of PropertyInfo entries. Setters return this so calls can
 * be chained. The proerty overloads all funnel into the abstract property factory; the Java
 * subclass implements it to create and add its own entry, which is then passed to a caller for
 * further setup.
 */
package com.fast.code;

import com.fast.Caller;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SourceBuilder {
    /**
     * The subclass chooses the concrete ClassInfo type, and that type decides how toString
     * renders.
     */
    public abstract ClassInfo create();

    /**
     * Marker shared by class and property descriptions; it declares no members.
     */
    public interface CodeItemInfo{

    }
    public static abstract class ClassInfo implements CodeItemInfo{
        private String _name;
        public String getName()
        {
            return this._name;
        }

        public ClassInfo name(String name)
        {
            this._name = name;
            return this;
        }
        /**
         * An ArrayList keeps insertion order, so properties render in the order they were added;
         * duplicate names are not rejected.
         */
        private Collection<PropertyInfo> _properties = new ArrayList<>();

        public Collection<PropertyInfo> getProperties()
        {
            // Returns the live collection, so callers can add or remove entries directly.
            return this._properties;
        }

        public ClassInfo proerty(String name,Class<?> cls)
        {
            // Uses the fully qualified class name as the type, e.g. String.class gives
            // java.lang.String, with a configurer that does nothing.
            return this.proerty(name,cls.getName(),(it)->{

            });
        }

        public ClassInfo proerty(String name,Class<?> cls,Caller<PropertyInfo> caller)
        {
            return this.proerty(name,cls.getName(),caller);
        }

        public ClassInfo proerty(String name,String type,Caller<PropertyInfo> caller)
        {
            // Returns the class rather than the property so that chaining continues on the class.
            var info =  this.property(name,type);
            caller.call(info);
            return this;
        }

        public abstract PropertyInfo property(String name, String type);
    }
    public static abstract class PropertyInfo implements CodeItemInfo{

        private String _name;
        /**
         * Both flags start false here; JavaPropertyInfo sets them to true in its constructor.
         */
        private boolean _canRead = false;
        private boolean _canWrite = false;
        private String _type;

        public String getName()
        {
            return this._name;
        }

        public PropertyInfo name(String name)
        {
            this._name = name;
            return this;
        }
        public boolean isReadable()
        {
            return this._canRead;
        }

        public PropertyInfo readable(boolean readable)
        {
            this._canRead = readable;
            return this;
        }

        public boolean isWritable()
        {
            return this._canWrite;
        }
        public PropertyInfo writable(boolean writable)
        {
            this._canWrite = writable;
            return this;
        }

        public String getType()
        {
            return this._type;
        }
        public PropertyInfo type(String type)
        {
            this._type = type;
            return this;
        }


    }
}
