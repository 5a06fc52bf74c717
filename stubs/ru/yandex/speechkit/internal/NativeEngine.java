/*
 * Binds the helpers' native callbacks to plain Java listeners chosen by handle, with no native
 * code behind them; nativeStop passes its event on and then drops that handle's listener, and a
 * reachability change reaches every listener still registered.
 */
package ru.yandex.speechkit.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the speech SDK's native engine, which can't be had here. Its shadows, registered in
 * robolectric.properties, bind the native methods of SoundRecorderHelper, SoundPlayerHelper and
 * NetworkReachabilityHelper under Robolectric and hand each call on, by the helper's handle, to the
 * listener registered for it (the recognizer or the vocalizer); a reachability change goes to every
 * listener.
 */
public class NativeEngine {

    public interface Listener {
        void onEvent(String event, Object data);
    }

    private static final Map<Long, Listener> listeners = new ConcurrentHashMap<Long, Listener>();
    private static final AtomicLong handles = new AtomicLong();

    public static long register(Listener listener) {
        long handle = handles.incrementAndGet();
        listeners.put(handle, listener);
        return handle;
    }

    static void event(long handle, String event, Object data) {
        Listener listener = listeners.get(handle);
        if (listener != null) {
            listener.onEvent(event, data);
        }
    }

    @Implements(className = "ru.yandex.speechkit.internal.SoundRecorderHelper", isInAndroidSdk = false)
    public static class ShadowSoundRecorderHelper {
        @Implementation
        protected void call_onSoundRecorderInterrupted(long nativeRecorder) {
            event(nativeRecorder, "interrupted", null);
        }

        @Implementation
        protected void call_onSoundRecorderStarted(long nativeRecorder) {
            event(nativeRecorder, "started", null);
        }

        @Implementation
        protected void call_onSoundRecorderStopped(long nativeRecorder) {
            event(nativeRecorder, "stopped", null);
        }

        @Implementation
        protected void call_onSoundRecorderResumed(long nativeRecorder) {
            event(nativeRecorder, "resumed", null);
        }

        @Implementation
        protected int call_calculateBufferSize(int bufferCaptureTimeout, int sampleRate, int sampleSize, int channelCount) {
            // Bytes for one capture period: for example 100 ms at 16000 Hz, 2-byte samples and one
            // channel gives 100 × 16000 / 1000 × 2 × 1 = 3200.
            return bufferCaptureTimeout * sampleRate / 1000 * sampleSize * channelCount;
        }

        @Implementation
        protected void call_handleSoundBuffer(long nativeRecorder, ByteBuffer buffer) {
            event(nativeRecorder, "buffer", buffer);
        }

        @Implementation
        protected void call_onSoundRecorderError(long nativeRecorder, int errorCode, String errorDescription) {
            event(nativeRecorder, "error", errorDescription);
        }

        @Implementation
        protected void nativeStop(long nativeRecorder) {
            event(nativeRecorder, "nativeStop", null);
            listeners.remove(nativeRecorder);
        }

        @Implementation
        protected void changeListener(long nativeRecorder) {
            event(nativeRecorder, "changeListener", null);
        }
    }

    @Implements(className = "ru.yandex.speechkit.internal.SoundPlayerHelper", isInAndroidSdk = false)
    public static class ShadowSoundPlayerHelper {
        @Implementation
        protected void call_onPlayerError(long cPlayer, int errCode) {
            event(cPlayer, "error", errCode);
        }

        @Implementation
        protected void call_onPlayingDone(long cPlayer) {
            event(cPlayer, "done", null);
        }
    }

    @Implements(className = "ru.yandex.speechkit.internal.NetworkReachabilityHelper", isInAndroidSdk = false)
    public static class ShadowNetworkReachabilityHelper extends ShadowBroadcastReceiver {
        @Implementation
        protected static void reachabilityChanged() {
            for (Listener listener : listeners.values()) {
                listener.onEvent("reachabilityChanged", null);
            }
        }
    }
}
