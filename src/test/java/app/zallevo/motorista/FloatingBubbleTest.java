/*
 * Tests the floating bubble window that appears while an online driver has the activity in the
 * background. setUp logs in an online driver, grants overlay permission and brings MainActivity
 * up, then clears started intents so each test sees only the ones it causes. Tests move the
 * activity through its lifecycle, settle AppHost and find the bubble by its root view id among the
 * windows. Touches go straight to that view to check dragging, the position kept in
 * zallevo_driver_prefs and tap-to-open. Going offline, resuming or lacking overlay permission must
 * leave no bubble.
 */
package app.zallevo.motorista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.zallevo.motorista.standin.BackendStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatingBubbleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn.Driver driver;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        driver = AppHost.logInDriver(backend, true);
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle();
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Returns null when no window with the bubble's root id is attached, and the tests read that
     * as a hidden bubble.
     */
    private static View bubble() {
        return AppHost.window(R.id.floatingBubbleRoot);
    }

    private static void touch(View view, int action, float x, float y) {
        // Event times and meta state are all zero, so only the coordinates differ between the
        // events of one gesture; each event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void onlineDriverInBackgroundGetsTheBubbleThatDragsAndOpensTheApp() throws Exception {
        // The login makes the driver online, yet no bubble appears while the activity is resumed.
        assertTrue(DriverFloatingButtonManager.isOnline(app));
        assertNull(bubble());
        activity.pause();
        AppHost.settle();
        View view = bubble();
        assertNotNull(view);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        int x = params.x, y = params.y;
        // Dragging from (100,100) to (160,220) is a delta of (60,120): the window's layout params
        // move by exactly that, and the new x and y are written to prefs.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 160, 220);
        touch(view, MotionEvent.ACTION_UP, 160, 220);
        assertEquals(x + 60, params.x);
        assertEquals(y + 120, params.y);
        SharedPreferences prefs = app.getSharedPreferences("zallevo_driver_prefs", Context.MODE_PRIVATE);
        assertEquals(x + 60, prefs.getInt("bubble_x", 0));
        assertEquals(y + 120, prefs.getInt("bubble_y", 0));

        // A second gesture that moves only (3,2) counts as a tap, not a drag: it opens
        // MainActivity with FLAG_ACTIVITY_REORDER_TO_FRONT and removes the bubble.
        touch(view, MotionEvent.ACTION_DOWN, 160, 220);
        touch(view, MotionEvent.ACTION_UP, 163, 222);
        AppHost.settle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertNull(bubble());
    }

    @Test
    public void bubbleComesBackAtItsKeptPositionAndHidesOnResume() throws Exception {
        // The position is saved before the bubble exists, so the new window must take x 42 and y
        // 314 from prefs.
        app.getSharedPreferences("zallevo_driver_prefs", Context.MODE_PRIVATE).edit()
                .putInt("bubble_x", 42).putInt("bubble_y", 314).apply();
        activity.pause();
        AppHost.settle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble().getLayoutParams();
        assertEquals(42, params.x);
        assertEquals(314, params.y);

        activity.resume();
        AppHost.settle();
        assertNull(bubble());
    }

    @Test
    public void goingOfflineHidesTheBubble() throws Exception {
        activity.pause();
        AppHost.settle();
        assertNotNull(bubble());
        // Turning offline while backgrounded must tear down a bubble that is already shown, once
        // pending work settles.
        DriverFloatingButtonManager.setOnline(app, false);
        AppHost.settle();
        assertNull(bubble());
    }

    @Test
    public void noBubbleWhileOfflineOrWithoutOverlayPermission() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        activity.pause();
        AppHost.settle();
        assertNull(bubble());

        ShadowSettings.setCanDrawOverlays(true);
        // The backend now reports the driver offline, and the resume-then-pause cycle brings that
        // into the app: isOnline turns false, and no bubble appears even though overlay permission
        // is back.
        driver.online = false;
        activity.resume();
        AppHost.settle();
        activity.pause();
        AppHost.settle();
        assertFalse(DriverFloatingButtonManager.isOnline(app));
        assertNull(bubble());
    }
}
