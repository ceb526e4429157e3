/*
 * Formats a log entry by binding its fields into a compiled Template and building the text,
 * optionally wrapped in ANSI color codes. attach must run before the first format call, because
 * the template pattern is read from the attached log's "format" setting when a thread first needs
 * it. Each thread compiles its own template and registers a "format" function on it that renders a
 * date with SimpleDateFormat.
 */
package com.fast.log;

import com.fast.tool.AnsiCode;
import com.fast.tool.Template;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TempleteLogFormatter implements Log.LogFormatter{
    public static final String FORMAT = "format";
    /**
     * One template per thread, so the values bound in format by one thread never mix with another
     * thread's bindings.
     */
    private ThreadLocal<Template> _builder = new ThreadLocal<>();
    private Log _log ;
    @Override
    public void attach(Log log) {
        _log = log;
    }
    private  Template getBuilder() {
        if (_builder.get() == null) {
            // Locking the shared ThreadLocal makes compilation happen one thread at a time, but
            // each thread still stores and uses its own instance.
            synchronized (_builder) {
                if (_builder.get() == null) {
                    Template templete = Template.compile(_log.config(FORMAT, "$format(time,'yyyy-MM-dd HH:mm:ss') [$(tN)] $(level) : $(msg)"));
                    templete.context().register(FORMAT, (context, methodContext) -> {
                        // The second template argument is the date pattern and defaults to
                        // "yyyy-MM-dd HH:mm:ss", on the 24-hour clock.
                        SimpleDateFormat format = new SimpleDateFormat(methodContext.arg(1,"yyyy-MM-dd HH:mm:ss"));
                        return format.format(methodContext.arg(0, new Date()));
                    });
                    _builder.set(templete);
                }
            }
        }
        return _builder.get();
    }
    @Override
    public String format(Log.LogInfo info) {
        getBuilder().context().bind("msg", info.msg());
        getBuilder().context().bind("level", Log.getLevelName(info.level()));
        getBuilder().context().bind("time", info.date());
        getBuilder().context().bind("tN", info.thread());
        getBuilder().context().bind("t", info.threadID());
        // Extra entries are bound after the built-in names, so an extra key such as "msg" replaces
        // the message in the output.
        for (String key : info.extra().keySet()) {
            getBuilder().context().bind(key, info.extra().get(key));
        }
        // The "color" setting defaults to true when the log has no value for it.
        if(_log.config("color", true)) {
            String color = "";
            // Error, Info, Debug and Warn get red, green, blue and yellow; any other level gets no
            // color prefix but is still followed by the reset code.
            if(info.level() == Log.Error) {
                color = AnsiCode.F_RED + "";
            } else if(info.level() == Log.Info) {
                color = AnsiCode.F_GREEN + "";
            } else if(info.level() == Log.Debug) {
                color = AnsiCode.F_BLUE + "";
            } else if(info.level() == Log.Warn) {
                color = AnsiCode.F_YELLOW + "";
            } 
            return color + getBuilder().build() + AnsiCode.ORGIN;     
        }
        return getBuilder().build();
    }
}
