package com.lge.media.musicflow.route.remote;

import com.lge.media.musicflow.route.MultiroomRemotePlayService2;

/**
 * Base of the binder that MultiroomRemotePlayService returns from onBind.
 */
public abstract class MultiroomRemotePlayStub extends MultiroomRemotePlayService2.Stub {
}
