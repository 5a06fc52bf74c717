package ru.yandex.speechkit.internal;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import ru.yandex.speechkit.Synthesis;

/**
 * Stand-in for the speech SDK's vocalizer, over the engine stand-in: Debian's espeak-ng speaks the
 * text in the voice of the language code; its PCM goes to SoundPlayerHelper in chunks of 200 ms,
 * then the one-byte end marker. Playing done and player errors come back through the engine and are
 * logged; after an error the player is cancelled.
 */
public class Vocalizer implements NativeEngine.Listener {
    static final String TAG = "SpeechKit";
    static final int SAMPLE_RATE = 22050; // espeak-ng's output rate
    static final int CHUNK_BYTES = SAMPLE_RATE / 5 * 2;
    static final int WAV_HEADER_BYTES = 44;

    private final SoundPlayerHelper player = new SoundPlayerHelper(NativeEngine.register(this), SAMPLE_RATE);

    public static void speak(final String language, final String text) {
        final Vocalizer vocalizer = new Vocalizer();
        new Thread() {
            @Override
            public void run() {
                vocalizer.play(text.isEmpty() ? new byte[0] : synthesize(language, text));
            }
        }.start();
    }

    private void play(byte[] pcm) {
        int offset = 0;
        do {
            int end = Math.min(pcm.length, offset + CHUNK_BYTES);
            player.play(new Synthesis(Arrays.copyOfRange(pcm, offset, end), SAMPLE_RATE));
            offset = end;
        } while (offset < pcm.length);
        player.play(new Synthesis(new byte[1], SAMPLE_RATE));
    }

    private static byte[] synthesize(String language, String text) {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try {
            Process process = new ProcessBuilder("espeak-ng", "-v", language, "--stdout").start();
            OutputStream in = process.getOutputStream();
            in.write(text.getBytes("UTF-8"));
            in.close();
            InputStream out = process.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = out.read(buffer)) > 0; ) {
                wav.write(buffer, 0, n);
            }
            process.waitFor();
        } catch (Exception e) {
            Log.e(TAG, "Vocalizer: " + e);
        }
        byte[] bytes = wav.toByteArray();
        return bytes.length > WAV_HEADER_BYTES ? Arrays.copyOfRange(bytes, WAV_HEADER_BYTES, bytes.length) : new byte[0];
    }

    @Override
    public void onEvent(String event, Object data) {
        if (event.equals("done")) {
            Log.d(TAG, "Vocalizer: playing done");
            player.release();
        } else if (event.equals("error")) {
            Log.e(TAG, "Vocalizer: player error " + data);
            player.cancel();
        }
    }
}
