/*
 * Builds one tracking event as a set of short-keyed string parameters held in an
 * EventStatistics.Event, then hands it to the EventStatistics it was created with. Setters write
 * under fixed keys, such as "p", "t", "uid", "n", "aid", "cid", "v", "c", "tp" and "l", and return
 * this so calls can be chained. send first asks the statistics filters to accept the event. If a
 * sample is attached, the sample decides whether the event goes out. The event is then either sent
 * at once through sendEvent or queued through putEvent.
 */
package com.fast.event;

import java.util.HashMap;
import java.util.Map;

/**
 * 打点事件
 */
public class DataEvent {

    /**
     * Supplies the filters used by send and receives the finished event; it is set after the
     * creation time is recorded.
     */
    private EventStatistics statistics; // 事件收集器

    /**
     * Holds every parameter that is eventually sent; the getters read back from it.
     */
    private EventStatistics.Event _event = new EventStatistics.Event();
    private Map<String, String> _values = new HashMap<>();
    private EventSample sample;

    public DataEvent(EventStatistics statistics) {
        // Stamps the creation time, so time() returns that value unless time(long) later
        // overwrites "t".
        time(System.currentTimeMillis());
        this.statistics = statistics;
    }

    public EventStatistics statistics() {
        return statistics;
    }

    public String platform() {
        // Reads the raw map, so an unset platform gives null, unlike uid() and name(), which fall
        // back to "".
        return _event.getParams().get("p");
    }

    public DataEvent platform(String pid) {
        // 渠道
        _event.setParameter("p", pid);
        return this;
    }

    public DataEvent time(long time) {
        // 打点时间, 如果不写默认就是打点时间
        _event.setParameter("t", String.valueOf(time));
        return this;
    }

    /**
     * 获取当前事件生成时间
     *
     * @return 事件生成时间
     */
    public long time() {
        return Long.parseLong(_event.parameter("t", "0"));
    }

    public String uid() {
        return _event.parameter("uid", "");
    }

    public DataEvent uid(String uid) {
        // 分辨用户的ID
        _event.setParameter("uid", uid);
        return this;
    }

    public DataEvent name(String name) {
        // 数据点类型
        _event.setParameter("n", name);
        return this;
    }

    public String name() {
        return _event.parameter("n", "");
    }

    public DataEvent arg(int index, String value) {
        // 数字作为键的参数
        _event.setParameter("f" + index, value);
        return this;
    }

    public DataEvent arg(String key, String value) {
        // 参数
        _event.setParameter(key, value);
        return this;
    }

    public DataEvent value(String name, String value) {
        // 数据值
        _values.put(name, value);
        return this;
    }

    public String appId() {
        return _event.getParams().get("aid");
    }

    public DataEvent appId(String appId) {
        // APPID
        _event.setParameter("aid", appId);
        return this;
    }

    public String channelId() {
        return _event.getParams().get("cid");
    }

    public DataEvent channelId(String channelId) {
        _event.setParameter("cid", channelId);
        return this;
    }

    public String version() {
        return _event.getParams().get("v");
    }

    public DataEvent version(String sdkVersion) {
        _event.setParameter("v", sdkVersion);
        return this;
    }

    public String category() {
        return _event.getParams().get("c");
    }

    public DataEvent category(String bizType) {
        // 日志业务类型
        _event.setParameter("c", bizType);
        return this;
    }

    public String type() {
        return _event.getParams().get("tp");
    }

    public DataEvent type(String bizType) {
        // 日志业务类型
        _event.setParameter("tp", bizType);
        return this;
    }

    public int level() {
        // Precondition: "l" must have been set, because Integer.valueOf on a missing value throws
        // NumberFormatException; LevelFilter calls this for every filtered event.
        return Integer.valueOf(_event.getParams().get("l"));
    }

    public DataEvent level(int level) {
        // 日志级别
        _event.setParameter("l", level + "");
        return this;
    }

    public DataEvent sample(EventSample sample) {
        this.sample = sample;
        return this;
    }

    public void send() {
        send(false);
    }

    public void send(final boolean immediately) {
        // A rejecting filter drops the event silently, with no queueing and no sample bookkeeping.
        if (statistics().filter(this)) {
            if (sample != null) {
                // Tags the event with the sample key before the sample decides, so a taken event
                // carries "sl".
                _event.setParameter("sl", sample.getKey());
                // The sample is keyed by category(), not name(), so all events of one category
                // share one sampling state; onTake runs only when the sample's condition passes.
                sample.take(category(), new EventSample.TakeEvent() {
                    @Override
                    public void onTake(EventSample sample) {
                        if (immediately) {
                            statistics.sendEvent(_event);
                        } else {
                            statistics().putEvent(_event);
                        }
                        // Reports Take only after dispatch, which is what lets RunOneCondition
                        // mark this category as done.
                        sample.event(category(), EventSample.Take);
                    }
                });
            } else if (immediately) {
                statistics().sendEvent(_event);
            } else {
                statistics().putEvent(_event);
            }
        }
    }
}
