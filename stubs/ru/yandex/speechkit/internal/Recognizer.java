/*
 * Recognizes speech on this machine with pocketsphinx_continuous over a grammar of the English
 * column of words.tsv, so only those words can come back, and only for a language that has a model
 * directory under MODELS.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import multillect.MultillectServer;

/**
 * Stand-in for the speech SDK's recognizer, over the engine stand-in: it records 16 kHz audio
 * through SoundRecorderHelper until speech is followed by a second of silence (or for 10 seconds in
 * all), then writes it to a WAV and hands that to Debian's pocketsphinx with a grammar that takes any sequence of the
 * English words of words.tsv. A language with no pocketsphinx model here, a recorder error or an
 * empty result ends in the callback's onError.
 */
public class Recognizer implements NativeEngine.Listener {

    public interface Callback {
        void onResult(String text);

        void onError(String error);
    }

    static final int SAMPLE_RATE = 16000;
    static final int MAX_SAMPLES = 10 * SAMPLE_RATE;
    static final int SPEECH_LEVEL = 1000;
    static final String MODELS = "/usr/share/pocketsphinx/model/";

    private final Context context;
    private final String language;
    private final Callback callback;
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private SoundRecorderHelper recorder;
    private boolean speechHeard;
    private int silentSamples;

    public Recognizer(Context context, String language, Callback callback) {
        this.context = context;
        this.language = language;
        this.callback = callback;
    }

    public void start() {
        recorder = new SoundRecorderHelper(context, "general", SAMPLE_RATE, 100, NativeEngine.register(this));
        recorder.start();
    }

    @Override
    public void onEvent(String event, Object data) {
        if (event.equals("buffer")) {
            ByteBuffer buffer = ((ByteBuffer) data).order(ByteOrder.LITTLE_ENDIAN);
            boolean loud = false;
            for (int i = 0; i + 1 < buffer.capacity(); i += 2) {
                short sample = buffer.getShort(i);
                loud |= Math.abs(sample) > SPEECH_LEVEL;
                audio.write(sample);
                audio.write(sample >> 8);
            }
            speechHeard |= loud;
            silentSamples = loud ? 0 : silentSamples + buffer.capacity() / 2;
            // Stops once a loud buffer has been followed by at least 16000 quiet samples (one
            // second at 16 kHz), or once 160000 samples (ten seconds) are held in all.
            if (speechHeard && silentSamples >= SAMPLE_RATE || audio.size() / 2 >= MAX_SAMPLES) {
                recorder.stop();
            }
        } else if (event.equals("stopped")) {
            try {
                String text = recognize();
                finish(text.isEmpty() ? null : text, "Nothing recognized");
            } catch (Exception e) {
                finish(null, e.getMessage());
            }
        } else if (event.equals("error")) {
            finish(null, (String) data);
        }
    }

    private String recognize() throws IOException, InterruptedException {
        File model = new File(MODELS + language);
        if (!model.isDirectory()) {
            throw new IOException("No recognition model for " + language);
        }
        File wav = File.createTempFile("speech", ".wav");
        File grammar = File.createTempFile("words", ".gram");
        try {
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(audio.toByteArray()),
                    new AudioFormat(SAMPLE_RATE, 16, 1, true, false), audio.size() / 2), AudioFileFormat.Type.WAVE, wav);
            writeGrammar(grammar);
            Process process = new ProcessBuilder("pocketsphinx_continuous",
                    "-hmm", model + "/" + language, "-dict", model + "/cmudict-" + language + ".dict",
                    "-jsgf", grammar.getPath(), "-infile", wav.getPath(), "-logfn", "/dev/null").start();
            String text = read(new InputStreamReader(process.getInputStream(), "UTF-8")).trim();
            process.waitFor();
            return text;
        } finally {
            wav.delete();
            grammar.delete();
        }
    }

    private static void writeGrammar(File grammar) throws IOException {
        List<String[]> table = MultillectServer.readTable();
        int english = Arrays.asList(table.get(0)).indexOf("en");
        StringBuilder words = new StringBuilder();
        for (String[] row : table.subList(1, table.size())) {
            words.append(words.length() == 0 ? "" : " | ").append(row[english]);
        }
        FileWriter out = new FileWriter(grammar);
        out.write("#JSGF V1.0;\ngrammar words;\npublic <words> = ( " + words + " )* ;\n");
        out.close();
    }

    private static String read(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) {
            text.append(buffer, 0, n);
        }
        reader.close();
        return text.toString();
    }

    private void finish(final String text, final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (text != null) {
                    callback.onResult(text);
                } else {
                    callback.onError(error);
                }
            }
        });
    }
}
