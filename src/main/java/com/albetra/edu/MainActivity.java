/*
 * Hosts the web app in Capacitor's WebView and changes how that view handles new windows and
 * downloads. onCreate enables multiple windows, then installs a chrome client and a download
 * listener. The chrome client loads popup targets in the same view and injects a script once per
 * page load. That script turns blob: links into data: URLs and keeps _blank links in the current
 * window. The download listener writes data: URLs to app storage and opens them in a viewer, and
 * it hands http(s) downloads to the external browser.
 */
package com.albetra.edu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Only onCreate is overridden; the WebView it configures comes from the bridge that BridgeActivity
 * owns.
 */
public class MainActivity extends BridgeActivity {

    // Injected click listeners that intercept download links, keep _blank links in the same window and add a back button
    private static final String JS_DOWNLOAD_INTERCEPT =
        "(function(){" +
        // ── 核心下载：blob/data → <a download> 点击 ──
        "function _doSave(href, name){" +
        "  function trigger(dataUrl){" +
        "    var a=_ce('a');" +
        "    a.href=dataUrl;a.download=name||'download';" +
        "    a.click();" +
        "  }" +
        "  if(href.indexOf('blob:')===0){" +
        "    fetch(href).then(function(r){return r.blob();}).then(function(blob){" +
        "      var reader=new FileReader();" +
        "      reader.onload=function(){trigger(reader.result);};" +
        "      reader.readAsDataURL(blob);" +
        "    });" +
        "  }else{" +
        "    trigger(href);" +
        "  }" +
        "}" +
        // ── 1. <a download> click → intercept blob/data ──
        "document.addEventListener('click',function(e){" +
        "  var a=e.target.closest('a[download]');" +
        "  if(!a||!a.href)return;" +
        "  var isBlob=a.href.indexOf('blob:')===0;" +
        "  var isData=a.href.indexOf('data:')===0;" +
        "  if(!isBlob&&!isData)return;" +
        "  e.preventDefault();e.stopPropagation();" +
        "  _doSave(a.href, a.getAttribute('download'));" +
        "},true);" +
        // ── 2. window.open with blob/data ──
        "var _o=window.open;" +
        "window.open=function(url){" +
        "  if(url&&(url.indexOf('blob:')===0||url.indexOf('data:')===0)){" +
        "    _doSave(url,'download');return null;" +
        "  }" +
        "  return _o.apply(this,arguments);" +
        "};" +
        // ── 3. document.createElement('a') click override for blob downloads ──
        "var _ce=document.createElement.bind(document);" +
        "document.createElement=function(tag){" +
        "  var el=_ce(tag);" +
        "  if(tag.toLowerCase()==='a'){" +
        "    var _c=el.click;" +
        "    el.click=function(){" +
        "      if(this.download&&this.href&&(this.href.indexOf('blob:')===0||this.href.indexOf('data:')===0)){" +
        "        _doSave(this.href, this.getAttribute('download'));return;" +
        "      }" +
        "      return _c.call(this);" +
        "    };" +
        "  }" +
        "  return el;" +
        "};" +
        // ── 4. target="_blank" 链接强制同窗口打开，追加 __sb=1 参数 ──
        "document.addEventListener('click',function(e){" +
        "  var a=e.target.closest('a[target=\"_blank\"]');" +
        "  if(a&&a.href){" +
        "    e.preventDefault();" +
        "    var href=a.href;" +
        "    var f=href.indexOf('#')<0?'':href.slice(href.indexOf('#'));href=href.slice(0,href.length-f.length);" +
        "    href+=(href.indexOf('?')>=0?'&':'?')+'__sb=1'+f;" +
        "    window.location.href=href;" +
        "  }" +
        "},true);" +
        // ── 5. 返回按钮（仅页面有历史时显示） ──
        "if(history.length>1&&!document.getElementById('__seeker_back')){" +
        "  var b=document.createElement('div');" +
        "  b.id='__seeker_back';  b.innerHTML='\\u2190';  b.title='\\u8fd4\\u56de';" +
        "  b.style.cssText='position:fixed;top:10px;left:10px;z-index:99999;background:rgba(0,0,0,.5);color:#fff;width:28px;height:28px;border-radius:50%;font-size:14px;line-height:28px;text-align:center;cursor:pointer;font-family:system-ui,sans-serif;user-select:none;';" +
        "  b.onmouseenter=function(){this.style.background='rgba(0,0,0,.8)';};" +
        "  b.onmouseleave=function(){this.style.background='rgba(0,0,0,.5)';};" +
        "  b.onclick=function(){history.back();};" +
        "  document.body.appendChild(b);}" +
        "})();";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the bridge and its WebView exist before getBridge() is called below.
        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();
        // Without it the WebView never calls onCreateWindow below.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient() {
            // Limits injection to once per load. With progress reports of 5, 35, 80 and 100, the
            // script runs at 35 only, and the reset at 100 lets the next page inject again.
            private boolean jsInjected = false;
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // For a tapped link, the hit test's extra holds the target URL. That lets the
                // popup open in this same view instead of a new window. A placeholder link ("#")
                // opens another URL from its script, so that one is captured below.
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                String url = hitTestResult.getExtra();
                // The extra is null when no link was hit, as with a script-opened window. A URL
                // holding "#" anywhere, including a real fragment, also takes the else branch.
                if (url != null && !url.contains("#")) {
                    view.loadUrl(url);
                } else {
                    // A throwaway view that receives the new window only to learn its URL. Its
                    // first page start is redirected into the original view, and then the
                    // throwaway view is destroyed.
                    WebView newWebView = new WebView(view.getContext());
                    newWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView wv, String pageUrl, Bitmap favicon) {
                            // view is the outer, visible WebView, so the popup's page replaces the
                            // current one.
                            view.loadUrl(pageUrl);
                            wv.destroy();
                        }
                    });
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    // Delivers the transport, after which WebView starts loading the new window
                    // into newWebView.
                    resultMsg.sendToTarget();
                }
                // True in both branches. In the loadUrl branch resultMsg is never sent, so no
                // second window is created.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress runs from 0 to 100, so the script is injected on the first report above
                // 10 in each load.
                if (newProgress > 10 && !jsInjected) {
                    // Blob: hrefs are fetched and read into data: URLs before a fresh anchor is
                    // clicked, so downloads reach the listener as data: URLs. For a _blank link,
                    // "__sb=1" goes before any fragment: "p?x=1#t" becomes "p?x=1&__sb=1#t". The
                    // back button checks its element id, so repeated injection adds only one
                    // button.
                    view.evaluateJavascript(JS_DOWNLOAD_INTERCEPT, null);
                    jsInjected = true;
                }
                if (newProgress == 100) {
                    // Rearms injection for the next navigation.
                    jsInjected = false;
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // data: URL → save to app storage + open with system viewer
                if (url.startsWith("data:")) {
                    try {
                        // Limit 2 keeps commas inside the payload. "data:image/jpeg;base64,AAAA"
                        // gives meta "data:image/jpeg;base64", and a URL with no comma gives an
                        // empty payload.
                        String[] parts = url.split(",", 2);
                        String meta = parts[0];
                        String payload = parts.length > 1 ? parts[1] : "";
                        // ext is used only when guessFileName returns nothing; "png" is the
                        // default when meta names neither pdf nor jpeg.
                        String ext = "png";
                        if (meta.contains("pdf")) ext = "pdf";
                        else if (meta.contains("jpeg") || meta.contains("jpg")) ext = "jpg";

                        // A data URL's payload is no path, so the name comes from the content
                        // disposition, else from the MIME type.
                        String fileName = URLUtil.guessFileName("", contentDisposition, mimeType);
                        if (fileName == null || fileName.isEmpty()) {
                            fileName = "download." + ext;
                        }
                        // Without ";base64" the payload is percent-encoded text.
                        byte[] data = meta.endsWith(";base64") ? Base64.decode(payload, Base64.DEFAULT) : Uri.decode(payload).getBytes(StandardCharsets.UTF_8);
                        // 用外部私有目录，不需要存储权限
                        File saveDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        // getExternalFilesDir returns null when shared storage is unavailable, so
                        // the cache dir serves as the fallback.
                        if (saveDir == null) saveDir = getCacheDir();
                        // A later download with the same name overwrites the earlier file.
                        File file = new File(saveDir, fileName);
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(data);
                        fos.close();

                        // The authority must match a FileProvider declared for this package whose
                        // paths cover saveDir; otherwise getUriForFile throws and the catch below
                        // swallows it.
                        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(fileUri, mimeType != null ? mimeType : "*/*");
                        // The read grant lets the viewer open the content URI. NEW_TASK matches
                        // the flag used for the browser intent below.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Malformed base64, write errors, a missing FileProvider mapping or no
                        // matching viewer all end here, and the only output is the stack trace.
                        e.printStackTrace();
                    }
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    // http/https → open in phone browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Schemes other than data: and http(s), such as blob:, match neither branch
                    // and are ignored.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }
}
