package ru.yandex.speechkit;

/**
 * Stand-in for the speech SDK's error (the SDK is served by no registry): an error code.
 */
public class Error {
    private final int code;

    private Error(int code) {
        this.code = code;
    }

    public static Error fromCode(int code) {
        return new Error(code);
    }

    public int getCode() {
        return code;
    }
}
