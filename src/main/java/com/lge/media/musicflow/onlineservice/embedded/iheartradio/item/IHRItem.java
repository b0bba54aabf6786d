/*
 * Abstract Serializable base for the item records; its serialVersionUID covers only this class,
 * not its subclasses.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.item;

import java.io.Serializable;

public abstract class IHRItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public IHRItem() {
    }
}
