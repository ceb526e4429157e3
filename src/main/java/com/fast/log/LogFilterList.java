/*
 * Combines filters so that a message passes only when every filter accepts it. The check stops at
 * the first rejection, and an empty list accepts everything.
 */
package com.fast.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogFilterList implements Log.LogFilter{

    private List<Log.LogFilter> _list;

    /**
     * Arrays.asList gives a fixed-size list, so calling add on a list built here throws
     * UnsupportedOperationException.
     */
    public LogFilterList(Log.LogFilter... list){

        _list = Arrays.asList(list);
    }

    public LogFilterList(){

         _list=new ArrayList<>();
    }

    @Override
    public void attach(Log log) {

        for (Log.LogFilter filter:_list){
            filter.attach(log);
        }
    }

    public void  add(Log.LogFilter filter){

        _list.add(filter);
    }

    @Override
    public boolean filter(int level,String msg, Object... args) {

        for (Log.LogFilter filter:_list){

            if(!filter.filter(level,msg,args)){
                return false;
            }
        }

        return true;
    }
}
