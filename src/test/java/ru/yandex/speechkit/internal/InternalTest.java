/*
 * Exercises the SpeechKit internal helpers directly. An Events instance registers with
 * NativeEngine at construction, and a helper given its handle reports events there, recorded in
 * order as names and data. Each test sets the shadowed platform state that a helper reads:
 * location, network info, the audio record source or the audio track listener. It then checks the
 * event sequence or the returned values. recordSpeaker is also used by VoiceTest to capture
 * speaker output.
 */
package ru.yandex.speechkit.internal;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.yandex.speechkit.Synthesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InternalTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records what a helper hands on to the engine stand-in under its handle. */
    private static class Events implements NativeEngine.Listener {
        /**
         * Synchronized lists, because helpers call onEvent from their own threads while the test
         * reads them.
         */
        final List<String> names = Collections.synchronizedList(new ArrayList<String>());
        final List<Object> data = Collections.synchronizedList(new ArrayList<Object>());
        /**
         * Registered when the object is built, so every Events, including an anonymous subclass,
         * has a handle before it is passed to a helper.
         */
        final long handle = NativeEngine.register(this);

        @Override
        public void onEvent(String event, Object data) {
            names.add(event);
            this.data.add(data);
        }

        /**
         * Polls up to 500 times, 10 ms apart (about 5 seconds), and returns quietly on timeout,
         * leaving the assertions that follow to fail.
         */
        void await(String event) throws InterruptedException {
            for (int i = 0; i < 500 && !names.contains(event); i++) {
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void locationProviderIsNullSetOrDefaultGatedByPermission() {
        // With the provider set to null, getLocation returns null.
        LocationProviderInternal.setLocationProvider(null);
        assertNull(LocationProviderInternal.getLocationProvider(app).getLocation());

        // Clears the static provider by reflection, so getLocationProvider falls back to its
        // default. Without location permission that default returns a Location rather than null;
        // once coarse location is granted it returns the last known network fix.
        ReflectionHelpers.setStaticField(LocationProviderInternal.class, "provider", null);
        Location location = LocationProviderInternal.getLocationProvider(app).getLocation();
        assertEquals("", location.getProvider());
        Location known = new Location(LocationManager.NETWORK_PROVIDER);
        known.setLatitude(55.75);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(55.75, LocationProviderInternal.getLocationProvider(app).getLocation().getLatitude(), 0);
    }

    /**
     * Installs a NetworkInfo of the given type and state, marked available, with subtype 0.
     */
    private void network(int type, NetworkInfo.State state) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
                ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    /**
     * Broadcasts the connectivity action and idles the main looper so a registered receiver has
     * run before the test checks.
     */
    private void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkReachabilityReportsConnectionTypeAndNetworksComingBack() {
        // A connecting mobile network outranks a connected Wi-Fi, Wi-Fi counts once mobile is
        // disconnected, and NONE is reported when neither is up.
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertEquals(NetworkReachabilityHelper.CONNECTION_TYPE_MOBILE, NetworkReachabilityHelper.getConnectionType(app));
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        assertEquals(NetworkReachabilityHelper.CONNECTION_TYPE_WIFI, NetworkReachabilityHelper.getConnectionType(app));

        // Only a started helper reports, and only while a network is up. The first broadcast gives
        // one reachabilityChanged; the broadcast with nothing connected and the one after stop add
        // none. Restarting with Wi-Fi back gives the second event.
        Events events = new Events();
        NetworkReachabilityHelper.start(app);
        connectivityChanged();
        assertEquals(Arrays.asList("reachabilityChanged"), events.names);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals(NetworkReachabilityHelper.CONNECTION_TYPE_NONE, NetworkReachabilityHelper.getConnectionType(app));
        connectivityChanged();
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        NetworkReachabilityHelper.stop(app);
        connectivityChanged();
        assertEquals(1, events.names.size());
        NetworkReachabilityHelper.start(app);
        connectivityChanged();
        NetworkReachabilityHelper.stop(app);
        assertEquals(2, events.names.size());
    }

    @Test
    public void postRequestGivesTheBodyOnOkAndTheStatusOrErrorOtherwise() throws Exception {
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the request body, then the method and the Content-type header, so the result text
        // shows exactly how PostRequest sent the text.
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                body.write((" " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-type")).getBytes());
                exchange.sendResponseHeaders(200, body.size());
                OutputStream out = exchange.getResponseBody();
                body.writeTo(out);
                out.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            PostRequest ok = new PostRequest("привет мир", url + "/echo");
            assertTrue(ok.wasRequestSuccessful());
            // The body is the form field request carrying the form-encoded text, sent by POST with
            // the form content type.
            assertEquals("request=%D0%BF%D1%80%D0%B8%D0%B2%D0%B5%D1%82+%D0%BC%D0%B8%D1%80 POST application/x-www-form-urlencoded",
                    ok.getResultText());

            PostRequest missing = new PostRequest("x", url + "/missing");
            assertFalse(missing.wasRequestSuccessful());
            // A non-200 reply is not successful, and its status line becomes the result text.
            assertEquals("HTTP/1.1 404 Not Found", missing.getResultText());
        } finally {
            server.stop(0);
        }
        // A URL that can't be used gives a result text that starts with a newline, "Error: " and
        // the exception's class.
        PostRequest unparsable = new PostRequest("x", "no url");
        assertFalse(unparsable.wasRequestSuccessful());
        assertTrue(unparsable.getResultText().startsWith("\nError: java.lang.IllegalStateException"));
    }

    @Test
    public void preferencesRoundTripAndAMissingKeyReadsEmpty() {
        PreferencesStorageHelper.setString(app, "uuid", "1234");
        assertEquals("1234", PreferencesStorageHelper.getString(app, "uuid"));
        // A missing key reads as an empty string, not null.
        assertEquals("", PreferencesStorageHelper.getString(app, "missing"));
    }

    @Test
    public void soundRecorderHandsBuffersOnAndChangesListenersBetweenReads() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The fake microphone yields consecutive byte values that wrap every 256, so the test can
        // tell which source bytes a buffer holds.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private byte next;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    buffer.put(next++);
                }
                return sizeInBytes;
            }
        });
        final SoundRecorderHelper[] recorder = new SoundRecorderHelper[1];
        // Acts inside the callback: after the second buffer it calls changeListener(true), after
        // the third changeListener(false), and after the fourth stop().
        Events events = new Events() {
            @Override
            public void onEvent(String event, Object data) {
                super.onEvent(event, data);
                int buffers = Collections.frequency(names, "buffer");
                if (event.equals("buffer")) {
                    if (buffers == 2) {
                        recorder[0].changeListener(true);
                    } else if (buffers == 3) {
                        recorder[0].changeListener(false);
                    } else if (buffers == 4) {
                        recorder[0].stop();
                    }
                }
            }
        };
        recorder[0] = new SoundRecorderHelper(app, "general", 16000, 100, events.handle);
        recorder[0].start();
        events.await("nativeStop");
        // changeListener(true) shows as interrupted then started, and changeListener(false) as
        // stopped then resumed. stop() ends with stopped, followed by nativeStop.
        assertEquals(Arrays.asList("started", "buffer", "buffer", "interrupted", "changeListener", "started", "buffer",
                "stopped", "changeListener", "resumed", "buffer", "stopped", "nativeStop"), events.names);
        // Index 2 is the second buffer, after started and the first buffer. At 8000 bytes per
        // buffer it begins at source byte 8000, cast to byte as the source wraps.
        ByteBuffer second = (ByteBuffer) events.data.get(2);
        assertEquals(8000, second.capacity());
        assertEquals((byte) 8000, second.get(0));
        assertEquals((byte) 8001, second.get(1));
    }

    @Test
    public void soundRecorderWithoutPermissionReportsTheErrorAndStops() throws Exception {
        Events events = new Events();
        // Without RECORD_AUDIO the recorder reports only the error and then nativeStop.
        new SoundRecorderHelper(app, "general", 16000, 100, events.handle).start();
        events.await("nativeStop");
        assertEquals(Arrays.asList("error", "nativeStop"), events.names);
        assertEquals("initRecorder() failed", events.data.get(0));
    }

    /** Collects what is written to any AudioTrack, the speaker; read it synchronized on the stream. */
    public static ByteArrayOutputStream recordSpeaker() {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
                // Writers lock on the stream so a reader holding the same lock sees a consistent
                // snapshot.
                synchronized (played) {
                    played.write(audioData, 0, audioData.length);
                }
            }
        });
        return played;
    }

    @Test
    public void soundPlayerPlaysChunksReportsDoneAfterTheEndMarkerAndErrorsOnEmptyChunks() throws Exception {
        ByteArrayOutputStream played = recordSpeaker();
        Events events = new Events();
        SoundPlayerHelper player = new SoundPlayerHelper(events.handle, 16000);
        Thread.sleep(100); // the player thread resets its offset first
        byte[] chunk = new byte[3200];
        Arrays.fill(chunk, (byte) 7);
        // Two 3200-byte chunks and a 1-byte chunk, 6401 bytes in all, reach the speaker, and done
        // is the only event.
        player.play(new Synthesis(chunk, 16000));
        player.play(new Synthesis(chunk, 16000));
        player.play(new Synthesis(new byte[1], 16000));
        events.await("done");
        assertEquals(Arrays.asList("done"), events.names);
        assertEquals(6401, played.size());

        // An empty chunk reports error code 10 before play returns, since the assertion follows
        // without waiting.
        player.play(new Synthesis(new byte[0], 16000));
        assertEquals(Arrays.asList("done", "error"), events.names);
        assertEquals(10, events.data.get(1));

        Events later = new Events();
        // A player made with 22050 Hz leaves the static AudioTrack at that sample rate.
        player = new SoundPlayerHelper(later.handle, 22050);
        assertEquals(22050, ((AudioTrack) ReflectionHelpers.getStaticField(SoundPlayerHelper.class, "at")).getSampleRate());
        Thread.sleep(100);
        player.play(new Synthesis(new byte[4410], 22050));
        Thread.sleep(400); // the chunk has played before the end is signalled
        // Once the chunk has played, setAllSoundSent reports done before it returns.
        player.setAllSoundSent();
        assertEquals(Arrays.asList("done"), later.names);
    }

    @Test
    public void soundPlayerCancelStopsPlaying() throws Exception {
        Events events = new Events();
        SoundPlayerHelper player = new SoundPlayerHelper(events.handle, 16000);
        Thread.sleep(100);
        player.play(new Synthesis(new byte[3200], 16000));
        // After cancel, neither the queued chunk nor a later one leads to any event within 400 ms.
        player.cancel();
        player.play(new Synthesis(new byte[1], 16000));
        Thread.sleep(400);
        assertTrue(events.names.isEmpty());
    }
}
