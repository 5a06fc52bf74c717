package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.altarel.pbs.mytranslation.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import multillect.MultillectServer;

/**
 * The app's start here, where Robolectric stands in for the Android device: starts the translation
 * stand-in, points the app's URL setting at it, launches MainActivity and prints each view of the
 * main screen that has an id, with its text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MultillectServer.start();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getId() != View.NO_ID) {
            String text = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\""
                    : view instanceof Spinner ? "[" + ((Spinner) view).getSelectedItem() + "]" : "";
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + " "
                    + view.getClass().getSimpleName() + " " + text);
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
