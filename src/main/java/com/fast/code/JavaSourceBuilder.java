/*
 * Builds Java source text from class and property descriptions using the Template tool.
 * JavaClassInfo renders a class skeleton around its properties, and JavaPropertyInfo renders a
 * private field with an optional setter and getter. Rendering happens in toString, which binds the
 * current values into the template context before building, so the text reflects the description
 * at the moment of the call.
 */
package com.fast.code;

import com.fast.tool.Template;

/**
 * Java Source File
 */
public class JavaSourceBuilder extends SourceBuilder {
    /**
     * create a Java class description
     */
    @Override
    public ClassInfo create() {
        return new JavaClassInfo();
    }

    public class JavaClassInfo extends ClassInfo {
        /**
         * Compiled once per instance and reused on every toString call.
         */
        private Template _builder = Template.compile(""+
                "public class $(name)\n"+
                "{\n"+
                "$list(properties,item)$(item)$()\n"+
                "}\n"
        );
        public String toString()
        {
            // Binding on each call means a rename or properties added after construction still
            // show up in the output.
            _builder.context().bind("name",this.getName());
            _builder.context().bind("properties",this.getProperties());

            return _builder.build();
        }
        /**
         * property with java style
         * @param name property name
         * @param type property type
         */
        public PropertyInfo property(String name, String type) {

            // Starts out readable, writable and typed Object before the given name and type are
            // set.
            var info = new JavaPropertyInfo();
            info.name(name);
            info.type(type);
            // Adding the entry to the shared collection is what makes toString render it; the
            // returned info lets the caller change its flags.
            this.getProperties().add(info);

            return info;
        }
    }
    public class JavaPropertyInfo extends SourceBuilder.PropertyInfo {
        private Template _builder = Template.compile(""+
                "\tprivate $(Type) _$(Name);\n"+
                "$if(writable)\tpublic void set$tolow(Name)($(Type) $(Name))\n"+
                "\t{\n"+
                "\t\t_$(Name) = $(Name);\n"+
                "\t}\n\n$()"+
                "$if(readable)\tpublic $(Type) get$tolow(Name)()\n"+
                "\t{\n"+
                "\t\treturn _$(Name);\n"+
                "\t}\n$()"+
                "");
        public JavaPropertyInfo() {
            // By default, both the setter block and the getter block of the template are emitted.
            this.type("Object");
            this.readable(true);
            this.writable(true);
        }

        @Override
        public String toString() {
            // "tolow" turns the first letter of a lowercase name into uppercase
            _builder.context().register("tolow",(context,methodContext)->{
                String value = String.valueOf(methodContext.arg(0,""));
                // The name must be non-empty and start with a lowercase ASCII letter; e.g. 'c' -
                // 'a' + 'A' gives 'C', so "count" becomes "Count".
                return (char)(value.charAt(0) - 'a' + 'A') + value.substring(1);
            });
            _builder.context().bind("Name",this.getName());
            _builder.context().bind("Type",this.getType());
            _builder.context().bind("readable",this.isReadable());
            _builder.context().bind("writable",this.isWritable());


            return _builder.build();
        }
    }
}
