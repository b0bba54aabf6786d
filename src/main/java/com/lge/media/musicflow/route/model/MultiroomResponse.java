package com.lge.media.musicflow.route.model;

/**
 * Base of every message received from a speaker, parsed by Gson from
 * {"msg":"<RouteMessageType name>","result":"OK","data":{...}}.
 */
public abstract class MultiroomResponse<T> {

    public String msg;
    public String result;
    public T data;

    /**
     * A reply without a result, or with "OK" or "success", counts as done.
     */
    public boolean isResultOk() {
        return result == null || "OK".equalsIgnoreCase(result) || "success".equalsIgnoreCase(result);
    }
}
