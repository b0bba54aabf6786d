/*
 * Stand-in for Android's media session service, the part of the system that links a MediaController to
 * the MediaSession it was made for. The app's host, Robolectric, has no such service: its sessions and
 * controllers are not connected. This Robolectric shadow links them in-process, as the system does on a
 * phone: the transport controls of a controller reach the session's callback, and the playback state and
 * metadata the session is given reach the controller and its callbacks. Registered for the tests and the
 * start command in src/test/resources/robolectric.properties.
 */
package mediasession;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaSessionManager.class)
public class MediaSessionLink extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        return new Session(callback).session;
    }

    /** The framework's MediaController as written, which talks to the session through its token. */
    @Implements(MediaController.class)
    public static class Controller {
    }

    private static final class Session {
        private final List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        private PlaybackState state;
        private MediaMetadata metadata;
        final ISessionController controller;
        final ISession session;

        Session(ISessionCallback callback) {
            controller = link(ISessionController.class, (method, args) -> {
                switch (method.getName()) {
                    case "registerCallback":
                        controllers.add((ISessionControllerCallback) args[1]);
                        return null;
                    case "unregisterCallback":
                        controllers.remove(args[0]);
                        return null;
                    case "getPackageName":
                        return RuntimeEnvironment.getApplication().getPackageName();
                    case "getPlaybackState":
                        return state;
                    case "getMetadata":
                        return metadata;
                    default:
                        // a transport control, e.g. pause(package) -> onPause(package, pid, uid)
                        for (Method on : ISessionCallback.class.getMethods()) {
                            if (on.getName().equalsIgnoreCase("on" + method.getName())
                                    && on.getParameterCount() == args.length + 2) {
                                Object[] onArgs = new Object[on.getParameterCount()];
                                onArgs[0] = args[0];
                                onArgs[1] = Process.myPid();
                                onArgs[2] = Process.myUid();
                                System.arraycopy(args, 1, onArgs, 3, args.length - 1);
                                return on.invoke(callback, onArgs);
                            }
                        }
                        return null;
                }
            });
            session = link(ISession.class, (method, args) -> {
                switch (method.getName()) {
                    case "getController":
                        return controller;
                    case "setPlaybackState":
                        state = (PlaybackState) args[0];
                        for (ISessionControllerCallback c : controllers) {
                            c.onPlaybackStateChanged(state);
                        }
                        return null;
                    case "setMetadata":
                        metadata = (MediaMetadata) args[0];
                        for (ISessionControllerCallback c : controllers) {
                            c.onMetadataChanged(metadata);
                        }
                        return null;
                    case "destroySession":
                        for (ISessionControllerCallback c : controllers) {
                            c.onSessionDestroyed();
                        }
                        return null;
                    default:
                        return null;
                }
            });
        }
    }

    private interface Handler {
        Object call(Method method, Object[] args) throws Exception;
    }

    /** An in-process binder interface whose calls go to the handler. */
    private static <T extends IInterface> T link(Class<T> type, Handler handler) {
        Binder binder = new Binder();
        InvocationHandler calls = (proxy, method, args) -> {
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
            }
            Object result = handler.call(method, args == null ? new Object[0] : args);
            Class<?> returns = method.getReturnType();
            if (result == null && returns.isPrimitive() && returns != void.class) {
                return returns == boolean.class ? (Object) false : returns == long.class ? (Object) 0L : (Object) 0;
            }
            return result;
        };
        T proxy = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, calls));
        binder.attachInterface(proxy, type.getName());
        return proxy;
    }
}
