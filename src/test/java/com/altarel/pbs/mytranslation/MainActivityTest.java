/*
 * Checks MainActivity's own controls on top of AppTest's setup. It covers the starting spinner
 * positions and intent extras, and a translation that fills the lower field and inserts one
 * unstarred history row. It also covers the cases that start no task, a reply with no result, the
 * language swap, clipboard copy, field clearing and the menu items. AppTest's requests counter
 * shows whether a translation task ran at all.
 */
package com.altarel.pbs.mytranslation;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void opensWithTheDefaultLanguagesAndTheGivenTexts() {
        // The source spinner starts at position 7, shown as Английский, and the target spinner at
        // 1; the swap test expects these two values exchanged.
        assertEquals(7, main.spinnerLanguageFrom.getSelectedItemPosition());
        assertEquals(1, main.spinnerLanguageTo.getSelectedItemPosition());
        assertEquals("Английский", main.spinnerLanguageFrom.getSelectedItem());
        // The stringFrom and stringTo extras fill the source and target fields when the activity
        // is created.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("stringFrom", "hello").putExtra("stringTo", "привет")).setup().get();
        assertEquals("hello", opened.editTextFrom.getText().toString());
        assertEquals("привет", opened.editTextTo.getText().toString());
    }

    @Test
    public void translatesIntoTheLowerFieldAndSavesAnUnstarredRow() {
        // With target position 2 the expected reply is "hallo groß welt". It lands in editTextTo,
        // the progress bar is hidden again, and exactly one history row holds both texts,
        // unstarred.
        main.spinnerLanguageTo.setSelection(2);
        translate("Hello big world");
        assertEquals("hallo groß welt", main.editTextTo.getText().toString());
        assertEquals(View.INVISIBLE, main.progressbar.getVisibility());
        Cursor cursor = main.dbHelper.getReadableDatabase().rawQuery("select text_from, text_to, star from history", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Hello big world", cursor.getString(0));
        assertEquals("hallo groß welt", cursor.getString(1));
        assertEquals(ItemHistory.UNSTAR, cursor.getInt(2));
        cursor.close();
    }

    /**
     * An empty source clears the lower field without starting a task. With no active network a
     * toast reports it, no task starts, and both fields keep their text.
     */
    @Test
    public void translateSendsNothingForAnEmptySourceOrWithoutAConnection() {
        main.editTextTo.setText("old");
        translate("");
        assertEquals(0, requests.get());
        assertEquals("", main.editTextTo.getText().toString());
        assertEquals(View.INVISIBLE, main.progressbar.getVisibility());

        // A null active NetworkInfo is how the connectivity check is made to see no network.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.editTextTo.setText("old");
        translate("hello");
        assertEquals(0, requests.get());
        assertEquals("Нет подключения к интернету", ShadowToast.getTextOfLatestToast());
        assertEquals("hello", main.editTextFrom.getText().toString());
        assertEquals("old", main.editTextTo.getText().toString());
    }

    @Test
    public void aReplyWithoutResultHidesTheProgressBarAndLeavesTheFieldEmpty() {
        // Points multillect.url at /missing/ on the same server. The task still runs once, but the
        // reply carries no translation, so the field ends empty, the bar is hidden and no history
        // row is saved.
        System.setProperty("multillect.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing/");
        main.editTextTo.setText("old");
        translate("hello");
        assertEquals(1, requests.get());
        assertEquals("", main.editTextTo.getText().toString());
        assertEquals(View.INVISIBLE, main.progressbar.getVisibility());
        assertEquals(0, main.dbHelper.getReadableDatabase().rawQuery("select * from history", null).getCount());
    }

    @Test
    public void swapsTheLanguages() {
        // The swap button exchanges the two spinner positions, 7 and 1.
        main.findViewById(R.id.imageViewTranslate).performClick();
        assertEquals(1, main.spinnerLanguageFrom.getSelectedItemPosition());
        assertEquals(7, main.spinnerLanguageTo.getSelectedItemPosition());
    }

    @Test
    public void copiesEachFieldToTheClipboard() {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        main.editTextFrom.setText("hello");
        main.editTextTo.setText("привет");
        // Each copy button puts its own field's text on the clipboard and shows a toast, so two
        // clicks give two toasts.
        main.findViewById(R.id.imageView2).performClick();
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Текст скопирован", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.imageView3).performClick();
        assertEquals("привет", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void clearsEachField() {
        main.editTextFrom.setText("hello");
        main.editTextTo.setText("привет");
        // Each clear button empties only its own field.
        main.findViewById(R.id.imageViewClearFrom).performClick();
        assertEquals("", main.editTextFrom.getText().toString());
        assertEquals("привет", main.editTextTo.getText().toString());
        main.findViewById(R.id.imageViewClearTo).performClick();
        assertEquals("", main.editTextTo.getText().toString());
    }

    @Test
    public void menuOpensAboutAndHistory() {
        // The about item starts ActivityHelp, whose content's first child is a TextView holding
        // about_text. The history item starts HisoryActivity and leaves MainActivity open.
        shadowOf(main).clickMenuItem(R.id.about);
        Intent about = shadowOf(main).getNextStartedActivity();
        ViewGroup content = (ViewGroup) Robolectric.buildActivity(ActivityHelp.class, about).setup().get()
                .findViewById(android.R.id.content);
        TextView text = (TextView) content.getChildAt(0);
        assertEquals(main.getString(R.string.about_text), text.getText().toString());
        shadowOf(main).clickMenuItem(R.id.history);
        assertEquals(HisoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());
    }
}
