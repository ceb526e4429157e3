/*
 * Named loggers that filter, format and write messages, with their plug-ins chosen by class name
 * from configuration. Log.get caches one LoopLog per name. setup binds its config and records the
 * formatter, writer and filter names, and each module is created lazily on first use and attached
 * to the log. A call such as i(msg) reaches o, which checks the static and per-log switches, the
 * global filters and the log's own filter. It then builds a LogInfo with thread, time and an
 * optional caller frame, runs the injectors, formats and writes. Levels are single bits, so masks
 * can combine them.
 */
package com.fast.log;

import android.support.annotation.NonNull;

import com.fast.Config;
import com.fast.IObjectCreator;
import com.fast.tool.Creaters;
import com.fast.tool.ExceptionDispatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Log {

    /**
     * The default log's name. setup gives the log with this name the shared log section itself as
     * its config.
     */
    private static final String Def="";

    //过滤类的参数名称
    public static final String FilterLevel="level";

    /**
     * The config section that holds log options; a named log gets the child section log.<name>.
     */
    public static final  String LOG="log";

    //日志级别
    public static final int Debug=1; // 调试
    public static final int Info=2;  //信息
    public static final int Warn=4;  //警告
    public static final int Error=8; //错误


    public interface LogModule{

        void attach(Log log);
    }

    public interface LogFormatter extends LogModule{

        String format(LogInfo info);
    }

    /**
     * Fallback formatter that passes the message text through with no level, date or caller added.
     */
    public static final LogFormatter Empty=new LogFormatter() {
        @Override
        public void attach(Log log) {

        }

        @Override
        public String format(LogInfo info) {
            return info.msg();
        }
    };


    /**
     * 日志写出接口类
     */
    public interface LogWriter extends LogModule{

        void write(int level,String msg);
    }


    /**
     * 日志注入接口类
     */
    public interface LogInjector {

        void inject(LogInfo log);
    }

    /**
     * 输出到系统
     */
    public static final LogWriter Sysout=new LogWriter() {
        @Override
        public void write(int level,String msg) {

            System.out.println(msg);
        }

        @Override
        public void attach(Log log) {

        }
    };


    public interface LogFilter extends LogModule{

        boolean filter(int level,String msg,Object... args);
    }


    /**
     * Shared filter used by logs with no filter class. getFilter returns it without calling
     * attach, so it keeps the all-levels mask and passes every level.
     */
    public static final  LogFilter Default=new LevelFilter();

    public static class LevelFilter implements LogFilter {

        /**
         * A bit mask of the levels to let through, starting with all four (15).
         */
        private  int _writeLevel =Warn|Error|Info|Debug;

        @Override
        public boolean filter(int level, String msg, Object... args) {

            // Example: with the mask Warn|Error (12), an Info message (2) gives 12&2=0, so it is
            // rejected.
            return (_writeLevel&level)!=0;
        }

        // attach resets the mask from the "level" option; without the option the mask stays.
        @Override
        public void attach(Log log) {

            String writeLevel = log.config(FilterLevel, null);

            if(writeLevel==null){
                return;
            }

            _writeLevel=0;

            String[] levels = writeLevel.split(",");

            for (String level:levels){

                // Matching ignores case, so "WARN" works, but names are not trimmed, so " info"
                // after a space matches nothing. Unknown names add no bit.
                level=level.toLowerCase();

                if("debug".equals(level)){
                    _writeLevel |= Log.Debug;
                }else if("info".equals(level)){
                    _writeLevel|=Info;
                }else  if("warn".equals(level)){
                    _writeLevel |=Warn;
                }else if("error".equals(level)){
                    _writeLevel|=Error;
                }
            }
        }
    }

    /**
     * Process-wide switch that isOpen checks. closeStaticLog silences every LoopLog at once.
     */
    public static boolean _isStaticOpen=true;

    /**
     * Only single-bit levels have names; a mask like Debug|Warn (5) returns null.
     */
    static String getLevelName(int level){

        return _levelNames.get(level);
    }

    private static Map<Integer,String> _levelNames= new HashMap<Integer,String>(){
        {
            put(Debug,"Debug");
            put(Info,"Info");
            put(Warn,"Warn");
            put(Error,"Error");
        }
    };

    /**
     * Global filters run in LoopLog.o before each log's own filter, and a message must pass all of
     * them.
     */
    public static void addFilter(LogFilter filter){

        globalFilters.add(filter);
    }

    /**
     * 静态动态日志开关
     */
    public static void openStaticLog(){

        _isStaticOpen =true;
    }

    public static void closeStaticLog(){

        _isStaticOpen =false;
    }

    public static boolean isStaticOpen(){

        return _isStaticOpen;
    }

    /**
     * Caches logs by name, so each name maps to one Log for the life of the process.
     */
    private static Map<String,Log> _logs =new ConcurrentHashMap<>();

    private static LogFilterList globalFilters=new LogFilterList();


    public static ExtendBuilder builder(String name){

        return  new ExtendBuilder(name);
    }

    public static ExtendBuilder builder(){

        return  new ExtendBuilder(Def);
    }

    public synchronized static Log get(){

        return get(Def);
    }

    /**
     * The log's name is the class's fully qualified name.
     */
    public synchronized static Log get(Class<?> cls){

        return get(cls.getName());
    }

    /**
     * 日志获取入口
     * @param name 日志名称
     * @return Log
     */
    public synchronized static Log get(String name){

        // The first request for a name creates and configures a LoopLog, and later requests return
        // that same instance.
        if(_logs.containsKey(name)){

            return _logs.get(name);
        }

        Log log=new LoopLog();

        log.setup(name,null);

        _logs.put(name,log);

        return log;
    }

    /**
     * 日志获取入口
     * @param name 日志名称
     * @param config 配置项
     * @return Log
     */
    public synchronized static Log get(String name, Config config){

        // A cached name returns the existing log, and the config passed here is then ignored.
        if(_logs.containsKey(name)){

            return _logs.get(name);
        }

        Log log=new LoopLog();
        log.setup(name,config);
        _logs.put(name,log);

        return log;
    }

    /**
     * Per-log switch set by open and close; isOpen also requires the static switch.
     */
    private boolean _isOpen=true;
    private String _name;

    /**
     * The record handed to injectors and the formatter for one message. extra holds string fields
     * such as the caller frame written by analysisMethodStack.
     */
    final class LogInfo{

        private String _msg;

        private int _level;
        private Date _date;

        private String _thread;
        private long _threadID;

        private Map<String,String> extra=new HashMap<>();

        public Map<String,String> extra() {

            return extra;
        }

        /**
         * Returns def when the field was never put.
         */
        public String extra(String name,String def){

            String value = extra.get(name);

            if(value==null){
                return def;
            }

            return value;
        }

        public LogInfo put(String name,String value){

            extra.put(name, value);

            return this;
        }

        public Date date() {

            return _date;
        }

        public void date(Date _date) {

            this._date = _date;
        }


        public int level() {

            return _level;
        }

        public void level(int _level) {

            this._level = _level;
        }

        public String msg() {

            return _msg;
        }


        public void msg(String _msg) {

            this._msg = _msg;
        }


        public String thread() {

            return _thread;
        }

        public void thread(String _threadName) {

            this._thread = _threadName;
        }

        public long threadID() {

            return _threadID;
        }

        public void threadID(long _threadID) {

            this._threadID = _threadID;
        }


    }

    /**
     * Per-thread count of wrapper frames between the real caller and the e/d/i/w helper, which
     * analysisMethodStack adds to the frame index. A wrapper that calls incDeepth before i and
     * decDeepth after makes frame 5 the reported caller. Unpaired calls shift every later message
     * on that thread.
     */
    ThreadLocal<Integer> deepth =ThreadLocal.withInitial(()->0);

    public void incDeepth(){

        deepth.set(deepth.get()+1);
    }

    public void decDeepth(){

        deepth.set(deepth.get()-1);
    }

    /**
     * Resolved by getFormatMapping, so the default "Templete" becomes TempleteLogFormatter.
     */
    private String _formatterClass="Templete";

    private LogFormatter _formatter;

    /**
     * In createModule, "Def" returns the Sysout fallback.
     */
    private String _writerClass="Def";

    private LogWriter _writer;

    private String _filterClass;

    private LogFilter _filter;

    /**
     * The shared log section. config() falls back to it, and the default log uses it as its own
     * config.
     */
    private Config _defConfig = Config.instance().child(LOG);
    private Config _config;

    private List<LogInjector> _injectors =new ArrayList<>();


    public Config config(){

        return _config;
    }

    Config getDefaultConfig(){

        return _defConfig;
    }

    /**
     * Each level is the default of the one before. The lookup order is the log's own config, then
     * name.option in the shared section, then option there, then def. For a log "net" and option
     * "print", that means print in its config, else net.print, else print, else def.
     */
    protected String config(String name,String def){

        return config().value(name,getDefaultConfig().value(_name+"."+ name,getDefaultConfig().value(name,def)));
    }

    protected boolean config(String name,boolean def){

        return config().value(name,getDefaultConfig().value(_name+"."+name,getDefaultConfig().value(name,def)));
    }

    protected int config(String name,int def){

        return config().value(name,getDefaultConfig().value(_name+"."+name,getDefaultConfig().value(name,def)));
    }

    /**
     * A null name keeps the current one. Once getFormatter has created a formatter, changing the
     * name has no effect.
     */
    public void setFormatter(String clsName){

        if(clsName!=null){
            this._formatterClass=clsName;
        }

    }

    /**
     * A formatter set here is used as given, and attach is not called on it.
     */
    public void setFormatter(LogFormatter formatter){

        this._formatter=formatter;
    }

    public void setWriter(String clsName){

        if(clsName==null){
            return;
        }

        this._writerClass=clsName;
    }

    /**
     * Zero writers keep the current writer, and more than one are wrapped in a LogWriterList.
     * attach is not called, so a FileLogWriter passed here needs attach(log) first.
     */
    public  void setWriter(LogWriter... writers){

        if(writers.length>1){
            _writer =new LogWriterList(writers);
        }else if(writers.length==1){
            _writer = writers[0];
        }
    }


    public void setFilter(String clsName){

        if(clsName!=null){

            this._filterClass=clsName;
        }
    }

    public void setFilter(LogFilter filter){

        this._filter=filter;
    }

    /**
     * Prints straight to the console and ignores level, switches, filters and the configured
     * modules.
     */
    public static class DefaultLog extends Log{

        @Override
        public void o(int level,String msg, Object... args) {

            System.out.println(args.length>0?String.format(msg, args):msg);
        }
    }

    /**
     * Injectors run in the order added, on every message that passes the filters.
     */
    public final void addInjector(LogInjector injector){

        _injectors.add(injector);
    }

    public final void removeInjector(LogInjector injector){

        _injectors.remove(injector);
    }

    final List<LogInjector> injectors(){

        return _injectors;
    }

    /**
     * An explicit config wins. Otherwise the default log takes the shared section, and a named log
     * takes log.<name>.
     */
    void setup(String name, Config config){

        this._name=name;
        if(config==null){
            if(Def.equals(name)){
                this._config=_defConfig;
            }else{
                this._config=Config.instance().child(LOG+"."+name);
            }
        }else{
            this._config =config;
        }
    }

    public String getName(){

        return _name;
    }


    /**
     * The Log that Log.get always creates. Its setup reads module names from config, and its o
     * runs the full pipeline.
     */
    public static class LoopLog extends Log{

        /**
         * Formatter, writer and filter names are read right after the config is bound, since config()
         * needs it.
         */
        @Override
        void setup(String name, Config config) {

            super.setup(name, config);

            // A null result keeps the default formatter name.
            setFormatter(config("formatter",null));
            // A "|"-separated value, as Builder.writer produces, becomes one writer per name in
            // getWriter.
            setWriter(config("writer",null));
            // A log given its own levels gets its own level filter, so the shared Default stays as is.
            setFilter(config("filter",config(FilterLevel,null)==null?null:LevelFilter.class.getName()));
        }

        @Override
        public void o(int level,String msg, Object... args) {

            String message;

            //Log静态开关和自身开关
            if(asserts(isOpen()&&isStaticOpen())){
                return;
            }

            //全局过滤处理
            if(asserts(globalFilters.filter(level,msg,args))){
                return;
            }

            //本地过滤处理
            if(asserts(getFilter().filter(level,msg,args))){
                return;
            }

            // The message is formatted only when args are given. A plain message keeps a literal
            // %, so i("100%") is written as given; with args, msg must be a valid format string or
            // String.format throws.
            if(args.length>0){
                message= String.format(msg, args);
            }else{
                message= msg;
            }

            // Level, text, thread and time are captured on the calling thread before injectors and
            // the formatter see them.
            LogInfo info =new LogInfo();
            info.level(level);
            info.msg(message);
            info.thread(Thread.currentThread().getName());
            info.threadID(Thread.currentThread().getId());
            info.date(new Date());

            //analysis method
            boolean stackTrace = config("stackTrace", true);

            // The "stackTrace" option, true by default, controls the stack walk. Turning it off
            // leaves method, class, line and file out of extra.
            if(stackTrace){

                analysisMethodStack(info);
            }

            //inject
            if(injectors().size()>0){

                for (LogInjector injector: injectors()) {

                    injector.inject(info);
                }
            }

            // The formatter and writer are created on first use under the log's monitor.
            String formatMsg = getFormatter().format(info);

            getWriter().write(level,formatMsg);
        }

        /**
         * Inverts its argument, so each if(asserts(check)) return in o exits when the check is
         * false: a closed log or a filter answering false drops the message.
         */
        private boolean asserts(boolean result){

            return !result;
        }


        private void analysisMethodStack(LogInfo info){


            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

            // Frame index 4 skips getStackTrace, analysisMethodStack, o and the e/d/i/w helper,
            // plus deepth for wrappers.
            if(stackTrace.length>4+ deepth.get()){
                // A shorter stack leaves the four extra fields unset rather than reading past the
                // array.
                StackTraceElement stackTraceElement = stackTrace[4+ deepth.get()];

                 info.put("method",stackTraceElement.getMethodName()).
                 put("class",stackTraceElement.getClassName()).
                 put("line",String.valueOf(stackTraceElement.getLineNumber())).
                 put("file",stackTraceElement.getFileName());
            }
        }

    }

    /**
     * Subclasses decide what logging means. e, d, i and w route here with their level bit, and the
     * frame index in analysisMethodStack assumes that extra call.
     */
    public  abstract void o(int level,@NonNull String msg, Object... args);

    /**
     * Caches the first result. If creating or attaching the formatter throws, Empty is stored and
     * used from then on.
     */
    protected final synchronized LogFormatter getFormatter(){

        if(_formatter!=null){
            return _formatter;
        }

        if(_formatterClass==null){
            return Empty;
        }

        // Any name other than "Templete" is used as a fully qualified class name.
        _formatterClass=getFormatMapping(_formatterClass);

        Creaters.SingletonCreator<LogFormatter> creator = new Creaters.SingletonCreator<LogFormatter>(_formatterClass) {
            @Override
            public LogFormatter def() {
                return Empty;
            }
        };

        try {
            _formatter= creator.instance();
            _formatter.attach(this);
        } catch (Exception e) {
            e.printStackTrace();
            _formatter=Empty;
        }

        return _formatter;
    }

    private String getFormatMapping(String name){

        if("Templete".equals(name)){
            return TempleteLogFormatter.class.getName();
        }

        return name;
    }

    /**
     * createModule applies this mapping to writer and filter names alike.
     */
    private String getWriterMapping(String name){

        if("File".equals(name)){
            return FileLogWriter.class.getName();
        }

        return name;
    }

    /**
     * Example: "File|Def" becomes a LogWriterList of a FileLogWriter and Sysout.
     */
    protected final synchronized LogWriter getWriter(){

        if(_writer !=null){
            return _writer;
        }

        if(_writerClass==null){
            return Sysout;
        }

        if(_writerClass.contains("|")){
            String[] types = _writerClass.split("\\|");
            LogWriter[] writerArray=new LogWriter[types.length];

            for (int i = 0; i < types.length; i++) {

                writerArray[i]=createModule(types[i],Sysout);
            }

            // createModule attaches each writer, and the list itself is not attached, so each
            // writer is attached once.
            return _writer =new LogWriterList(writerArray);
        }

        return _writer = createModule(_writerClass,Sysout);
    }


    /**
     * Uses the same scheme as getWriter, with Default as the fallback. A "|" list becomes a
     * LogFilterList, where a message must pass every filter.
     */
    protected synchronized LogFilter getFilter() {

        if(_filter!=null){
            return _filter;
        }

        if(_filterClass==null){
            return Default;
        }

        if(_filterClass.contains("|")){
            String[] types =_filterClass.split("\\|");
            LogFilter[] filterArray=new LogFilter[types.length];

            for (int i = 0; i < types.length; i++) {

                filterArray[i]=createModule(types[i],Default);
            }

            return _filter =new LogFilterList(filterArray);
        }

        return _filter = createModule(_filterClass,Default);
    }

    /**
     * "Def" returns the default without attaching it. Other names are instantiated through
     * SingletonCreator and attached to this log. If instance() throws, the trace is printed and
     * null is returned, so getWriter or getFilter store null and try again on their next call.
     */
    private <T extends LogModule> T createModule(String className,T def){

        if("Def".equals(className)){
            return def;
        }

        T module=null;
        className=getWriterMapping(className);
        IObjectCreator<T> creator = new Creaters.SingletonCreator<T>(className) {
            @Override
            public T def() {
                return def;
            }
        };

        try {
            module= creator.instance();
            module.attach(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return module;
    }

    /**
     * Also needs the static switch, so closeStaticLog silences a log that is open itself.
     */
    public boolean isOpen(){

        return isStaticOpen()&&_isOpen;
    }

    public  void open(){

        _isOpen =true;
    }

    public void close(){

        _isOpen =false;
    }
    public void e(@NonNull String msg){

        o(Error,msg);
    }

    public void d(@NonNull String msg){

        o(Debug,msg);
    }

    public void i(@NonNull String msg){

        o(Info,msg);
    }

    public void w(@NonNull String msg){

        o(Warn,msg);
    }

    /**
     * The exception's text from ExceptionDispatcher is logged at Error level.
     */
    public void error(Throwable e) {

        e(ExceptionDispatcher.toString(e));
    }
}
