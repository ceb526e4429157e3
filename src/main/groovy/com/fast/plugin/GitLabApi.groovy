/*
 * Wraps a few GitLab REST v4 calls as static methods: creating and updating a merge request,
 * finding a project id, reading a merge request's state, and finding a user id. Each method except
 * getUserByName first runs a configuration closure against a fresh Message, whose fields then
 * supply the base URL, token and ids for the query string and the JSON body. Every request goes
 * through httpRequest or httpRequest2, which send synchronously and hand the response text, or an
 * exception message, to a callback closure. The lookup methods parse that text down to an id or a
 * state string, falling back to -1 or an empty string.
 */
package com.fast.plugin

import com.fast.data.json.JSONArray
import com.fast.data.json.JSONObject
import com.fast.request.Request
import com.fast.request.Transmitter
import com.fast.request.executors.Executor

class GitLabApi {

    static String gitlab_apiUrl = "http://203.0.113.40/api/v4"

    static log(String msg) {
        println("| git:[$msg]")
    }

    /**
     * The configuration closure is both delegated to and passed the Message, so it can set fields
     * as bare names or through its argument. The result closure gets the raw response text, or the
     * exception message on failure, without any parsing.
     */
    static void postMergeRequest(Closure closure, Closure result) {
        Message message = new Message()
        closure.delegate = message
        closure.call(message)

        StringBuilder urlBuilder = new StringBuilder(message.preUrl)
        urlBuilder.append("/projects/").append(message.getProjectId())
                .append("/merge_requests?private_token=").append(message.getAccessTokens())

        // Each field is put into the body exactly as it is held on Message, so assignee_id goes
        // out as a String.
        JSONObject json = new JSONObject()
        json.put("title", message.title)
        json.put("source_branch", message.sourceBranch)
        json.put("target_branch", message.targetBranch)
        json.put("assignee_id", message.assigneeId)
        String content = json.toString()

        // With a null result closure the reply is only printed by httpRequest.
        httpRequest(urlBuilder.toString(), content, Request.Method.Post, { data ->
            if (result != null) {
                return result.call(data)
            }
            return null
        })
    }

    /**
     * Addresses one merge request by project id and iid and sends a PUT through httpRequest2; the
     * body carries branches and assignee but no title.
     */
    static void updateMergeRequest(Closure closure, Closure result) {
        Message message = new Message()
        closure.delegate = message
        closure.call(message)

        StringBuilder urlBuilder = new StringBuilder(message.preUrl)
        urlBuilder.append("/projects/").append(message.getProjectId())
                .append("/merge_requests/").append(message.getIid())
                .append("?private_token=").append(message.getAccessTokens())

        JSONObject json = new JSONObject()
        json.put("source_branch", message.sourceBranch)
        json.put("target_branch", message.targetBranch)
        json.put("assignee_id", message.assigneeId)
        String content = json.toString()

        httpRequest2(urlBuilder.toString(), content, Request.Method.Put, { data ->
            if (result != null) {
                return result.call(data)
            }
            return null
        })
    }

    /**
     * Reports the id of the first element in the search response, or -1 when there is no data, the
     * array is empty, or that element has no id. For example, a response of [{"id":42},{"id":7}]
     * reports 42.
     */
    static void searchProjectId(Closure closure, Closure result) {
        Message message = new Message()
        closure.delegate = message
        closure.call(message)

        StringBuilder urlBuilder = new StringBuilder(message.preUrl)
        urlBuilder.append("/search?")
                .append("scope=projects")
                .append("&search=").append(message.projectName)
                .append("&private_token=").append(message.getAccessTokens())

        httpRequest(urlBuilder.toString(), "", Request.Method.Get, { data ->
            if (data != null) {
                JSONArray array = new JSONArray(data)
                if (array != null && array.length() != 0) {
                    JSONObject json = array.get(0)
                    int id = json.optInt("id", -1)

                    if (result != null) {
                        result.call(id)
                        // This return leaves only the callback closure, so the -1 fallback below
                        // is skipped once an id has been reported.
                        return
                    }
                }
            }
            if (result != null) {
                return result.call(-1)
            }
            return null
        })
    }

    /**
     * Reports the state only when the response carries an iid. For example,
     * {"iid":5,"state":"merged"} reports "merged", while {"message":"404 Not found"} reports "",
     * so callers should treat an empty string as unknown.
     */
    static void checkMergeState(Closure closure, Closure result) {
        Message message = new Message()
        closure.delegate = message
        closure.call(message)

        StringBuilder urlBuilder = new StringBuilder(message.preUrl)
        urlBuilder.append("/projects/").append(message.projectId)
                .append("/merge_requests/").append(message.iid)
                .append("?private_token=").append(message.accessTokens)

        httpRequest(urlBuilder.toString(), "", Request.Method.Get, { data ->
            if (data != null) {
                JSONObject json = new JSONObject(data)
                int iid = json.optInt("iid", -1)
                String state = json.optString("state", "")

                if (iid != -1 && result != null) {
                    result.call(state)
                    return
                }
            }
            if (result != null) {
                return result.call("")
            }
            return null
        })
    }

    /**
     * Takes the base URL, name and token as arguments instead of a Message, and reports the id of
     * the first listed user or -1.
     */
    static void getUserByName(String preUrl, String name, String token, Closure result) {
        StringBuilder urlBuilder = new StringBuilder(preUrl)
        urlBuilder.append("/users?")
                .append("username=").append(name)
                .append("&private_token=").append(token)

        httpRequest(urlBuilder.toString(), "", Request.Method.Get, { data ->
            if (data != null) {
                JSONArray array = new JSONArray(data)
                if (array != null && array.length() > 0) {
                    JSONObject json = array.get(0)
                    int id = json.optInt("id", -1)

                    if (result != null) {
                        result.call(id)
                        return
                    }
                }
            }
            if (result != null) {
                return result.call(-1)
            }
            return null
        })
    }

    /**
     * GET calls pass an empty content string, so the body sent is zero bytes. The response bytes
     * are decoded as UTF-8, and the closure is called even when that text is null.
     */
    static void httpRequest(String url, String content, Request.Method method, Closure closure) {
        try {
            Executor.Result result = http(url)
                    .parameter("Content-Type", "application/json")
                    .method(method)
                    .from(byte[].class)
                    .toString("utf-8")
                    .execute(content.getBytes("utf-8"))
            String data = result.result()
            if (data != null) {
                println("httpRequest.result: \ndata:$data")
            }
            // Because this call sits inside the try, an exception thrown by the closure is caught
            // below, and the closure then runs a second time with that exception's message.
            if (closure != null) {
                closure.call(data)
            }
        } catch (Exception e) {
            // the access token in the query is masked before logging
            println("httpRequest.error: \nurl:${url?.replaceAll('private_token=[^&]*', 'private_token=***')}\nmessage:${e.getMessage()}")
            if (closure != null) {
                closure.call(e.getMessage())
            }
        }
    }

    /**
     * Behaves like httpRequest but calls Transmitter.http directly; in this class only
     * updateMergeRequest uses it.
     */
    static void httpRequest2(String url, String content, Request.Method method, Closure closure) {
        try {
            Executor.Result result = Transmitter.http(url)
                    .parameter("Content-Type", "application/json")
                    .method(method)
                    .from(byte[].class)
                    .toString("utf-8")
                    .execute(content.getBytes("utf-8"))
            String data = result.result()
            if (data != null) {
                println("httpRequest.result: \ndata:$data")
            }
            if (closure != null) {
                closure.call(data)
            }
        } catch (Exception e) {
            // the access token in the query is masked before logging
            println("httpRequest.error: \nurl:${url?.replaceAll('private_token=[^&]*', 'private_token=***')}\nmessage:${e.getMessage()}")
            if (closure != null) {
                closure.call(e.getMessage())
            }
        }
    }

    private static http(String url) {
        return Transmitter.http(url)
    }

    /**
     * Mutable holder that the configuration closures fill in. Unset int fields stay 0 and unset
     * String fields stay null, and both are appended to URLs as they are.
     */
    static class Message {
        String preUrl
        String accessTokens
        int iid
        String sourceBranch
        String targetBranch
        String assigneeId
        String title
        String projectName
        int projectId
        int id
    }
}
