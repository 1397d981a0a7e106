/*
 * Exercises MainActivity's static session rules without starting an activity. These cover which
 * URLs count as internal driver URLs and which cookie supplies the persistent auth token. They
 * also cover how live WebView cookies are consolidated and kept across a cookie wipe until the
 * session is cleared, and how the authenticated driver id is cached per token.
 */
package app.zallevo.motorista;

import static org.junit.Assert.*;

import android.app.Application;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void internalDriverUrls() {
        // Surrounding whitespace is ignored for a relative /app/ path.
        assertTrue(MainActivity.isAuthorizedInternalDriverUrl(" /app/driver/index.php "));
        assertTrue(MainActivity.isAuthorizedInternalDriverUrl("https://rides.example/app/driver/x.php?id=1"));
        // Neither the http scheme nor the host's letter case matters for the m. subdomain.
        assertTrue(MainActivity.isAuthorizedInternalDriverUrl("http://M.Rides.Example/app/x"));
        // The rejected forms are dot segments, a protocol-relative URL, a path without a leading
        // slash, and lookalike hosts that add a prefix or suffix. Also rejected are /app/ anywhere
        // but the path start, a javascript URL, and null.
        assertFalse(MainActivity.isAuthorizedInternalDriverUrl("/app/../admin"));
        assertFalse(MainActivity.isAuthorizedInternalDriverUrl("//evil.example/app/x"));
        assertFalse(MainActivity.isAuthorizedInternalDriverUrl("driver/index.php"));
        assertFalse(MainActivity.isAuthorizedInternalDriverUrl("https://xrides.example/app/x"));
        assertFalse(MainActivity.isAuthorizedInternalDriverUrl("https://rides.example.evil.example/app/x"));
        assertFalse(MainActivity.isAuthorizedInternalDriverUrl("https://rides.example/admin/app/"));
        assertFalse(MainActivity.isAuthorizedInternalDriverUrl("javascript:alert(1)//rides.example/app/"));
        assertFalse(MainActivity.isAuthorizedInternalDriverUrl(null));
    }

    @Test
    public void authTokenIsTakenByNamePrecedenceIgnoringCaseAndEmptyValues() {
        // Precedence goes by cookie name, not position: ZALLEVO_D_TOKEN wins over an earlier
        // scriptimob_d_token, and names match ignoring case.
        assertEquals("y", MainActivity.extractPersistentAuthToken("scriptimob_d_token=x; ZALLEVO_D_TOKEN=y"));
        // An empty value is skipped, and the next name in precedence, uniapp_d_token, supplies the
        // token.
        assertEquals("u", MainActivity.extractPersistentAuthToken("zallevo_d_token=; uniapp_d_token=u; other=o"));
        // Only the first '=' splits name from value, so the value keeps its own '='.
        assertEquals("a=b", MainActivity.extractPersistentAuthToken("zallevo_driver_token=a=b"));
        // A token name that appears as the value of an empty-named cookie does not count.
        assertNull(MainActivity.extractPersistentAuthToken("PHPSESSID=abc; =zallevo_d_token"));
        assertNull(MainActivity.extractPersistentAuthToken("  "));
    }

    @Test
    public void liveCookiesAreConsolidatedKeptAndHiddenAfterLogout() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://rides.example/", "PHPSESSID=s1");
        cookies.setCookie("https://rides.example/app/driver/", "zallevo_d_token=t1");
        String live = MainActivity.getConsolidatedAuthCookies(app);
        assertTrue(live, live.contains("PHPSESSID=s1") && live.contains("zallevo_d_token=t1"));
        // This length check holds only if zallevo_d_token occurs exactly once, so the cookies from
        // both paths are merged without a duplicate.
        assertEquals(live.length(), live.replace("zallevo_d_token", "").length() + "zallevo_d_token".length());

        cookies.removeAllCookies(null);
        // Wiping the CookieManager leaves the result unchanged, because the consolidated cookies
        // were kept and are returned in its place.
        assertEquals(live, MainActivity.getConsolidatedAuthCookies(app));
        assertTrue(MainActivity.hasAuthCredentials(app));

        MainActivity.clearAuthSession(app);
        cookies.setCookie("https://rides.example/", "zallevo_d_token=t1");
        // After clearAuthSession a live cookie is ignored and the result is empty, until
        // onSessionAuthenticated lets it through again.
        assertEquals("", MainActivity.getConsolidatedAuthCookies(app));
        assertFalse(MainActivity.hasAuthCredentials(app));
        MainActivity.onSessionAuthenticated(app);
        assertEquals("zallevo_d_token=t1", MainActivity.getConsolidatedAuthCookies(app));
    }

    @Test
    public void driverIdIsCachedPerAuthToken() {
        MainActivity.cacheAuthenticatedDriverId(app, "zallevo_d_token=t1; PHPSESSID=a", 7);
        // The cache key is the auth token alone. A different PHPSESSID with the same token still
        // finds driver 7, while another token finds 0.
        assertEquals(7, MainActivity.getAuthenticatedDriverIdForSession(app, "PHPSESSID=b; zallevo_d_token=t1"));
        assertEquals(0, MainActivity.getAuthenticatedDriverIdForSession(app, "zallevo_d_token=t2"));

        // Without an auth token, the whole cookie string is the key.
        MainActivity.cacheAuthenticatedDriverId(app, "PHPSESSID=a", 9);
        assertEquals(9, MainActivity.getAuthenticatedDriverIdForSession(app, "PHPSESSID=a"));
        assertEquals(0, MainActivity.getAuthenticatedDriverIdForSession(app, "PHPSESSID=b"));
        // Caching 0 does not overwrite a stored id.
        MainActivity.cacheAuthenticatedDriverId(app, "PHPSESSID=a", 0);
        assertEquals(9, MainActivity.getAuthenticatedDriverIdForSession(app, "PHPSESSID=a"));

        MainActivity.clearAuthSession(app);
        assertEquals(0, MainActivity.getAuthenticatedDriverIdForSession(app, "PHPSESSID=a"));
    }

    @Test
    public void aNewAuthTokenDropsTheCachedDriverId() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://rides.example/", "zallevo_d_token=t1");
        MainActivity.getConsolidatedAuthCookies(app);
        MainActivity.cacheAuthenticatedDriverId(app, "zallevo_d_token=t1", 7);

        // Consolidating after the cookie changes to t2 drops the cached id, and switching back to
        // t1 does not bring it back.
        cookies.setCookie("https://rides.example/", "zallevo_d_token=t2");
        MainActivity.getConsolidatedAuthCookies(app);
        cookies.setCookie("https://rides.example/", "zallevo_d_token=t1");
        assertEquals(0, MainActivity.getAuthenticatedDriverIdForSession(app, MainActivity.getConsolidatedAuthCookies(app)));
    }
}
