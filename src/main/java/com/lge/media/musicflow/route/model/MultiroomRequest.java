package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.RouteMessageType;

import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Base of every request sent to a speaker. On the wire a request is the JSON object
 * {"msg":"<RouteMessageType name>","data":{...}}; data is left out when a subclass does not set it.
 */
public abstract class MultiroomRequest<T> {

    protected String msg;
    protected T data;

    public MultiroomRequest(String msg) {
        this.msg = msg;
    }

    public RouteMessageType getMessageType() {
        return RouteMessageType.valueOf(msg);
    }

    private byte[] toJsonBytes() {
        return AsyncSocketManager.getGson().toJson(this).getBytes(AsyncSocketManager.utf8Charset);
    }

    /**
     * The UTF-8 JSON payload, sized exactly and at position 0.
     */
    public ByteBuffer toByteBuffer() {
        return ByteBuffer.wrap(toJsonBytes());
    }

    /**
     * The JSON payload encrypted with the given cipher, sized exactly and at position 0.
     */
    public ByteBuffer toEncryptByteBuffer(Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        return ByteBuffer.wrap(cipher.doFinal(toJsonBytes()));
    }
}
