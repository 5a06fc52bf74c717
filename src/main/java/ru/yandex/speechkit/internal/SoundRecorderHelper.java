/*
 * Captures microphone audio on its own thread and streams it to a native recorder identified by a
 * handle. start launches a CaptureThread that checks RECORD_AUDIO and builds an AudioRecord. The
 * thread then reports the start and passes each buffer it reads to native code until stop sets the
 * flag. After that it stops and releases the recorder, reports the stop, and tells native code to
 * stop. changeListener only raises flags, and the capture loop acts on them between reads. It
 * switches the native listener inside a fixed sequence of callbacks. Setup failures and
 * out-of-memory errors on the thread are reported to native code, which is then stopped.
 */
package ru.yandex.speechkit.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.nio.ByteBuffer;

class SoundRecorderHelper {
    /**
     * Mode that selects the plain microphone source; every other mode uses the voice-recognition
     * source.
     */
    private static final String sessionModeGeneral = "general";
    static final int SAMPLE_SIZE = 2; // sizeof short == 2 bytes
    static final int CHANNELS_COUNT = 1; // 1-mono 2-stereo
    static final int NUM_UPDATES = 2;
    static final String TAG = "SpeechKit";
    /**
     * Native handle passed to every callback; set to 0 once the capture thread has stopped the
     * native side.
     */
    private long nativeRecorder;
    private String sessionMode;
    private int sampleRate;
    /**
     * Passed with the sample rate to native code to size each read.
     */
    private int bufferCaptureTimeout;
    private Context context;
    /**
     * Volatile because stop and changeListener run on other threads while the capture loop reads
     * these flags.
     */
    private volatile boolean stopped;
    private volatile boolean listenerChangeRequested;
    private volatile boolean newListenerStarting;

    public SoundRecorderHelper(Context context, String sessionMode,
                               int sampleRate, int bufferCaptureTimeout,
                               long nativeRecorder) {
        this.context = context;
        this.nativeRecorder = nativeRecorder;
        this.sessionMode = sessionMode;
        this.sampleRate = sampleRate;
        this.bufferCaptureTimeout = bufferCaptureTimeout;
    }

    private class CaptureThread extends Thread {
        private AudioRecord recorder;
        private int bufferSizeInBytes;

        /**
         * Handles only OutOfMemoryError itself, by releasing the recorder and reporting and
         * stopping the native side; any other throwable goes to the process default handler, if
         * one is set.
         */
        public void initUncaughtExceptionHandler() {
            this.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {
                    if (ex instanceof OutOfMemoryError) {
                        if (recorder != null) {
                            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                recorder.stop();
                            }
                            recorder.release();
                        }

                        call_onSoundRecorderError(nativeRecorder,
                                0, ex.getMessage());
                        nativeStop(nativeRecorder);
                        nativeRecorder = 0;
                    } else {
                        UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
                        if (defaultUEH != null) defaultUEH.uncaughtException(thread, ex);
                    }
                }
            });
        }

        public void run() {
            // On setup failure the error is reported before native code is stopped, and no started
            // callback is sent.
            if (!initRecorder()) {
                call_onSoundRecorderError(nativeRecorder,
                        0, "initRecorder() failed");
                nativeStop(nativeRecorder);
            } else {
                recorder.startRecording();
                call_onSoundRecorderStarted(nativeRecorder);
                while (!stopped) {
                    // A new direct buffer is allocated for each read, so the buffer given to
                    // native code is not refilled by the next read.
                    ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSizeInBytes);
                    // The read blocks until data arrives, so stop takes effect only after the
                    // current read returns.
                    recorder.read(buffer, buffer.capacity());

                    // The switch happens between the read and the hand-off, so the buffer just
                    // read goes to the new listener.
                    if (listenerChangeRequested) {
                        // при смене аудио слушателя необходимо выполнить следующие операции
                        // в строго определённой последовательности
                        if (newListenerStarting) {
                            // 1. сообщить в Java-коде управляющей активности о прекращении текущей сессии recognition-а
                            // 2. перенаправить аудио в новый autoreleasing audio listener
                            // 3. сообщить в Java-коде управляющей активности о начале работы нового recognition-а
                            call_onSoundRecorderInterrupted(nativeRecorder);
                            changeListener(nativeRecorder);
                            call_onSoundRecorderStarted(nativeRecorder);
                        } else {
                            // 1. сообщить в Java-коде управляющей активности о временной остановке текущей сессии recognition-а
                            // 2. перенаправить аудио в новый persistent audio listener
                            // 3. сообщить в Java-коде управляющей активности о возобновлении работы recognition-а
                            call_onSoundRecorderStopped(nativeRecorder);
                            changeListener(nativeRecorder);
                            call_onSoundRecorderResumed(nativeRecorder);
                        }
                        // Cleared only after the switch, so each request is acted on once.
                        listenerChangeRequested = false;
                    }
                    call_handleSoundBuffer(nativeRecorder, buffer);
                }
                // Reached only after stop; the recorder is freed before native code is told, and
                // the handle is zeroed last.
                recorder.stop();
                recorder.release();
                call_onSoundRecorderStopped(nativeRecorder);
                nativeStop(nativeRecorder);
                nativeRecorder = 0;
            }
        }

        boolean initRecorder() {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Permission denial: Need RECORD_AUDIO permission to start recording for recognition");
                return false;
            }
            final int audioSource = sessionMode.equals(sessionModeGeneral) ? MediaRecorder.AudioSource.MIC
                    : MediaRecorder.AudioSource.VOICE_RECOGNITION;
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            // getMinBufferSize reports failure through these return codes instead of throwing, so
            // both are checked.
            bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if (bufferSizeInBytes == AudioRecord.ERROR || bufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
                // Retry with the legacy channel configuration constants
                channelConfig = channelConfig == AudioFormat.CHANNEL_IN_MONO ?
                        AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                if (bufferSizeInBytes == AudioRecord.ERROR || bufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
                    // Something is wrong
                    Log.e(TAG, "initRecorder: Failed to getMinBufferSize.");
                    return false;
                }
            }
            // Basing on the timeout for the chunk of data.
            bufferSizeInBytes = Math.max(call_calculateBufferSize(bufferCaptureTimeout, sampleRate,
                    SAMPLE_SIZE, CHANNELS_COUNT), bufferSizeInBytes);
            try {
                // The internal buffer is twice the read size (3200 gives 6400 bytes), so it can
                // hold two reads.
                recorder = new AudioRecord(audioSource, sampleRate,
                        channelConfig, audioFormat,
                        bufferSizeInBytes * SAMPLE_SIZE);
            } catch (IllegalArgumentException exception) {
                String params = ". Params: audioSource=" + audioSource + ", sampleRateInHz=" + sampleRate
                        + ", channelConfig=" + channelConfig + ", audioFormat=" + audioFormat
                        + ", bufferSizeInBytes=" + bufferSizeInBytes * SAMPLE_SIZE;
                Log.e(TAG, exception.getMessage() + params);
                return false;
            }
            int state = recorder.getState();
            // Construction can succeed and still leave the record uninitialized; the recorder is
            // released before failing.
            if (state == AudioRecord.STATE_UNINITIALIZED) {
                Log.e(TAG, "initRecorder: Failed to initialize AudioRecord.");
                recorder.release();
                return false;
            }
            return true;
        }
    }

    private native void call_onSoundRecorderInterrupted(long nativeRecorder);

    private native void call_onSoundRecorderStarted(long nativeRecorder);

    private native void call_onSoundRecorderStopped(long nativeRecorder);

    private native void call_onSoundRecorderResumed(long nativeRecorder);

    /**
     * Returns the read size in bytes from the timeout, sample rate, sample size and channel count.
     */
    private native int call_calculateBufferSize(int bufferCaptureTimeout, int sampleRate, int sampleSize, int channelCount);

    private native void call_handleSoundBuffer(long nativeRecorder, ByteBuffer buffer);

    private native void call_onSoundRecorderError(long nativeRecorder, int errorCode, String errorDescription);

    private native void nativeStop(long nativeRecorder);

    /**
     * The capture loop calls this native overload that takes the handle, not the public boolean
     * one.
     */
    private native void changeListener(long nativeRecorder);

    /**
     * Returns at once; results arrive through native callbacks from the capture thread, and each
     * call starts a separate thread.
     */
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    public void start() {
        CaptureThread t = new CaptureThread();
        t.initUncaughtExceptionHandler();
        t.start();
    }

    /**
     * Only sets the flag; the loop ends after its current read, and cleanup runs on the capture
     * thread.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * True selects the interrupted and started sequence, false the stopped and resumed one. It is
     * written before the volatile request flag, so the loop sees the new value when it sees the
     * request.
     */
    public void changeListener(boolean newListenerStarting) {
        this.newListenerStarting = newListenerStarting;
        listenerChangeRequested = true;
    }
}
