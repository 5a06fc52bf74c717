/*
 * Plays 16-bit mono PCM chunks handed over by native code and reports to native code when playback
 * is done or fails. All instances share one background player thread and one AudioTrack, and the
 * track is remade when an instance needs a different sample rate. play queues each chunk's
 * duration and posts the write to the player thread. A Timer fires after each duration, and when
 * it reaches the zero marker added by setAllSoundSent it reports done. cancel stops the timer and
 * pauses and flushes the track; after that, play and setAllSoundSent do nothing.
 */
package ru.yandex.speechkit.internal;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.yandex.speechkit.Synthesis;

class SoundPlayerHelper {
	
	static final String TAG = "SpeechKit";
	
	private static HandlerThread playerThread = null;
	private static Object playerThreadGuard = new Object();
	private static AudioTrack at = null;
	private static Object audioTrackGuard = new Object();
	
	static final int BYTES_IN_FRAME = 2;
	/**
	 * Total bytes handed to play so far; zero marks the start of a playback, which creates a fresh
	 * queue and timer.
	 */
	private int offset;
	private long cPlayer = 0L;
	
	private native void call_onPlayerError(long cPlayer, int errCode);
	private native void call_onPlayingDone(long cPlayer);
	
	private Synthesis synthesis;

	private Timer timer = null;
	private int lastPosition = -1;
	/**
	 * Queued chunk durations in milliseconds; the head belongs to the chunk being timed, and a 0
	 * entry marks that all sound was sent.
	 */
	private ConcurrentLinkedQueue<Integer> timingsQueue = null;
	private Object timingsQueueGuard = new Object();
	
	private boolean stopped;
	
	private class MyTimerTask extends TimerTask {
		public void run() {
			synchronized (timingsQueueGuard) {
				if (timingsQueue == null) {
					return;
				} else {
					if (at.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
						return;
					}
					// Drops the chunk whose time just ran out. Example: with queue [120, 80, 0],
					// the first task fires after 120 ms, drops 120 and schedules 80. The next task
					// drops 80, sees 0 and reports done.
					timingsQueue.poll();
					int position = at.getPlaybackHeadPosition();
					lastPosition = position;
					if (timingsQueue.size() > 0) {
						int newPeriod = timingsQueue.peek().intValue();
						if (newPeriod > 0) {
							Log.d(TAG, "TimerTask.run(): new period = " + Integer.toString(newPeriod));
							timer.schedule(new MyTimerTask(), newPeriod);
						} else { // 0, means all data is sent, time to call onPlayingDone()
							Log.d(TAG, "TimerTask.run(): playing done.");
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							timer = null;
							lastPosition = -1;
							timingsQueue = null;
							call_onPlayingDone(cPlayer);
						}
					} else {
						Log.d(TAG, "TimerTask.run(): queue is empty.");
					}
				}
			}
		}
	}
	
	public SoundPlayerHelper(long cPlayer, int sampleRate) {

		Log.v(TAG, "SoundPlayerHelper()");
		
		this.cPlayer = cPlayer;
		
		stopped = false;
		
		synchronized (playerThreadGuard) {
			if (playerThread == null) {
				playerThread = new HandlerThread("PlayerThread");
				playerThread.start();
			}
		}
		
		final int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT);
		synchronized (audioTrackGuard) {
			// The track is created with the first instance's sample rate and remade, releasing the
			// old one, for an instance that asks for a different rate.
			if (at == null || at.getSampleRate() != sampleRate) {
				if (at != null) {
					at.release();
				}
				at = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				if (at.getState() == AudioTrack.STATE_UNINITIALIZED) {
					onError(ru.yandex.speechkit.Error.fromCode(3));
				}
			}
		}
		
		Handler playerThreadHandler = new Handler(playerThread.getLooper());
		playerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				offset = 0;
			}
		});
	}
	
	public void onError(ru.yandex.speechkit.Error error) {
		call_onPlayerError(cPlayer, error.getCode());
	}
	
	public void play(Synthesis synthesis) {
		Log.v(TAG, "SoundPlayerHelper.play()");
		
		if (stopped) { return; }
		
		final Synthesis s = synthesis;
		this.synthesis = synthesis;
		
		Log.v(TAG, "Offset: " + Integer.toString(offset));
		
		if (synthesis.getAudio().getData().length <= 0) {
			call_onPlayerError(cPlayer, 10);
			return;
		}
		
		// A one-byte chunk queues the done marker through setAllSoundSent before this chunk's own
		// duration is added.
		if (synthesis.getAudio().getData().length == 1) {
			setAllSoundSent();
		}
		
		// Duration in milliseconds with integer division: 8000 samples at 16000 Hz give
		// 8000*1000/16000 = 500 ms.
		final int chunkPlayingTime = (synthesis.getAudio().getSoundInfo().getSampleCount() * 1000) /
				synthesis.getAudio().getSoundInfo().getSampleRate();
		Log.v(TAG, "chunkPlayingTime = " + Integer.toString(chunkPlayingTime));
		
		// timingsQueue
		synchronized (timingsQueueGuard) {
			if (offset == 0) { // the beginning of playing
				timingsQueue = new ConcurrentLinkedQueue<Integer>();
				timer = new Timer(true);
			}
			timingsQueue.add(new Integer(chunkPlayingTime));
			// Size 1 means no task is pending; otherwise the running task chain reaches this
			// duration when it polls.
			if (timingsQueue.size() == 1) { // queue was empty, nothing is scheduled yet
				Log.v(TAG, "timer.schedule()");
				timer.schedule(new MyTimerTask(), chunkPlayingTime);
			}
		}
		
		// the data will be played a bit later
		Handler playerThreadHandler = new Handler(playerThread.getLooper());
		playerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (stopped) { return; }
				try {
					// In streaming mode the write blocks the player thread until the data fits in
					// the track buffer, so chunks are written one after another in posting order.
					at.play();
					synchronized (audioTrackGuard) {
						at.write(s.getAudio().getData(),
								0, s.getAudio().getData().length);
					}
				} catch (Exception e) {
					onError(ru.yandex.speechkit.Error.fromCode(3));
				}	
			}
		});
		// Advanced on the caller's thread right after posting, before the write itself has run.
		offset += synthesis.getAudio().getData().length;
	}
	
	public void cancel() {
		Log.v(TAG, "SoundPlayerHelper.cancel()");
		
		if (stopped) {
			Log.v(TAG, "SoundPlayerHelper.cancel(): already stopped");
			return;
		}
		
		// Set first, so posted writes and later play or setAllSoundSent calls return early.
		stopped = true;
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		if (at != null) {
			// pause followed by flush drops the buffered audio; the shared track is kept rather
			// than released.
			at.pause();
			at.flush();
		}
	}
	
	public void setAllSoundSent() {
		if (stopped) { return; }
		
		Log.v(TAG, "SoundPlayerHelper.setAllSoundSent()");
		synchronized (timingsQueueGuard) {
			if (timingsQueue != null) {
				timingsQueue.add(new Integer(0));
				// Only the marker queued: every chunk has played and no task is left to find it.
				if (timingsQueue.size() == 1) {
					timer.cancel();
					call_onPlayingDone(cPlayer);
				}
			}
		}
	}
	
	public void release() {
		Log.v(TAG, "SoundPlayerHelper::release()");
		// cancel already ignores a repeated call; release only makes sure playback is stopped.
		if (!stopped) {
			cancel();
		}
	}
	
	private class AudioTrackFinalizer {
		
		public AudioTrackFinalizer() { }
		
		public void finalize() {
			Log.v(TAG, "AudioTrackFinalizer: finalizing audio track");
			Handler playerThreadHandler = new Handler(playerThread.getLooper());
			playerThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					at.stop();
					at.flush();
					at.release();
				}
			});
			playerThread.getLooper().quit();
		}
	}
}
