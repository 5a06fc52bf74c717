package ru.yandex.speechkit.gui;

import android.content.Context;

/**
 * Stand-in for the speech SDK's resource registry (the SDK is served by no registry): gives the
 * app's resource id for a type and a name, once init has given it the app's context.
 */
public class ResourceRegistery {
    private static final ResourceRegistery instance = new ResourceRegistery();
    private Context context;

    public static ResourceRegistery getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public int get(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
