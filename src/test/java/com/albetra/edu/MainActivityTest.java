/*
 * Robolectric tests that launch MainActivity and drive its WebView through Robolectric's WebView
 * shadow. Before each test a WebView package is registered, the activity is started from the app's
 * launch intent, and the bridge's WebView is kept in a field. Tests call the chrome client and
 * download listener the activity installed as the WebView would, then check the next started
 * activity, the last loaded URL or the last evaluated script. The last test runs the injected
 * script in HtmlUnit against a mock page to check that a data link with a download attribute
 * becomes one attachment.
 */
package com.albetra.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.attachment.CollectingAttachmentHandler;
import org.htmlunit.html.HtmlPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The runner supplies Android framework classes and shadows, so the activity and its WebView run
 * on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reset by launch before every test, so no test sees another's intents, loads or scripts.
     */
    private Intent launcher;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // Robolectric's device has no WebView package; the bridge needs one to start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // launchShowsStartPage asserts that this intent resolves to MainActivity.
        launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.albetra.edu");
        // setup() moves the activity through creation to resumed, so the bridge and its WebView
        // exist before getBridge is called.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /**
     * Returns the client the activity set on the view, so tests can fire its callbacks directly.
     */
    private WebChromeClient chromeClient() {
        return shadowOf(webView).getWebChromeClient();
    }

    /**
     * Fires the activity's listener with user agent "test" and length 0, then pops the activity it
     * started; Robolectric returns null when nothing was started, which the tests use to show a
     * download was dropped.
     */
    private Intent download(String url, String contentDisposition, String mimeType) {
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        listener.onDownloadStart(url, "test", contentDisposition, mimeType, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchShowsStartPage() throws Exception {
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // getEnclosingClass proves both callbacks are classes nested in MainActivity rather than
        // WebView defaults.
        assertEquals(MainActivity.class, chromeClient().getClass().getEnclosingClass());
        assertEquals(MainActivity.class, shadowOf(webView).getDownloadListener().getClass().getEnclosingClass());
        String url = shadowOf(webView).getLastLoadedUrl();
        // A dynamic proxy stands in for the request: getUrl gives the loaded URL plus "/", and
        // every other method returns an empty Map, which is enough for calls such as
        // getRequestHeaders.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url + "/") : Map.of());
        // The bridge's local server answers the request in-process, so the start page is read
        // without any network.
        String page = new String(activity.getBridge().getLocalServer().shouldInterceptRequest(request).getData().readAllBytes());
        System.out.println("Loaded " + url + ": " + page.substring(page.indexOf("<body>")));
        assertTrue(page.contains("<h1>Edu</h1>"));
        assertEquals("Edu", activity.getString(R.string.app_name));
    }

    @Test
    public void dataDownloadIsSavedAndOpenedThroughFileProvider() throws Exception {
        // The content disposition names the file, so the payload must land as a.pdf in the app's
        // external Downloads directory.
        Intent view = download("data:application/pdf;base64,JVBERi0xLjQ=", "attachment; filename=\"a.pdf\"", "application/pdf");
        byte[] bytes = "%PDF-1.4".getBytes();
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.pdf");
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.albetra.edu.fileprovider/downloads/a.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        // Exact equality means the activity sets only these two flags; the read grant lets the
        // viewer open the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        // Reading back through the content resolver shows the provider serves the same bytes that
        // were written to disk.
        assertArrayEquals(bytes, activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
        // no content disposition: the name comes from the type, not the payload; no ;base64: percent-encoded text
        Intent unnamed = download("data:text/plain,a%2Fb", "", "text/plain");
        assertEquals("content://com.albetra.edu.fileprovider/downloads/downloadfile.txt", unnamed.getDataString());
        assertArrayEquals("a/b".getBytes(), activity.getContentResolver().openInputStream(unnamed.getData()).readAllBytes());
        // a payload cut short is no base64: it is only logged
        assertNull(download("data:text/plain;base64,a", null, "text/plain"));
    }

    @Test
    public void httpDownloadGoesToBrowserAndOtherSchemesAreIgnored() {
        // An https URL is handed unchanged to a viewer with only NEW_TASK, since no content URI
        // needs a read grant.
        Intent view = download("https://localhost/a.pdf", null, "application/pdf");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost/a.pdf", view.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
        // A blob URL leads to no started activity at all.
        assertNull(download("blob:https://localhost/1", null, "application/pdf"));
    }

    @Test
    public void tappedLinkPopupLoadsInSameView() {
        // With a tapped anchor URL, the activity loads it in the same view and returns true
        // without using the message's transport.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://localhost/tapped"));
        assertTrue(chromeClient().onCreateWindow(webView, false, true, Message.obtain()));
        assertEquals("https://localhost/tapped", shadowOf(webView).getLastLoadedUrl());
        // a placeholder link ("#") whose script opens another URL: that URL is loaded
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://localhost/#"));
        // WebViewTransport is an inner class of WebView, hence the qualified new.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The message targets a main-looper handler, so the activity can hand back a popup view
        // through the transport for the test to read.
        chromeClient().onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        // Simulates the popup starting its load; the activity moves that URL into the main view.
        shadowOf(transport.getWebView()).getWebViewClient().onPageStarted(transport.getWebView(), "https://localhost/opened", null);
        assertEquals("https://localhost/opened", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void scriptPopupIsRedirectedIntoSameView() {
        // WebView only calls onCreateWindow when multiple windows are enabled, so the activity
        // must turn this on.
        assertTrue(webView.getSettings().supportMultipleWindows());
        // UNKNOWN_TYPE with no URL models a window opened by script rather than by a tapped link.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        assertTrue(chromeClient().onCreateWindow(webView, false, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://localhost/popup", null);
        assertEquals("https://localhost/popup", shadowOf(webView).getLastLoadedUrl());
        // Once its URL has been moved over, the popup view is destroyed.
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void scriptIsInjectedOncePerPageLoad() {
        // Progress 20 triggers injection of the script; the marker evaluated afterwards shows that
        // 60 and 100 inject nothing more.
        chromeClient().onProgressChanged(webView, 20);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("__seeker_back"));
        webView.evaluateJavascript("marker", null);
        chromeClient().onProgressChanged(webView, 60);
        chromeClient().onProgressChanged(webView, 100);
        assertEquals("marker", shadowOf(webView).getLastEvaluatedJavascript());
        chromeClient().onProgressChanged(webView, 20);
        // assertSame shows the later load reuses the same String object instead of building the
        // script again.
        assertSame(script, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void injectedScriptLetsDataLinkDownload() throws Exception {
        // Triggers injection so the script can be taken from the shadow below.
        chromeClient().onProgressChanged(webView, 20);
        CollectingAttachmentHandler downloads = new CollectingAttachmentHandler();
        try (WebClient browser = new WebClient()) {
            MockWebConnection server = new MockWebConnection();
            // The mock connection serves this page for any URL requested.
            server.setDefaultResponse("<html><body><a id='l' download='hi.txt' href='data:text/plain;base64,aGk='>hi</a></body></html>");
            browser.setWebConnection(server);
            // The collecting handler records each download as an attachment instead of loading it
            // as a page.
            browser.setAttachmentHandler(downloads);
            HtmlPage page = browser.getPage("https://localhost/");
            // The injected script runs on the page before the click, so its link handling is in
            // place.
            page.executeJavaScript(shadowOf(webView).getLastEvaluatedJavascript());
            page.getHtmlElementById("l").click();
        }
        // Exactly one attachment, named from the download attribute, whose page URL is the data
        // URL itself.
        assertEquals(1, downloads.getCollectedAttachments().size());
        assertEquals("hi.txt", downloads.getCollectedAttachments().get(0).getSuggestedFilename());
        assertEquals("data:text/plain;base64,aGk=", downloads.getCollectedAttachments().get(0).getPage().getUrl().toString());
    }
}
