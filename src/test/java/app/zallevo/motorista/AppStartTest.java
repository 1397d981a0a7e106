/*
 * Boots MainActivity under Robolectric after AppHost.prepareDevice and checks what startup leaves
 * in place. It checks that the bridge is reachable both from the instance and statically, that the
 * DriverOverlay plugin is loaded, and the web view's chrome client and DOM storage. It also checks
 * the status bar colour, the number of notification channels and the notification permission
 * request. Finally it dispatches window insets to the content view and checks that they turn into
 * padding.
 */
package app.zallevo.motorista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void onCreateSetsUpBridgePluginWebViewAndChannels() {
        AppHost.prepareDevice();
        // setup() runs create, start and resume, so the asserts see everything onCreate and the
        // resume path have done.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // assertSame, not assertEquals: the static accessor must hand back this very bridge
        // instance.
        assertSame(activity.getBridge(), MainActivity.getAppBridge());
        assertNotNull(activity.getBridge().getPlugin("DriverOverlay"));
        WebView webView = activity.getBridge().getWebView();
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MainActivity.ZalleVoWebChromeClient);
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(Color.parseColor("#0B397F"), activity.getWindow().getStatusBarColor());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Any notification channel added or removed at startup has to change this count.
        assertEquals(6, nm.getNotificationChannels().size());
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        View content = activity.findViewById(android.R.id.content);
        // Status bar of 24 at the top and navigation bar of 48 at the bottom; the asserts below
        // expect exactly these as content padding, so the page sits between the two bars.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        assertEquals(24, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());
    }
}
