package com.altarel.pbs.mytranslation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.yandex.speechkit.gui.RecognizerActivity;
import ru.yandex.speechkit.internal.Vocalizer;

/**
 * Voice input and output through the speech SDK: its recognizer screen answers the activity's
 * onActivityResult for request 31, and its vocalizer speaks a text.
 */
public class Voice {
    private Activity activity;

    public Voice(Activity activity) {
        this.activity = activity;
    }

    public void readTextYandex(Bundle savedInstanceState) {
        // The recognized text comes back to the activity's onActivityResult under request code 31,
        // so the two must match.
        activity.startActivityForResult(new Intent(activity, RecognizerActivity.class), 31);
    }

    public void speakTextYandex(String language, String text) {
        // Playback finishes later; the tests wait for the SDK's log lines, not for this call.
        Vocalizer.speak(language, text);
    }
}
