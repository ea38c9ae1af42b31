/*
 * Holds one bridge message and converts it to and from JSON. toJson writes the five fields into
 * one object, and parseMessages turns a JSON array string into a list of messages.
 */
package com.mivonor.utils.web;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息内容
 */
public final class Message {
    String callbackId;
    String responseId;
    String responseData;
    String data;
    String handlerName;

    /**
     * 转为JSON格式的String
     */
    public String toJson() {
        JSONObject jo = new JSONObject();

        try {
            // org.json's put with a null value removes the key, so unset fields are left out of
            // the output.
            jo.put("callbackId", callbackId);
            jo.put("data", data);
            jo.put("handlerName", handlerName);
            jo.put("responseData", responseData);
            jo.put("responseId", responseId);
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a put throws a JSONException.
        return null;
    }

    /**
     * 解析Message消息{@link Message}内容
     */
    public static List<Message> parseMessages(String jsonArrayStr) {
        List<Message> list = new ArrayList<>();
        // A string that is not a JSON array gives an empty list. An error partway through keeps
        // the messages parsed so far, because the catch is outside the loop. For example, if
        // element 2 is not an object, the list holds elements 0 and 1.
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                Message m = new Message();
                JSONObject jo = jsonArray.getJSONObject(i);
                // Absent keys become null, the same state that toJson later leaves out.
                m.handlerName = jo.has("handlerName") ? jo.getString("handlerName") : null;
                m.callbackId = jo.has("callbackId") ? jo.getString("callbackId") : null;
                m.responseData = jo.has("responseData") ? jo.getString("responseData") : null;
                m.responseId = jo.has("responseId") ? jo.getString("responseId") : null;
                m.data = jo.has("data") ? jo.getString("data") : null;
                list.add(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }
}
