/*
 * Drives the history screen from MainActivity. Each test translates some texts, then opens
 * HisoryActivity from the intent that the history menu item started. It lays out the RecyclerView
 * at a fixed 480x800 so the rows exist as child views, and reads each row's texts and star icon.
 * star() queries MainActivity's DBHelper to confirm that the stored star value follows the icon.
 */
package com.altarel.pbs.mytranslation;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HisoryActivityTest extends AppTest {

    /**
     * Clicks the history menu item and builds the activity from the intent MainActivity started,
     * running it through setup up to resumed.
     */
    private HisoryActivity openHistory() {
        shadowOf(main).clickMenuItem(R.id.history);
        return Robolectric.buildActivity(HisoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Drains the main looper first so pending adapter updates are applied. It then measures and
     * lays out with exact sizes, because until a layout pass the RecyclerView has no child views
     * for getChildAt to return.
     */
    private static RecyclerView list(HisoryActivity history) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) history.findViewById(R.id.recycle);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * row is a child index of the laid-out list; id picks one TextView inside that row.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void click(RecyclerView list, int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
    }

    /**
     * Returns the resource id the star image's drawable was created from, so it can be compared
     * with R.mipmap ids.
     */
    private static int icon(RecyclerView list, int row) {
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.imageViewStar)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the star column of the first row whose source text equals from. The result is 0 when
     * no such row exists, as after a delete.
     */
    private int star(String from) {
        Cursor cursor = main.dbHelper.getReadableDatabase().query("history", new String[]{"star"}, "text_from = ?", new String[]{from}, null, null, null);
        int star = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return star;
    }

    /**
     * An empty history gives no rows and the toast. After two translations the newest comes first,
     * and long texts are cut. The 38-character source shows its first 22 characters plus "...",
     * while the translation shows its first 32 characters plus "...".
     */
    @Test
    public void listsAllRowsNewestFirstWithLongTextsCut() {
        assertEquals(0, list(openHistory()).getAdapter().getItemCount());
        assertEquals("Пусто", ShadowToast.getTextOfLatestToast());

        translate("hello");
        translate("good morning good morning good morning");
        RecyclerView list = list(openHistory());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("good morning good morn...", text(list, 0, R.id.textViewHistoryfrom));
        assertEquals("хороший утро хороший утро хороши...", text(list, 0, R.id.textViewHistoryTo));
        assertEquals("hello", text(list, 1, R.id.textViewHistoryfrom));
        assertEquals("привет", text(list, 1, R.id.textViewHistoryTo));
    }

    /**
     * Rows are newest first, so row 1 is hello. Starring it and switching to the best tab leaves
     * only that row; the history tab then lists both rows again.
     */
    @Test
    public void bestTabShowsOnlyStarredRowsAndHistoryTabAllAgain() {
        translate("hello");
        translate("world");
        HisoryActivity history = openHistory();
        click(list(history), 1, R.id.imageViewStar);
        BottomNavigationView navigation = (BottomNavigationView) history.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.best_bottom_navigation);
        RecyclerView list = list(history);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("hello", text(list, 0, R.id.textViewHistoryfrom));
        navigation.setSelectedItemId(R.id.history_bottom_naviagtion);
        assertEquals(2, list(history).getAdapter().getItemCount());
    }

    /**
     * A click changes the icon at once and writes ItemHistory.STAR. Reopening the screen loads the
     * starred icon from the table, and a second click reverts both the icon and the table.
     */
    @Test
    public void starAndUnstarChangeTheIconAndTheTableTogether() {
        translate("hello");
        RecyclerView list = list(openHistory());
        assertEquals(R.mipmap.ic_blue_unstar, icon(list, 0));
        click(list, 0, R.id.imageViewStar);
        assertEquals(R.mipmap.ic_blue_starr, icon(list, 0));
        assertEquals(ItemHistory.STAR, star("hello"));

        list = list(openHistory());
        assertEquals(R.mipmap.ic_blue_starr, icon(list, 0));
        click(list, 0, R.id.imageViewStar);
        assertEquals(R.mipmap.ic_blue_unstar, icon(list, 0));
        assertEquals(ItemHistory.UNSTAR, star("hello"));
    }

    /**
     * After hello, world and friend are translated, the list is friend, world, hello, and rows 0
     * and 2 (friend and hello) get starred. The best tab lists hello first. Deleting it reloads
     * that same tab with only friend left, and the row is gone from the table, so star() returns
     * 0.
     */
    @Test
    public void deleteReloadsTheListInTheCurrentTab() {
        translate("hello");
        translate("world");
        translate("friend");
        HisoryActivity history = openHistory();
        RecyclerView list = list(history);
        click(list, 0, R.id.imageViewStar);
        click(list, 2, R.id.imageViewStar);
        ((BottomNavigationView) history.findViewById(R.id.navigation)).setSelectedItemId(R.id.best_bottom_navigation);
        list = list(history);
        assertEquals("hello", text(list, 0, R.id.textViewHistoryfrom));
        click(list, 0, R.id.imageViewKorzina);
        list = list(history);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("friend", text(list, 0, R.id.textViewHistoryfrom));
        assertEquals(0, star("hello"));
    }

    /**
     * Clicking a row's text area starts MainActivity with an intent whose texts fill both fields.
     */
    @Test
    public void tappingARowOpensMainActivityWithBothTexts() {
        translate("hello world");
        HisoryActivity history = openHistory();
        click(list(history), 0, R.id.layout_texts);
        Intent intent = shadowOf(history).getNextStartedActivity();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("hello world", opened.editTextFrom.getText().toString());
        assertEquals("привет мир", opened.editTextTo.getText().toString());
    }
}
