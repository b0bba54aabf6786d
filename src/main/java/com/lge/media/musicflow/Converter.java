/*
 * Contract for turning a source object of type T into a MediaItem subtype.
 */
package com.lge.media.musicflow;

import com.lge.media.musicflow.common.MediaItem;

public interface Converter<T, MEDIA extends MediaItem> {

    MEDIA convert(T object);
}
