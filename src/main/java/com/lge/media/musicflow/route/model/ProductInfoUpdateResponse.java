/*
 * Response type with an empty Data payload and no accessors.
 */
package com.lge.media.musicflow.route.model;

public class ProductInfoUpdateResponse extends MultiroomResponse<ProductInfoUpdateResponse.Data> {

    class Data {

    }

}
