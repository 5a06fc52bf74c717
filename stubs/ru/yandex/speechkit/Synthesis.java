package ru.yandex.speechkit;

/**
 * Stand-in for the speech SDK's synthesis result (the SDK is served by no registry): one chunk of
 * 16-bit mono PCM and its sound info.
 */
public class Synthesis {
    private final Audio audio;

    public Synthesis(byte[] data, int sampleRate) {
        audio = new Audio(data, new SoundInfo(data.length / 2, sampleRate));
    }

    public Audio getAudio() {
        return audio;
    }

    public static class Audio {
        private final byte[] data;
        private final SoundInfo soundInfo;

        Audio(byte[] data, SoundInfo soundInfo) {
            this.data = data;
            this.soundInfo = soundInfo;
        }

        public byte[] getData() {
            return data;
        }

        public SoundInfo getSoundInfo() {
            return soundInfo;
        }
    }

    public static class SoundInfo {
        private final int sampleCount;
        private final int sampleRate;

        SoundInfo(int sampleCount, int sampleRate) {
            this.sampleCount = sampleCount;
            this.sampleRate = sampleRate;
        }

        public int getSampleCount() {
            return sampleCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }
    }
}
