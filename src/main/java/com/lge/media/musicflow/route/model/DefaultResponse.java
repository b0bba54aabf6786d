/*
 * Generic reply type whose empty Data class exposes no fields.
 */
package com.lge.media.musicflow.route.model;

public class DefaultResponse extends MultiroomResponse<DefaultResponse.Data> {
	class Data {
	}
}
