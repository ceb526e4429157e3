/*
 * Sends chat notifications whose content a caller-supplied Action fills into a Message.
 * RocketLinker posts one JSON webhook holding the nickname, the text and a single attachment.
 * SendLinker chains three POSTs: it logs in to get a user id and token, opens a direct room with
 * the user in `other`, then sends the text to that room. Each step runs only when the previous
 * response yields the ids it needs. The optional notifier gets true after a confirmed send and
 * false on most failures. Every request posts a UTF-8 JSON body and reads the response as a
 * string.
 */
package com.fast.plugin

import com.fast.data.json.JSONObject
import com.fast.request.Request
import com.fast.request.Transmitter
import com.fast.request.executors.Executor
import groovy.json.JsonOutput

import org.gradle.api.Action

/**
 * 通知人员
 */
abstract class Linker {

    /**
     * Each implementation creates an empty Message, lets the action fill it, then sends it.
     */
    abstract void message(Action<Message> closure)

    /**
     * On any exception the closure gets the exception message instead of the response body, so
     * callbacks must cope with text that is not JSON. With a null closure the method returns null
     * either way.
     */
    static def httpRequest(String url,String content,Closure closure){
        try {
            Executor.Result result = http(url).parameter("Content-Type","application/json")
                    .method(Request.Method.Post)
                    .from(byte[])
                    .toString("utf-8")
                    .execute(content.getBytes("utf-8"))
            String data = result.result()
            return closure == null ? null : closure.call(data)
        }catch (Exception e){
            return closure == null ? null : closure.call(e.getMessage())
        }
    }

    private static def http(String url){
        return Transmitter.http(url)
    }

    /**
     * RocketLinker leaves null fields out of its attachment; SendLinker only uses text.
     */
    static class Message{
        /**
         * 消息的主体
         */
        String text
        /**
         * 标题
         */
        String title
        /**
         * 点击标题之后要跳转的链接
         */
        String titleLink
        /**
         * 消息的责任文本
         */
        String subText
        /**
         * 消息的图片链接
         */
        String imageUrl

        /**
         * When this is null, RocketLinker uses #764FA5.
         */
        String color
    }

    static class RocketLinker extends Linker{
        String url
        String nickName

        @Override
        void message(Action<Message> closure) {
            Message message = new Message()
            closure.execute(message)
            // Each optional field becomes a key with a trailing comma, or an empty string. Color
            // is always present and has no comma, so it must stay last to keep the attachment a
            // valid JSON object. Every value is written as an escaped JSON string.
            def title = message.title == null ?  "" : "\"title\": ${JsonOutput.toJson(message.title)},"
            def title_link = message.titleLink == null ?  "" : "\"title_link\": ${JsonOutput.toJson(message.titleLink)},"
            def subText = message.subText == null ? "" : "\"text\": ${JsonOutput.toJson(message.subText)},"
            def imageUrl = message.imageUrl == null ? "" : "\"image_url\": ${JsonOutput.toJson(message.imageUrl)},"
            def color = message.color == null ? "\"color\":\"#764FA5\"" : "\"color\": ${JsonOutput.toJson(message.color)}"
            String content = """{
    \"username\": ${JsonOutput.toJson(String.valueOf(nickName))},
    \"text\": ${JsonOutput.toJson(String.valueOf(message.text))},
    \"attachments\": [
        {
            ${title}
            ${title_link}
            ${subText}
            ${imageUrl}
            ${color}
        }
    ]
}
"""
            def result = http(url).parameter("Content-Type","application/json")
                    .method(Request.Method.Post)
                    .from(byte[])
                    .toString("utf-8")
                    .execute(content.getBytes("utf-8"))
            // The response body is read and dropped; this linker has no notifier.
            result.result()
        }
    }

    static class SendLinker extends Linker{

        String url

        String userName

        String password

        String other

        /**
         * Called with true after a confirmed send, and with false when a response fails to parse
         * or the send is not reported as successful.
         */
        private Closure notifier

        Closure getNotifier() {
            return notifier
        }

        /**
         * The annotation only gives tools a type hint for the closure's delegate.
         */
        void setNotifier(@DelegatesTo(value = Boolean, strategy = Closure.DELEGATE_ONLY)Closure notifier) {
            this.notifier = notifier
        }

        @Override
        void message(Action<Message> closure) {

            Message message = new Message()
            closure.execute(message)

            JSONObject login = new JSONObject()
            login.put("user",userName)
            login.put("password",password)


            String content = login.toString()

            StringBuilder logUrl = new StringBuilder(url)
            logUrl.append("/api/v1/login")

            // Expects a body like {"data":{"userId":"u","authToken":"t"}}. If either value is
            // empty, the chain stops without calling the notifier. An exception message from
            // httpRequest fails to parse here, so the catch reports false.
            def callback = { data->
                try {
                    JSONObject json = new JSONObject(data)
                    json = new JSONObject(json.optString("data"))
                    def userId = json.optString("userId","")
                    def authToken = json.optString("authToken","")
                    if (!"".equals(userId) && !"".equals(authToken)){
                        createIM(userId,authToken,message)
                    }else{
                        null
                    }
                }catch (Exception e){
                    e.printStackTrace()
                    notifier == null ? null : notifier.call(false)
                }
            }

            httpRequest(logUrl.toString(),content,callback)
        }

        /**
         * Posts to im.create with the user named by `other`, authenticated by the login's id and
         * token.
         */
        void createIM(String userId,String authToken,Message message){

            StringBuilder urlBuilder = new StringBuilder(url)
            urlBuilder.append("/api/v1/im.create")

            String content = """ 
                            {\"username\": \"${other}\"}
                             """

            // This request sits outside the local try, but an exception here still ends in the
            // caller's catch in message's callback, which reports false.
            Executor.Result result = http(urlBuilder.toString())
                    .parameter("Content-Type","application/json")
                    .parameter("X-Auth-Token", authToken)
                    .parameter("X-User-Id", userId)
                    .method(Request.Method.Post)
                    .from(byte[])
                    .toString("utf-8")
                    .execute(content.getBytes("utf-8"))

            try {
                JSONObject json = new JSONObject(result.result())
                // Room is a nested JSON object whose _id identifies the room. If room is missing,
                // nothing is sent and the notifier is not called.
                String room = json.optString("room","")
                if (!"".equals(room)){
                    String roomId = new JSONObject(room).optString("_id")
                    sendMessageToRoom(userId,authToken,roomId,message)
                }
            }catch (Exception e){
                e.printStackTrace()
                notifier == null ? null : notifier.call(false)
            }
        }

        void sendMessageToRoom(String userId,String authToken,String roomId,Message message){
            StringBuilder urlBuilder = new StringBuilder(url)
            urlBuilder.append("/api/v1/chat.sendMessage")

            JSONObject json = new JSONObject()
            json.put("rid",roomId)
            json.put("msg",message.text)
            // Builds a body of the form {"message":{"rid":"<roomId>","msg":"<text>"}}.
            String content = new JSONObject().put("message",json).toString()
            // A transport failure here propagates to createIM's catch, which reports false.
            Executor.Result result = http(urlBuilder.toString())
                    .parameter("Content-Type","application/json")
                    .parameter("X-Auth-Token", authToken)
                    .parameter("X-User-Id", userId)
                    .method(Request.Method.Post)
                    .from(byte[])
                    .toString("utf-8")
                    .execute(content.getBytes("utf-8"))

            try {
                JSONObject response = new JSONObject(result.result())
                // Returns early only when success is true and a notifier is set. Every other path
                // falls through to the false call below.
                if (response.optBoolean("success") && notifier != null){
                    notifier.call(true)
                    return
                }
            }catch (Exception e){
                e.printStackTrace()
            }
            notifier == null ? null : notifier.call(false)

        }
    }
}
