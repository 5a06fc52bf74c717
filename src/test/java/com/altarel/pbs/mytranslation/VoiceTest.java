/*
 * Runs the speech paths end to end. For the mic, espeak-ng speech of a text is fed to the shadowed
 * microphone, and the mic button starts the recognizer with request 31. The test clicks its first
 * language entry and, once the recognizer finishes, hands its result back to MainActivity, which
 * fills the source field. For the speaker, the test watches the SpeechKit log for the vocalizer's
 * messages and checks the samples that reached any AudioTrack. Because results arrive
 * asynchronously, await() polls while draining the main looper.
 */
package com.altarel.pbs.mytranslation;

import android.Manifest;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import ru.yandex.speechkit.gui.RecognizerActivity;
import ru.yandex.speechkit.internal.InternalTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // 1000 tries with 20 ms sleeps give the 20-second bound. Idling the main looper each round
        // lets posted callbacks run, so the condition can change.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after the last try.
        assertTrue(condition.call());
    }

    /** Feeds the microphone 16 kHz PCM that espeak-ng made of the text, then silence. */
    private static void speakIntoMicrophone(String text) throws Exception {
        // Needs espeak-ng on the PATH; with --stdout it writes a WAV stream that AudioSystem can
        // parse.
        Process espeak = new ProcessBuilder("espeak-ng", "-v", "en", "--stdout", text).start();
        // Converts the parsed stream into signed, little-endian, 16-bit mono samples at 16000 Hz.
        AudioInputStream speech = AudioSystem.getAudioInputStream(new AudioFormat(16000f, 16, 1, true, false),
                AudioSystem.getAudioInputStream(new BufferedInputStream(espeak.getInputStream())));
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = speech.read(buffer)) > 0; ) {
            pcm.write(buffer, 0, n);
        }
        final ByteBuffer microphone = ByteBuffer.wrap(pcm.toByteArray());
        // Every read fills the whole requested size: speech bytes while any remain, then zeros.
        // The recognizer therefore keeps receiving audio and hears silence after the words.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer out, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    out.put(microphone.hasRemaining() ? microphone.get() : 0);
                }
                return sizeInBytes;
            }
        });
    }

    /**
     * Clicks the mic button, checks request code 31 and builds the recognizer from that intent. It
     * then clicks the first entry of the languages row, the first view inside the content.
     */
    private static String readText(MainActivity main) throws Exception {
        main.findViewById(R.id.imageView_readText).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(31, request.requestCode);
        final RecognizerActivity recognizer = Robolectric.buildActivity(RecognizerActivity.class, request.intent).setup().get();
        ViewGroup languages = (ViewGroup) ((ViewGroup) recognizer.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) languages.getChildAt(0)).getChildAt(0).performClick();
        // Waits for the recognizer to finish, then delivers its result code and intent to
        // MainActivity as an activity result.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recognizer.isFinishing();
            }
        });
        shadowOf(main).receiveResult(request.intent, shadowOf(recognizer).getResultCode(), shadowOf(recognizer).getResultIntent());
        return main.editTextFrom.getText().toString();
    }

    @Test
    public void micPutsTheRecognizedTextIntoTheSourceField() throws Exception {
        // RECORD_AUDIO is granted, so recording works and the recognized words replace the source
        // text.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        speakIntoMicrophone("hello world");
        assertEquals("hello world", readText(Robolectric.setupActivity(MainActivity.class)));
    }

    @Test
    public void micWithoutPermissionReportsTheErrorAndLeavesTheSourceField() throws Exception {
        // Without the permission, the recorder's error text appears as a toast, the recognizer
        // still finishes, and the source field keeps its text.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.editTextFrom.setText("as it was");
        assertEquals("as it was", readText(main));
        assertEquals("initRecorder() failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The returned condition is true once any SpeechKit log entry has exactly this message.
     */
    private static Callable<Boolean> logged(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechKit")) {
                    if (item.msg.equals(message)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void speakerPlaysTheTranslationAndReportsPlayingDone() throws Exception {
        final ByteArrayOutputStream played = InternalTest.recordSpeaker();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.imageView_speakText).performClick();
        await(logged("Vocalizer: player error 10"));
        assertEquals(0, played.size());

        main.editTextTo.setText("привет мир");
        main.findViewById(R.id.imageView_speakText).performClick();
        await(logged("Vocalizer: playing done"));
        // Locked on the stream because recordSpeaker's listener writes to it under the same lock.
        synchronized (played) {
            ByteBuffer samples = ByteBuffer.wrap(played.toByteArray());
            // Read as 16-bit mono at 22050 Hz, more than 22050 bytes is over half a second of
            // audio and fewer than 3*22050*2 bytes is under three seconds.
            assertTrue(samples.capacity() > 22050 && samples.capacity() < 3 * 22050 * 2);
            int loudest = 0;
            // Finds the largest absolute 16-bit value; a peak above 1000 shows the output is not
            // silence.
            while (samples.remaining() > 1) {
                loudest = Math.max(loudest, Math.abs(samples.getShort()));
            }
            assertTrue(loudest > 1000);
        }
    }
}
