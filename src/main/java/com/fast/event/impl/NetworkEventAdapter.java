/*
 * Sends batches of events over HTTP: sendEvent turns each event's parameter map into a JSON
 * object, joins the objects into one JSON array and posts it to the url fixed at construction. The
 * status code, or an exception thrown while sending, goes to log, which prints to standard output.
 */
package com.fast.event.impl;

import com.fast.data.json.JSONObject;
import com.fast.event.EventStatistics;
import com.fast.request.Request;
import com.fast.request.Transmitter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts events to a url as a JSON array of their parameters; a 200 answer counts as sent.
 */
public class NetworkEventAdapter implements EventStatistics.EventAdapter {

    private final String _url;

    public NetworkEventAdapter(String url) {
        _url = url;
    }

    @Override
    public void log(String msg) {
        System.out.println(msg);
    }

    @Override
    public boolean sendEvent(EventStatistics.Event... events) {
        StringBuilder body = new StringBuilder("[");
        for (EventStatistics.Event event : events) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : event.getParams().entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            // The builder holds only "[" until the first object is added, so a comma goes before
            // every object but the first; two events give [{...},{...}] and none gives [].
            body.append(body.length() > 1 ? "," : "").append(json);
        }
        body.append(']');
        try {
            int code = Transmitter.http(_url)
                    .method(Request.Method.Post)
                    .parameter("Content-Type", "application/json")
                    .content(new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8)))
                    .execute()
                    .code();
            log("send " + events.length + " events to " + _url + ": " + code);
            // Any other status, 201 included, counts as not sent.
            return code == 200;
        } catch (Exception e) {
            log("send events to " + _url + " failed: " + e);
            return false;
        }
    }
}
