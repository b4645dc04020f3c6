/*
 * Drives MainActivity under Robolectric and checks how its WebView client, status panel and exit
 * dialog react to page events. Each test works on a freshly set-up activity and calls client
 * callbacks directly with hand-built requests. Helpers find views by position under the content
 * root. The WebView is the first child and the panel the last. The panel's message is its second
 * child, and its Retry and Exit buttons sit inside its third. assertPanel ties each message to
 * Retry visibility, which is hidden only while loading.
 */
package sg.talvirix.bigbait.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Any address other than the kitchen page, used to provoke refusals and navigation errors.
     */
    private static final String OTHER = "https://example.org/";

    /**
     * JUnit creates a new test instance per test method, so every test starts with its own
     * activity already taken through create, start and resume by setup().
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * The activity's own layout root, whose first and last children the helpers below rely on.
     */
    private final ViewGroup root =
            (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    // The kitchen page loads under the loading panel, Retry hidden.
    @Test
    public void launchLoadsKitchenPage() {
        assertEquals(KitchenUrl.START, shadowOf(webView()).getLastLoadedUrl());
        assertPanel(R.string.loading);
    }

    @Test
    public void finishedKitchenPageHidesPanelAndAddsExitLink() {
        // Finishing the start page hides the panel and runs script that mentions the exit address,
        // which is checked only by substring.
        client().onPageFinished(webView(), KitchenUrl.START);
        assertEquals(View.GONE, panel().getVisibility());
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains(KitchenUrl.EXIT));
    }

    @Test
    public void finishAfterErrorKeepsError() {
        // A main-frame error recorded before the finish must survive it, so the panel keeps the
        // connection error rather than being hidden over a failed page.
        client().onReceivedError(webView(), request(KitchenUrl.START, true), null);
        client().onPageFinished(webView(), KitchenUrl.START);
        assertPanel(R.string.connection_error);
    }

    @Test
    public void onlyKitchenPageOpensInMainFrame() {
        // The kitchen page loads normally, and a subframe request elsewhere is left alone without
        // touching the panel. Only a main-frame request elsewhere is blocked (true) and shows the
        // navigation error.
        assertFalse(client().shouldOverrideUrlLoading(webView(), request(KitchenUrl.START, true)));
        assertFalse(client().shouldOverrideUrlLoading(webView(), request(OTHER, false)));
        assertPanel(R.string.loading);
        assertTrue(client().shouldOverrideUrlLoading(webView(), request(OTHER, true)));
        assertPanel(R.string.navigation_error);
    }

    @Test
    public void otherPageStartShowsNavigationError() {
        client().onPageStarted(webView(), OTHER, null);
        assertPanel(R.string.navigation_error);
    }

    @Test
    public void loadErrorsShowTheirMessages() {
        // Subframe errors are ignored, and a later HTTP 500 on the main frame replaces the
        // connection message with the server one.
        client().onReceivedError(webView(), request(KitchenUrl.START, false), null);
        assertPanel(R.string.loading);
        client().onReceivedError(webView(), request(KitchenUrl.START, true), null);
        assertPanel(R.string.connection_error);
        client().onReceivedHttpError(webView(), request(KitchenUrl.START, true),
                new WebResourceResponse("text/html", "UTF-8", 500, "Error", Map.of(), null));
        assertPanel(R.string.server_error);
    }

    @Test
    public void sslErrorCancelsAndShowsOnlyForKitchenPage() {
        // The handler is cancelled in both cases, but only an error on the kitchen page changes
        // the panel.
        assertTrue(shadowOf(sslError(OTHER)).wasCancelCalled());
        assertPanel(R.string.loading);
        assertTrue(shadowOf(sslError(KitchenUrl.START)).wasCancelCalled());
        assertPanel(R.string.certificate_error);
    }

    @Test
    public void unfinishedLoadTimesOutAfterThirtySeconds() {
        // After 29 idle seconds the load is still pending, and the thirtieth second fires the
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertPanel(R.string.loading);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPanel(R.string.connection_error);
    }

    @Test
    public void rendererCrashShowsErrorAndRetryBuildsNewWebView() {
        WebView crashed = webView();
        // Returning true reports the crash as handled. The dead WebView is destroyed and removed,
        // so index 0 holds no WebView until Retry creates a new one.
        assertTrue(client().onRenderProcessGone(crashed, null));
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertFalse(root.getChildAt(0) instanceof WebView);
        assertPanel(R.string.renderer_error);

        retry().performClick();
        assertNotSame(crashed, webView());
        assertEquals(KitchenUrl.START, shadowOf(webView()).getLastLoadedUrl());
        assertPanel(R.string.loading);
    }

    @Test
    public void retryReloadsKitchenPage() {
        // Retry returns to the start page even when the failed page was elsewhere.
        webView().loadUrl(OTHER);
        client().onReceivedError(webView(), request(OTHER, true), null);
        retry().performClick();
        assertEquals(KitchenUrl.START, shadowOf(webView()).getLastLoadedUrl());
        assertPanel(R.string.loading);
    }

    // Each way to exit asks once, and none adds a second dialog while one shows.
    @Test
    public void exitButtonBackAndExitLinkEachAskOnce() {
        // While the dialog is open, back and the exit link are both tried. The link is still
        // consumed, yet only one dialog has been shown.
        exitButton().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        activity.onBackPressed();
        assertTrue(client().shouldOverrideUrlLoading(webView(), request(KitchenUrl.EXIT, true)));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // After the dialog is cancelled, back and the link may each ask again, raising the shown
        // count to two and then three.
        answerExitDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        answerExitDialog(DialogInterface.BUTTON_NEGATIVE);
        client().shouldOverrideUrlLoading(webView(), request(KitchenUrl.EXIT, true));
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void exitLinkFromOtherPageIsRefused() {
        // The exit link counts only from the kitchen page. From elsewhere it is blocked as a
        // navigation error and opens no dialog.
        webView().loadUrl(OTHER);
        assertTrue(client().shouldOverrideUrlLoading(webView(), request(KitchenUrl.EXIT, true)));
        assertPanel(R.string.navigation_error);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void confirmedExitGoesHomeAndFinishes() {
        // Confirming starts a home intent (ACTION_MAIN with CATEGORY_HOME) and finishes the
        // activity.
        activity.onBackPressed();
        answerExitDialog(DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesWebView() {
        WebView web = webView();
        // setup() already resumed the WebView, and pause and destroy of the activity must reach it
        // too. Destroy also detaches it from the root.
        assertTrue(shadowOf(web).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(-1, root.indexOfChild(web));
    }

    // R.java's ids match the linked resources.
    @Test
    public void everyRFieldNamesItsOwnResource() throws Exception {
        // Reflects over each nested R class and checks that every constant resolves to a resource
        // of the same type and entry name, so a mismatched id fails here.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), activity.getResources().getResourceTypeName(id));
                assertEquals(field.getName(), activity.getResources().getResourceEntryName(id));
            }
        }
    }

    /**
     * Clicks a button on the newest dialog, then idles the main looper so that work posted by the
     * click runs before the caller asserts.
     */
    private static void answerExitDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView webView() {
        return (WebView) root.getChildAt(0);
    }

    /**
     * Reads the client installed on the current WebView, so it follows the new WebView after
     * Retry.
     */
    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    /**
     * The panel stays the root's last child even after the WebView is removed.
     */
    private ViewGroup panel() {
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }

    private View retry() {
        return ((ViewGroup) panel().getChildAt(2)).getChildAt(0);
    }

    private View exitButton() {
        return ((ViewGroup) panel().getChildAt(2)).getChildAt(1);
    }

    /**
     * Checks that the panel shows the given message, with Retry hidden for the loading message and
     * visible for every other one.
     */
    private void assertPanel(int messageId) {
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals(activity.getString(messageId), ((TextView) panel().getChildAt(1)).getText());
        int retryShown = messageId == R.string.loading ? View.GONE : View.VISIBLE;
        assertEquals(retryShown, retry().getVisibility());
    }

    /**
     * Reports an untrusted-certificate error for the given URL and returns the handler so callers
     * can check that it was cancelled.
     */
    private SslErrorHandler sslError(String url) {
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        SslCertificate certificate = new SslCertificate("kitchen", "issuer", "", "");
        client().onReceivedSslError(webView(), handler,
                new SslError(SslError.SSL_UNTRUSTED, certificate, url));
        return handler;
    }

    /**
     * A GET request with a gesture, no redirect and no headers. Only the URL and the main-frame
     * flag vary per call.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
