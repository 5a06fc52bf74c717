package ru.yandex.speechkit.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.Arrays;

import ru.yandex.speechkit.gui.util.ConfigUtil;
import ru.yandex.speechkit.gui.view.LanguageView;
import ru.yandex.speechkit.internal.Recognizer;

/**
 * Stand-in for the speech SDK's recognizer screen (the SDK is served by no registry): a
 * LanguageView of the supported languages; a tap on the centred one stores it and listens through
 * the engine stand-in. The text comes back with result code 1 and the extra RESULT; an error shows
 * a toast and cancels.
 */
public class RecognizerActivity extends Activity implements View.OnClickListener, Recognizer.Callback {
    public static final String RESULT = "ru.yandex.speechkit.gui.result";

    private LanguageView languageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceRegistery.getInstance().init(this);
        ConfigUtil.setDeviceType(this);
        String language = ConfigUtil.getLanguage(this);
        languageView = new LanguageView(this);
        languageView.initialize(Arrays.asList(SupportedLanguage.values()),
                language == null ? null : SupportedLanguage.valueOf(language), this,
                getResources().getDisplayMetrics().widthPixels);
        setContentView(languageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        languageView.onResume();
    }

    @Override
    public void onClick(View v) {
        SupportedLanguage language = languageView.getLanguage();
        ConfigUtil.putLanguage(this, language.name());
        new Recognizer(this, language.code, this).start();
    }

    @Override
    public void onResult(String text) {
        setResult(1, new Intent().putExtra(RESULT, text));
        finish();
    }

    @Override
    public void onError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
