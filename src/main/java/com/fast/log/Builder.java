/*
 * Collects options for a named log into one option set: formatter class, writer list, filter
 * class, level names and free parameters. build then passes that set to Log.get under the
 * builder's name. The Class overloads store the class's fully qualified name. Log.get returns an
 * already cached log for a name it has seen, so building twice with one name yields the first log
 * and ignores the later options.
 */
package com.fast.log;

import com.fast.Config;

public class Builder {

    public static final String Formatter="formatter";

    public static final String Writer="writer";

    public static final String Filter="filter";

    private Config.OptionConfig _options= Config.option();

    private String _name;

    public Builder(String name) {

        _name = name;
    }

    public String getName(){
        return _name;
    }

    public Builder formatter(String format){

        _options.put(Formatter,format);

        return this;
    }

    public Builder formatter(Class<?> formatter){

        return formatter(formatter.getName());
    }

    /**
     * Writers accumulate as a "|"-separated list, e.g. "A" then "B" gives "A|B".
     */
    public Builder writer(String writer){

        String value = _options.value(Writer, "");

        if("".equals(value)){
            value=writer;
        }else{
            value=value+"|"+writer;
        }

        _options.put(Writer,value);

        return this;
    }

    public Builder writer(Class<?> writer) {

        return writer(writer.getName());
    }

    public Builder filter(String filter){

        _options.put(Filter, filter);

        return this;
    }

    public Builder filter(Class<?> filter){

        return filter(filter.getName());
    }


    /**
     * Combines the level bits, so level(Debug, Error) stores the mask 9.
     */
    public Builder level(int... levels){

        int value=0;

        for (int level:levels){
          value |=level;
        }

        return level(value);
    }

    /**
     * Writes the level names that LevelFilter.attach parses, in bit order. Debug|Warn (5) gives
     * "Debug,Warn". Info alone gives ",Info", whose empty first piece matches no level name.
     */
    public Builder level(int level){

        StringBuilder builder =new StringBuilder();
        if((level& Log.Debug)>0){
            builder.append("Debug");
        }

        if((level& Log.Info)>0){
            builder.append(",Info");
        }

        if((level&Log.Warn)>0){
            builder.append(",Warn");
        }

        if((level&Log.Error)>0){
            builder.append(",Error");
        }

        _options.put(Log.FilterLevel,builder.toString());

        return this;
    }

    public Builder parameter(String name,String value){

        _options.put(name,value);

        return this;
    }

    public Log build(){

       return Log.get(_name,_options.wrapper());
    }

}
