/*
 * Robolectric tests of IntroductoryActivity: the row of dots under the guide pages, and how
 * MyScrollLayout settles after a drag. The first test runs on a large xhdpi screen and checks each
 * dot's drawable and which dot is disabled. The second records page changes, drags less and then
 * more than half a page, and checks the reported page and that the scroll, once time passes and
 * computeScroll runs, ends exactly one page width along.
 */
package com.obmefen.Walnut2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The guide: its dots, and the page that a swipe lands on. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void onLargeScreensEachDotHasItsOwnPicture() {
        Activity guide = Robolectric.buildActivity(IntroductoryActivity.class).setup().get();
        LinearLayout dots = guide.findViewById(R.id.llayout);
        int[] pictures = {R.drawable.z4, R.drawable.z5, R.drawable.z6};
        for (int i = 0; i < pictures.length; i++) {
            ImageView dot = (ImageView) dots.getChildAt(i);
            assertEquals(pictures[i], shadowOf(dot.getDrawable()).getCreatedFromResId());
            assertEquals(i != 0, dot.isEnabled()); // the current page's dot is the disabled one
        }
    }

    @Test
    public void aDragPastHalfAPageMovesOnePageAndAShortOneStays() {
        Activity guide = Robolectric.buildActivity(IntroductoryActivity.class).setup().get();
        // Runs pending main-thread work so the pages are laid out and have a width before it is
        // read.
        ShadowLooper.idleMainLooper();
        MyScrollLayout pages = guide.findViewById(R.id.ScrollLayout);
        List<Integer> reported = new ArrayList<>();
        pages.SetOnViewChangeListener(reported::add);
        int width = pages.getWidth();
        assertTrue(width > 0);

        // 0.9 to 0.7 of the width moves 0.2 of a page; the next drag, 0.9 to 0.3, moves 0.6, past
        // the half.
        drag(pages, width * 0.9f, width * 0.7f); // less than half a page: stays on page 0
        assertTrue(reported.isEmpty());
        drag(pages, width * 0.9f, width * 0.3f);
        assertEquals(List.of(1), reported);
        // Advancing the main looper clock by a second lets the scroll animation run out before the
        // final position is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        pages.computeScroll(); // as the next frame's drawing does
        assertEquals(width, pages.getScrollX());
    }

    /** A slow drag from x to x: the finger rests before it lifts, so it is no fling. */
    private static void drag(MyScrollLayout pages, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = pages.getHeight() / 2f;
        // Moves land at 200, 400, 600 and 800 ms: halfway, at the target, then at the target
        // again, and the lift comes at 1200 ms.
        float[] xs = {from, (from + to) / 2, to, to};
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 0; i < xs.length; i++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * (i + 1), MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, to, y, 0));
    }
}
