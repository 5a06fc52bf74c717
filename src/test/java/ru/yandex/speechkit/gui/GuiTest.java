/*
 * Tests SpeechKit GUI helpers on a plain Activity, with ResourceRegistery initialized before each
 * test. Animations finish by advancing the main looper's clock with idleFor. touch() sends
 * single-pointer events at height 50 and a chosen x, which drives LanguageView's scrolling and
 * flings. The other tests check ConfigUtil's stored language and static flags, the colour and
 * alpha helpers in Utils, and DefaultAnimatorListener.
 */
package ru.yandex.speechkit.gui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import ru.yandex.speechkit.gui.util.ConfigUtil;
import ru.yandex.speechkit.gui.util.DefaultAnimatorListener;
import ru.yandex.speechkit.gui.util.Utils;
import ru.yandex.speechkit.gui.view.LanguageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuiTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        ResourceRegistery.getInstance().init(activity);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private static void touch(View view, int action, long time, float x) {
        // The down time is 0 and the event time is as given. The event is recycled after dispatch
        // because MotionEvent.obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 50, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void languageViewCentresScrollsChoosesFlingsAndDragsToAnItem() {
        final View[] chosen = new View[1];
        LanguageView view = new LanguageView(activity);
        int width = 1000;
        view.initialize(Arrays.asList(SupportedLanguage.values()), SupportedLanguage.RUSSIAN, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosen[0] = v;
            }
        }, width);
        activity.setContentView(view);
        view.onResume();
        idleFor(10);
        ViewGroup container = (ViewGroup) view.getChildAt(0);
        float itemWidth = container.getChildAt(0).getWidth();
        // first is the container x that centres item 0 in the 1000-pixel view. With an item width
        // w, first - w centres item 1 instead, which here is RUSSIAN.
        float first = (width - itemWidth) / 2;
        assertEquals(first - itemWidth, ViewHelper.getX(container), 0.5f);
        assertSame(SupportedLanguage.RUSSIAN, view.getLanguage());

        // Clicking an item that is not centred only scrolls to it: the listener is not called, and
        // after 400 ms ENGLISH is centred. Clicking the centred item then reaches the listener.
        container.getChildAt(0).performClick();
        assertNull(chosen[0]);
        idleFor(400);
        assertEquals(first, ViewHelper.getX(container), 0.5f);
        assertSame(SupportedLanguage.ENGLISH, view.getLanguage());
        container.getChildAt(0).performClick();
        assertSame(container.getChildAt(0), chosen[0]);

        // A quick swipe, 120 pixels left in 30 ms, moves one item, so RUSSIAN is centred again.
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, 600);
        touch(view, MotionEvent.ACTION_MOVE, t + 10, 560);
        touch(view, MotionEvent.ACTION_MOVE, t + 20, 520);
        touch(view, MotionEvent.ACTION_UP, t + 30, 480);
        idleFor(400);
        assertSame(SupportedLanguage.RUSSIAN, view.getLanguage());
        assertEquals(first - itemWidth, ViewHelper.getX(container), 0.5f);

        // A slow drag of 200 pixels right over 10.5 seconds still ends with ENGLISH centred at
        // first.
        t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, 500);
        for (int i = 1; i <= 20; i++) {
            touch(view, MotionEvent.ACTION_MOVE, t + 500 * i, 500 + 10 * i);
        }
        touch(view, MotionEvent.ACTION_UP, t + 10500, 700);
        idleFor(400);
        assertSame(SupportedLanguage.ENGLISH, view.getLanguage());
        assertEquals(first, ViewHelper.getX(container), 0.5f);
    }

    @Test
    public void configUtilStoresTheLanguageAndReadsTheTabletFlag() {
        // getLanguage is null before anything is stored. setDeviceType clears a preset isTablet on
        // this default device. debugLog writes only while isDebug is true, so only "shown" is
        // logged.
        assertNull(ConfigUtil.getLanguage(activity));
        ConfigUtil.putLanguage(activity, "ENGLISH");
        assertEquals("ENGLISH", ConfigUtil.getLanguage(activity));

        ConfigUtil.isTablet = true;
        ConfigUtil.setDeviceType(activity);
        assertFalse(ConfigUtil.isTablet);

        ConfigUtil.debugLog("tag", "hidden");
        ConfigUtil.isDebug = true;
        ConfigUtil.debugLog("tag", "shown");
        // isDebug is static, so it is reset here before later tests run.
        ConfigUtil.isDebug = false;
        assertEquals(1, ShadowLog.getLogsForTag("tag").size());
        assertEquals("shown", ShadowLog.getLogsForTag("tag").get(0).msg);
    }

    @Test
    public void utilsColourWithOpacityAndAlphaAnimator() {
        // An opacity of 0.5 gives alpha 127 out of 255 and keeps the RGB bits of #336699; an
        // opacity above 1 throws.
        int color = Utils.getColorWithOpacity(0.5f, "#336699");
        assertEquals(127, Color.alpha(color));
        assertEquals(Color.parseColor("#336699") & 0xFFFFFF, color & 0xFFFFFF);
        try {
            Utils.getColorWithOpacity(1.5f, Color.RED);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        View view = new View(activity);
        Utils.getAlphaAnimator(view, 0.25f).start();
        // After 200 ms of looper time the animator has reached the target alpha.
        idleFor(200);
        assertEquals(0.25f, view.getAlpha(), 0.001f);
    }

    @Test
    public void defaultAnimatorListenerCallsOnDoneOnceOnEndAndOnCancel() {
        final int[] done = new int[1];
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addListener(new DefaultAnimatorListener() {
            @Override
            public void onDone(Animator animator) {
                done[0]++;
            }
        });
        animator.start();
        animator.end();
        assertEquals(1, done[0]);
        animator.start();
        animator.cancel();
        assertEquals(2, done[0]);
    }
}
