/*
 * Runs a full-screen WebView held to one kitchen page, with a loading panel layered above it that
 * shows progress, errors, Retry and Exit. onCreate builds the window, then the WebView, then the
 * panel, then calls openKitchen. openKitchen shows loading, starts a 30-second timeout and loads
 * the start URL. The WebViewClient callbacks move between showLoading, showError and the finished
 * state through the shared loading, loadFailed and closing flags. Once exitKitchen or onDestroy
 * sets closing, the callbacks ignore further events. Every exit path, whether the back key, the
 * panel button or the injected page link, goes through confirmExit.
 */
package sg.talvirix.bigbait.kitchen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class MainActivity extends Activity {
    private WebView webView;
    private ProgressBar progress;
    private TextView message;
    private Button retry;
    private LinearLayout loadingPanel;
    private FrameLayout root;
    private AlertDialog exitDialog;
    /**
     * True from showLoading until the page finishes or an error is shown; the timeout acts only
     * while it is set.
     */
    private boolean loading;
    /**
     * Set by showError so that a later onPageFinished for the failed load returns early and leaves
     * the error panel up.
     */
    private boolean loadFailed;
    /**
     * Once true it is never reset; it suppresses error panels, dialogs and system bar changes
     * during exit and teardown.
     */
    private boolean closing;

    /**
     * Main-looper handler that runs loadTimeout; the timeout is cancelled on each state change,
     * and all messages are dropped on exit.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires 30 s after showLoading unless cancelled. It shows the error before stopping the load,
     * so onPageFinished for the stopped page sees loadFailed and returns early.
     */
    private final Runnable loadTimeout = () -> {
        if (loading && !closing) {
            showError(R.string.connection_error);
            if (webView != null) {
                webView.stopLoading();
            }
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen on and draw edge to edge; padding follows the cutout and IME insets.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setDecorFitsSystemWindows(false);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(237, 241, 244));
        // Only cutout and IME insets pad the content; system bars are left out because
        // hideSystemBars hides them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        setContentView(root);

        // Order matters: the WebView is added at index 0 and the panel after it, so the panel sits
        // on top, and openKitchen needs the panel's views to exist.
        createWebView();
        createLoadingPanel();
        openKitchen();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(237, 241, 244));
        // The call is static, so it turns off remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        // File and content URIs are blocked here, and HTTP subresources are refused on the HTTPS
        // page.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        // Lets the page start audio or video without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are left to the WebView; only the main frame is held to the
                // kitchen page.
                if (!request.isForMainFrame()) {
                    return false;
                }

                String target = request.getUrl().toString();
                // The exit link is honoured only while the current page is the kitchen page; from
                // any other page it falls through to the error below, since its scheme is not
                // https.
                if (KitchenUrl.EXIT.equals(target)
                        && KitchenUrl.isKitchenPage(view.getUrl())) {
                    confirmExit();
                    return true;
                }

                // Returning false lets the WebView load it; any other main-frame target is blocked
                // and the error panel shown.
                if (KitchenUrl.isKitchenPage(target)) {
                    return false;
                }

                showError(R.string.navigation_error);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (closing) {
                    return;
                }

                // Second check for main-frame loads that arrive here with another URL; the load is
                // stopped before the error panel is shown.
                if (!KitchenUrl.isKitchenPage(url)) {
                    view.stopLoading();
                    showError(R.string.navigation_error);
                    return;
                }

                // Also runs for reloads of the kitchen page, restarting the 30 s timeout for each
                // load.
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After an error or timeout for this load, loadFailed keeps the panel visible
                // until a new showLoading clears it.
                if (closing || loadFailed || !KitchenUrl.isKitchenPage(url)) {
                    return;
                }

                loading = false;
                handler.removeCallbacks(loadTimeout);
                loadingPanel.setVisibility(View.GONE);
                // Runs on every finished load; the script checks for its own id, so a page keeps
                // one exit link.
                addExitControl();
                hideSystemBars();
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {
                // Subresource failures are ignored; only a failing main document swaps in the
                // connection message.
                if (!request.isForMainFrame() || closing) {
                    return;
                }
                showError(R.string.connection_error);
            }

            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse response) {
                if (!request.isForMainFrame() || closing) {
                    return;
                }
                showError(R.string.server_error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are never bypassed; the load is cancelled, and a message is
                // shown only when the failing URL is the kitchen page.
                handler.cancel();
                if (KitchenUrl.isKitchenPage(error.getUrl()) && !closing) {
                    showError(R.string.certificate_error);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // A WebView whose renderer is gone cannot be reused, so it is removed, destroyed
                // and set to null, and Retry builds a new one behind the panel. Returning true
                // keeps the app process alive.
                root.removeView(view);
                view.destroy();
                webView = null;
                if (!closing) {
                    showError(R.string.renderer_error);
                }
                return true;
            }
        });

        // Index 0 keeps the WebView under the loading panel, also when it is recreated after a
        // renderer crash.
        root.addView(webView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void createLoadingPanel() {
        loadingPanel = new LinearLayout(this);
        loadingPanel.setOrientation(LinearLayout.VERTICAL);
        loadingPanel.setGravity(Gravity.CENTER);
        loadingPanel.setPadding(dp(32), dp(24), dp(32), dp(24));
        loadingPanel.setBackgroundColor(Color.rgb(237, 241, 244));

        progress = new ProgressBar(this);
        loadingPanel.addView(progress, new LinearLayout.LayoutParams(dp(48), dp(48)));

        message = new TextView(this);
        message.setTextSize(22);
        message.setTextColor(Color.rgb(24, 36, 49));
        message.setGravity(Gravity.CENTER);
        message.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        message.setPadding(0, dp(20), 0, dp(20));
        loadingPanel.addView(message, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);

        retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setMinHeight(dp(52));
        // Retry loads the start URL from scratch, recreating the WebView if it was destroyed.
        retry.setOnClickListener(view -> openKitchen());
        actions.addView(retry);

        Button exit = new Button(this);
        exit.setText(R.string.exit);
        exit.setMinHeight(dp(52));
        // The panel's Exit reaches the same confirmation as the back key and the page link.
        exit.setOnClickListener(view -> confirmExit());
        actions.addView(exit);

        loadingPanel.addView(actions);
        root.addView(loadingPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void openKitchen() {
        if (webView == null) {
            createWebView();
        }
        showLoading();
        // Always loads the fixed start URL rather than reloading the current page.
        webView.loadUrl(KitchenUrl.START);
    }

    private void showLoading() {
        // Clears loadFailed so that the next onPageFinished may hide the panel.
        loadFailed = false;
        loading = true;
        message.setText(R.string.loading);
        progress.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        // Removing first keeps at most one pending timeout; each call restarts the 30000 ms count,
        // including the call from onPageStarted.
        handler.removeCallbacks(loadTimeout);
        handler.postDelayed(loadTimeout, 30000);
    }

    private void showError(int messageId) {
        // Ends the load state and cancels the timeout. The WebView keeps running underneath, so
        // callers that must halt it call stopLoading themselves.
        loadFailed = true;
        loading = false;
        handler.removeCallbacks(loadTimeout);
        message.setText(messageId);
        progress.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
        loadingPanel.setVisibility(View.VISIBLE);
    }

    private void addExitControl() {
        // Adds an exit link to the page; its kitchen-app://exit target is caught in shouldOverrideUrlLoading.
        String script = "(function(){"
                + "if(document.getElementById('android-kitchen-exit'))return;"
                + "var a=document.createElement('a');"
                + "a.id='android-kitchen-exit';"
                + "a.href='kitchen-app://exit';"
                + "a.textContent='Exit';"
                + "a.setAttribute('aria-label','Exit kitchen app');"
                + "a.style.cssText='display:inline-flex;align-items:center;justify-content:center;"
                + "box-sizing:border-box;min-width:60px;min-height:48px;padding:10px 14px;"
                + "border:1px solid #b9c6d0;border-radius:9px;background:#fff;color:#79270f;"
                + "font:700 15px Arial,sans-serif;text-decoration:none;touch-action:manipulation;';"
                + "var bar=document.querySelector('.toolbar');"
                + "if(bar){bar.insertBefore(a,bar.firstChild);}"
                + "else{a.style.position='fixed';a.style.top='8px';"
                + "a.style.left='8px';a.style.zIndex='2147483647';document.body.appendChild(a);}"
                + "})();";
        // If the page has a .toolbar element, the link goes first in it; otherwise it floats fixed
        // at the top left above everything. The null callback discards the script's result.
        webView.evaluateJavascript(script, null);
    }

    private void confirmExit() {
        // && binds tighter than ||, so the method returns while closing or while a dialog is
        // already showing, and repeated back presses do not stack dialogs.
        if (closing || exitDialog != null && exitDialog.isShowing()) {
            return;
        }

        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_message)
                .setNegativeButton(R.string.stay, (dialog, which) -> hideSystemBars())
                .setPositiveButton(R.string.exit, (dialog, which) -> exitKitchen())
                .create();
        // The dialog can bring the system bars back, so Stay and any dismissal hide them again;
        // after Exit, closing skips that.
        exitDialog.setOnDismissListener(dialog -> {
            if (!closing) {
                hideSystemBars();
            }
        });
        exitDialog.show();
    }

    private void exitKitchen() {
        // Set first so callbacks fired by stopLoading and by finishing do not show errors or new
        // dialogs.
        closing = true;
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.stopLoading();
        }

        // Starts the home screen before finishing so the device lands there rather than on a
        // previous task.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(home);
        } catch (ActivityNotFoundException ignored) {
            // No home activity; the task is still removed below.
        }
        // Finishes the activity and removes its task from recents; onDestroy then releases the
        // WebView.
        finishAndRemoveTask();
    }

    private void hideSystemBars() {
        WindowInsetsController controller = getWindow().getInsetsController();
        // Without a controller, nothing is hidden.
        if (controller == null) {
            return;
        }
        // A swipe from the edge shows the bars briefly, and they hide again on their own.
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs and system overlays, so the bars are hidden again each time.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Resumes the WebView that onPause paused.
            webView.onResume();
        }
        hideSystemBars();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // Pauses the WebView before the activity, so its page work stops while the activity is
            // not in front.
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    @SuppressWarnings("MissingSuperCall")
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving the app.
        confirmExit();
    }

    @Override
    protected void onDestroy() {
        // closing suppresses callbacks from the teardown below, and dismissing the dialog keeps
        // its window from outliving the activity.
        closing = true;
        handler.removeCallbacksAndMessages(null);
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        if (webView != null) {
            // The WebView is detached from the layout before it is destroyed.
            root.removeView(webView);
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private int dp(int value) {
        // Converts dp to pixels rounded to the nearest integer; for example, 48 dp at density 2.75
        // gives 132 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
