/*
 * Adds callback blocks to the log builder. Each overload records a formatter or writer name, gives
 * the block this builder through attach, and then calls define. Inside define the block sets
 * options through template, file or parameter. attach must come before define, because the block's
 * helpers write through its builder field. Block's type parameter lets parameter return the
 * subclass type, so calls can be chained.
 */
package com.fast.log;

import java.io.File;

public class ExtendBuilder extends Builder {

    public static abstract class Block<T extends Block>{

        ExtendBuilder builder;

        public void attach(ExtendBuilder builder){

            this.builder=builder;
        }


        public T parameter(String name, String parameter){

            builder.parameter(name,parameter);

            return (T) this;
        }

        public abstract void define();
    }

    public static abstract class FormatterBlock extends Block<FormatterBlock>{

        public FormatterBlock template(String template){

            builder.parameter("format",template);

            return this;
        }
    }

    public static abstract class WriterBlock extends Block<WriterBlock>{

        public WriterBlock file(String path){

            builder.parameter("logFile",path);

            return this;
        }

        public WriterBlock file(File path){

            builder.parameter("logFile",path.getPath());

            return this;
        }
    }


    public ExtendBuilder(String name) {

        super(name);
    }

    public  ExtendBuilder formatter(String formatter,FormatterBlock block){

        formatter(formatter);

        block.attach(this);

        block.define();

        return this;
    }

    public  ExtendBuilder formatter(Class<? extends Log.LogFormatter> formatter, FormatterBlock block){

        formatter(formatter);

        block.attach(this);

        block.define();

        return this;
    }

    /**
     * Sets no formatter name, so the log keeps its default Templete formatter and the block only
     * adds options.
     */
    public  ExtendBuilder formatter(FormatterBlock block){

        block.attach(this);

        block.define();

        return this;
    }



    public ExtendBuilder writer(Class<? extends Log.LogWriter> writer, WriterBlock block) {

        return writer(writer.getName(), block);
    }

    public ExtendBuilder writer(String writer,WriterBlock block){

        writer(writer);

        block.attach(this);

        block.define();

        return this;
    }


    public  ExtendBuilder writer(WriterBlock block){

        // "File" maps to FileLogWriter in Log.getWriterMapping, and that writer reads the logFile
        // option that file() sets.
        writer("File");

        block.attach(this);

        block.define();

        return this;
    }

}
