/*
 * Declares the calls that route code makes on the remote play service: client registration, adding
 * and removing routes, volume, status and position queries, and starting, pausing, resuming and
 * stopping playback. The nested Stub attaches itself under one descriptor string, which is how
 * asInterface finds that same object again.
 */
package com.lge.media.musicflow.route;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Binder interface of MultiroomRemotePlayService, used by MultiroomRouteProvider. Both run in the
 * app's process, so asInterface hands back the service's own binder object.
 */
public interface MultiroomRemotePlayService2 extends IInterface {

    void registerClient(Messenger messenger) throws RemoteException;

    void addRoute(String routeId) throws RemoteException;

    void removeRoute(String routeId) throws RemoteException;

    void setVolume(int level, String routeId) throws RemoteException;

    void stepVolume(boolean up, String routeId) throws RemoteException;

    void getStatus(String sessionId, String itemId, int hash) throws RemoteException;

    void setRoutePosition(String sessionId, String itemId, long position) throws RemoteException;

    void startRoute(String url, String metadata, long position, int hash) throws RemoteException;

    void pauseRoute(String routeId) throws RemoteException;

    void resumeRoute(String routeId) throws RemoteException;

    void stopRoute(String routeId) throws RemoteException;

    abstract class Stub extends Binder implements MultiroomRemotePlayService2 {
        private static final String DESCRIPTOR = "com.lge.media.musicflow.route.MultiroomRemotePlayService2";

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it; without this call asInterface returns null even for this
            // service's own binder.
            attachInterface(this, DESCRIPTOR);
        }

        public static MultiroomRemotePlayService2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns the object attached under DESCRIPTOR for a binder in
            // this process and null for any other, so callers must null-check the result.
            return (MultiroomRemotePlayService2) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
