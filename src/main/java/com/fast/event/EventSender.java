/*
 * Sends one or more events over the network and reports success as a boolean.
 */
package com.fast.event;

public interface EventSender {

    /**
     * 网络发送接口
     */
    public boolean sendEvent(EventStatistics.Event... event);
}
