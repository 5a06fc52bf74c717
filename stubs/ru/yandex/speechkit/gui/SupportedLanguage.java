package ru.yandex.speechkit.gui;

/**
 * Stand-in for the speech SDK's recognition languages (the SDK is served by no registry): each has
 * its code, and its icon and title in the app's resources (ysk_language_ and its name).
 */
public enum SupportedLanguage {
    ENGLISH("en-us"), RUSSIAN("ru-ru");

    public final String code;

    SupportedLanguage(String code) {
        this.code = code;
    }

    public int getDrawableRes(ResourceRegistery R) {
        return R.get("drawable", "ysk_language_" + name().toLowerCase());
    }

    public int getTitleRes(ResourceRegistery R) {
        return R.get("string", "ysk_language_" + name().toLowerCase());
    }
}
