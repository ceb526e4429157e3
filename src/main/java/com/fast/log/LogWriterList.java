/*
 * Sends each message to every wrapped writer in array order, and passes attach on to each of them.
 */
package com.fast.log;

/**
 * 合并多个写出接口类
 */
public class LogWriterList implements Log.LogWriter{

    private Log.LogWriter[] _list;

    public LogWriterList(Log.LogWriter... list){

        _list = list;
    }

    @Override
    public void attach(Log log) {

        for (Log.LogWriter writer:_list){
            writer.attach(log);
        }
    }

    @Override
    public void write(int level, String msg) {

        for (Log.LogWriter writer:_list){
            writer.write(level,msg);
        }
    }
}
