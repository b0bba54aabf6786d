/*
 * Gson leaves out the null data field, so the message is just {"msg":"NEW_VER_SEARCH"}.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

/**
 * Request of NEW_VER_SEARCH. Header-only request.
 */
public class NewVersionSearchRequest extends MultiroomRequest<NewVersionSearchRequest.Data> {

    public NewVersionSearchRequest() {
        super(RouteMessageType.NEW_VER_SEARCH.toString());
    }

    /**
     * This empty type only fills the generic parameter.
     */
    class Data {
    }
}
