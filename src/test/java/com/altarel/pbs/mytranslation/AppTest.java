/*
 * Base for the app tests. Before each test it starts a local HTTP server, makes each AsyncTask run
 * inline on the calling thread while counting it in requests, and creates MainActivity. After each
 * test it stops the server. translate() types a source text, clicks the translate button and
 * drains the main looper, so the task's result is in the fields before any assertion.
 */
package com.altarel.pbs.mytranslation;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import multillect.MultillectServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens MainActivity with the translation stand-in running; translate() goes through its button.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    HttpServer server;
    /**
     * Counts the tasks handed to the executor, so a test can tell whether no translation task
     * started (0) or exactly one did.
     */
    final AtomicInteger requests = new AtomicInteger();
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = MultillectServer.start();
        // The translation task runs on the test's thread; its onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                requests.incrementAndGet();
                command.run();
            }
        });
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, before the next test starts its own.
        server.stop(0);
    }

    void translate(String text) {
        main.editTextFrom.setText(text);
        main.findViewById(R.id.button2).performClick();
        // Runs the work posted to the main looper, including the task's onPostExecute, before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
