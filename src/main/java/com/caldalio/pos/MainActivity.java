/*
 * Hosts a point-of-sale web app in a full-screen WebView and turns print requests from its pages
 * into output on a built-in, USB or Bluetooth thermal printer. onCreate builds the views, binds
 * the built-in printer service and loads either the last saved POS page or HOME_URL. The
 * WebViewClient checks each page's host against the trusted_host preference, injects a JavaScript
 * shim after matching pages finish, and switches between the loading, page and error views.
 * AppBridge.printHtml either builds ESC/POS bytes for dispatchNative, or renders the HTML in an
 * off-screen WebView and sends the captured bitmap to dispatchBitmap. The printing flag admits one
 * job at a time: printHtml sets it, and the path that ends the job must clear it.
 */
package com.caldalio.pos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    /**
     * Start page when no saved POS URL qualifies. It is also the base URL for off-screen receipt
     * rendering, so relative links in receipt HTML resolve against it.
     */
    private static final String HOME_URL = "https://register.example/app";
    private static final String TRUSTED_HOST = "";
    private static final String PREFS = "caldalio_printer";
    /**
     * Written in onPageFinished for non-gateway pages on the matching host, and read back by
     * loadHome on the next load.
     */
    private static final String KEY_LAST_POS_URL = "last_pos_url";
    /**
     * Matched in onRequestPermissionsResult to answer the geolocation prompt held in pendingGeo.
     */
    private static final int LOCATION_REQUEST = 4101;

    /**
     * Bridge methods run on a WebView background thread and Bluetooth prints run on their own
     * threads, so UI and WebView work is posted to this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One-job gate, set by compareAndSet in printHtml. Each completion and failure path resets it.
     * A path that returned without resetting it would make every later print answer with the wait
     * toast.
     */
    private final AtomicBoolean printing = new AtomicBoolean(false);
    /**
     * Set and cleared by sunmiCallback as the service binds and unbinds. It is volatile because
     * bridge threads read it. A null value makes the auto mode fall through to USB and Bluetooth.
     */
    private volatile SunmiPrinterService sunmi;
    /**
     * Volatile because the bridge methods read it off the main thread. It gates printHtml,
     * openSettings and savePdf, and is recomputed at each page start and finish.
     */
    private volatile boolean trustedBridgePage;
    private boolean pageReady;
    private SharedPreferences prefs;
    private WebView webView;
    private FrameLayout root;
    private View loadingView;
    private View errorView;
    private TextView errorText;
    /**
     * Holds a geolocation prompt while the runtime permission dialog is open. A later prompt
     * replaces it, along with its origin.
     */
    private GeolocationPermissions.Callback pendingGeo;
    private String pendingGeoOrigin;

    /**
     * Callback of the file chooser that is currently open. onActivityResult answers it for request
     * code 1281 and then clears it.
     */
    ValueCallback<Uri[]> filePathCallback;

    /**
     * Hands back presses to the page's caldalioHandleBack if the page defines one. The &&
     * short-circuit makes the press a no-op on pages without it.
     */
    @Override public void onBackPressed() {
        if (webView != null) {
            webView.evaluateJavascript("window.caldalioHandleBack&&window.caldalioHandleBack()", null);
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * The order matters. prefs must exist before buildUi, because the WebView clients read it.
     * buildUi must run before restoreState or loadHome, which both use webView and loadingView.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Color.rgb(37, 99, 235));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Rewrites the host preference on every start, so isTrustedHost always compares against
        // register.example whatever was stored before.
        prefs.edit().putString("trusted_host", "register.example").putString("server_url", "https://register.example").apply();
        // Uses request code 4102. onRequestPermissionsResult acts only on LOCATION_REQUEST, so the
        // camera answer gets no follow-up here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.CAMERA}, 4102); }
        buildUi();
        bindBuiltInPrinter();
        // When the activity is recreated, the WebView restores its own back-forward history
        // instead of reloading, and the loading view is hidden directly.
        if (saved == null) loadHome(); else { webView.restoreState(saved); webView.setAlpha(1f); loadingView.setVisibility(View.GONE); }
    }

    /**
     * The order of the addView calls sets the z-order: the WebView is at the bottom, the loading
     * view above it and the error view on top. Both overlays start hidden.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        webView = new WebView(this);
        configureWebView();
        root.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loadingView = makeLoadingView();
        errorView = makeErrorView();
        root.addView(loadingView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(errorView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        setContentView(root);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true); s.setAllowFileAccess(true); s.setAllowContentAccess(true);
        s.setBuiltInZoomControls(false); s.setDisplayZoomControls(false); s.setLoadWithOverviewMode(false); s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Appends fixed tokens to the default user agent string, so pages and the server can tell
        // requests from this shell apart.
        s.setUserAgentString(s.getUserAgentString() + " CaldaLioPrinter/1.0 CaldaLio/10.1 CaldaLioCat/1 CaldaLioCard/1");
        CookieManager cm = CookieManager.getInstance(); cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, false);
        webView.setBackgroundColor(Color.WHITE);
        // Exposed as window.CaldaLioNative on every page the WebView loads. For that reason the
        // bridge methods check trustedBridgePage themselves.
        webView.addJavascriptInterface(new AppBridge(), "CaldaLioNative");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // Origins that fail isTrustedOrigin (https on the matching host) are refused
                // without a dialog. A grant is passed with retain set to true, so WebView
                // remembers it for that origin.
                if (!isTrustedOrigin(origin)) { cb.invoke(origin, false, false); return; }
                if (hasLocation()) { cb.invoke(origin, true, true); }
                else { pendingGeo = cb; pendingGeoOrigin = origin; requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST); }
            }
            // Page requests for resources such as camera or microphone are granted in full for
            // https origins on the matching host and denied for all others, including a null
            // origin.
            @Override public void onPermissionRequest(final PermissionRequest request) {
                Uri origin = request.getOrigin();
                if (origin == null || !isTrustedOrigin(origin.toString())) { request.deny(); return; }
                request.grant(request.getResources());
            }

            // A chooser still pending is answered with null before the new callback is stored, so
            // no callback is left unanswered.
            @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> c, WebChromeClient.FileChooserParams p) { if(filePathCallback!=null)filePathCallback.onReceiveValue(null); filePathCallback=c; startActivityForResult(p.createIntent(),1281); return true; }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Clearing the flag as a page on another host starts means bridge calls made while
            // that page loads are refused.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { trustedBridgePage = isTrustedUrl(url); }
            // Both overloads route to handleNavigation. Returning false lets the WebView load the
            // URL itself.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return handleNavigation(Uri.parse(url)); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return handleNavigation(request.getUrl()); }
            @Override public void onPageFinished(WebView view, String url) {
                // Gateway pages keep the loading view up to 2200 ms, then hide it only if the
                // WebView is still on a gateway page. If the gateway redirects, the next page's
                // finish hides it instead.
                if (isTrustedUrl(url)) {
                    trustedBridgePage = true;
                    pageReady = true;
                    // The window object is reset on every page, so the shim must be injected again
                    // after each matching page finishes.
                    installJavascriptBridge(view);
                    if (isGatewayUrl(url)) {
                        main.postDelayed(new Runnable() { @Override public void run() { if (isGatewayUrl(webView.getUrl())) hideLoadingView(); } }, 2200);
                    } else {
                        prefs.edit().putString(KEY_LAST_POS_URL, url).apply();
                        hideLoadingView();
                    }
                    // Flushing writes session cookies to storage, so a login survives the process
                    // being killed.
                    errorView.setVisibility(View.GONE); CookieManager.getInstance().flush();
                } else { trustedBridgePage = false; }
            }
            // On API 23 and later, only main-frame failures show the error view. Failed
            // subresources such as images are ignored.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) showError("CaldaLio could not connect. Check your internet and try again."); }
            // The legacy overload handles the same case on older API levels, which have no request
            // object.
            @Override public void onReceivedError(WebView view, int code, String description, String url) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) showError("CaldaLio could not connect. Check your internet and try again."); }
            // Only 5xx responses for the main frame replace the page. A 4xx response is left for
            // the page to display.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame() && response.getStatusCode() >= 500) showError("The server is temporarily unavailable. Please try again."); }
            // Every certificate error cancels the load and shows the error view. There is no path
            // that proceeds.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); showError("A secure connection could not be established."); }
        });
    }

    /**
     * Builds a skeleton placeholder made of a header, a hero line, four chips, three rows of two
     * cards and two action buttons. The body pulses its alpha between 0.68 and 1 every 720 ms,
     * reversing at each end.
     */
    private View makeLoadingView() {
        int blue = Color.rgb(37, 99, 235), pale = Color.rgb(232, 240, 255), grey = Color.rgb(241, 243, 247);
        LinearLayout shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL); shell.setBackgroundColor(Color.rgb(247,248,250));
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(16), dp(10), dp(16), dp(10)); header.setBackgroundColor(Color.WHITE);
        header.addView(skeletonBlock(dp(44),dp(44),13,pale));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(dp(12),0,0,0);
        titles.addView(skeletonBlock(dp(132),dp(15),8,pale));
        LinearLayout.LayoutParams sub=new LinearLayout.LayoutParams(dp(86),dp(9)); sub.topMargin=dp(7); titles.addView(skeletonBlock(dp(86),dp(9),6,grey),sub);
        header.addView(titles,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        header.addView(skeletonBlock(dp(38),dp(38),19,pale));
        shell.addView(header,new LinearLayout.LayoutParams(MATCH_PARENT,dp(68)));

        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16),dp(20),dp(16),dp(16));
        body.addView(skeletonBlock(dp(190),dp(24),9,pale));
        LinearLayout.LayoutParams heroSub=new LinearLayout.LayoutParams(dp(232),dp(11)); heroSub.topMargin=dp(9); body.addView(skeletonBlock(dp(232),dp(11),6,grey),heroSub);
        LinearLayout chips=new LinearLayout(this); chips.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams chipsLp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)); chipsLp.topMargin=dp(22);
        // Each chip has weight 1 and an 8 dp gap after the first. Only the first chip gets the
        // darker tint.
        for(int i=0;i<4;i++){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(42),1); if(i>0)lp.leftMargin=dp(8); chips.addView(skeletonBlock(0,dp(42),13,i==0?Color.rgb(216,230,255):pale),lp); }
        body.addView(chips,chipsLp);
        for(int row=0;row<3;row++){
            LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
            // A height of 0 with weight 1 lets the three rows split the body height left after the
            // fixed-size blocks.
            LinearLayout.LayoutParams rl=new LinearLayout.LayoutParams(MATCH_PARENT,0,1); rl.topMargin=dp(11);
            for(int c=0;c<2;c++){
                LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setPadding(dp(12),dp(12),dp(12),dp(12)); card.setBackground(rounded(Color.WHITE,16));
                card.addView(skeletonBlock(dp(48),dp(48),14,grey));
                LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(dp(82),dp(11)); l.topMargin=dp(12); card.addView(skeletonBlock(dp(82),dp(11),6,pale),l);
                l=new LinearLayout.LayoutParams(dp(50),dp(9)); l.topMargin=dp(8); card.addView(skeletonBlock(dp(50),dp(9),5,grey),l);
                LinearLayout.LayoutParams cl=new LinearLayout.LayoutParams(0,MATCH_PARENT,1); if(c>0)cl.leftMargin=dp(11); r.addView(card,cl);
            }
            body.addView(r,rl);
        }
        LinearLayout action=new LinearLayout(this); action.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams al=new LinearLayout.LayoutParams(MATCH_PARENT,dp(56)); al.topMargin=dp(14);
        LinearLayout.LayoutParams a1=new LinearLayout.LayoutParams(0,dp(52),1); action.addView(skeletonBlock(0,dp(52),15,pale),a1);
        // Weights 1 and 1.25 give the blue button 1.25/2.25, about 56%, of the row width after the
        // 10 dp margin.
        LinearLayout.LayoutParams a2=new LinearLayout.LayoutParams(0,dp(52),1.25f); a2.leftMargin=dp(10); action.addView(skeletonBlock(0,dp(52),15,blue),a2);
        body.addView(action,al);
        shell.addView(body,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));

        AlphaAnimation pulse=new AlphaAnimation(.68f,1f); pulse.setDuration(720); pulse.setRepeatMode(Animation.REVERSE); pulse.setRepeatCount(Animation.INFINITE); body.startAnimation(pulse);
        return shell;
    }
    /**
     * Callers pass a width of 0 when the LayoutParams weight decides the real width.
     */
    private View skeletonBlock(int w,int h,int radius,int color){ View v=new View(this); v.setBackground(rounded(color,radius)); v.setLayoutParams(new LinearLayout.LayoutParams(w,h)); return v; }
    private GradientDrawable rounded(int color,int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * Makes the WebView opaque even when the overlay is already gone. The alpha is reset to 1
     * after the 130 ms fade, so the next time the view is shown it is not invisible.
     */
    private void hideLoadingView() {
        webView.setAlpha(1f);
        if (loadingView.getVisibility() != View.VISIBLE) return;
        loadingView.animate().alpha(0f).setDuration(130).withEndAction(new Runnable() {
            @Override public void run() { loadingView.clearAnimation(); loadingView.setVisibility(View.GONE); loadingView.setAlpha(1f); }
        }).start();
    }


    /**
     * errorText is kept in a field so showError can swap the message. The retry button calls
     * loadHome, which hides this view again.
     */
    private View makeErrorView() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setGravity(Gravity.CENTER); layout.setPadding(dp(34),dp(34),dp(34),dp(34)); layout.setBackgroundColor(Color.rgb(250,251,253));
        ImageView icon=new ImageView(this); icon.setImageResource(getApplicationInfo().icon); layout.addView(icon,new LinearLayout.LayoutParams(dp(72),dp(72)));
        TextView title=text("Connection problem",24,Color.rgb(13,27,49),true); LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); tl.topMargin=dp(18); layout.addView(title,tl);
        errorText=text("Please check your internet and try again.",15,Color.rgb(95,107,126),false); errorText.setGravity(Gravity.CENTER); LinearLayout.LayoutParams el=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); el.topMargin=dp(10); layout.addView(errorText,el);
        Button retry=new Button(this); retry.setText("Try Again"); retry.setTextColor(Color.WHITE); retry.setTextSize(16); retry.setAllCaps(false);
        GradientDrawable d=new GradientDrawable(); d.setColor(Color.rgb(255,76,31)); d.setCornerRadius(dp(14)); retry.setBackground(d);
        retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { loadHome(); } });
        LinearLayout.LayoutParams rl=new LinearLayout.LayoutParams(MATCH_PARENT,dp(54)); rl.topMargin=dp(24); layout.addView(retry,rl);
        return layout;
    }
    private TextView text(String value,int size,int color,boolean bold){ TextView t=new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); if(bold)t.setTypeface(null,Typeface.BOLD); return t; }

    private void loadHome() {
        pageReady = false;
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        loadingView.setAlpha(1f);
        String lastUrl = prefs.getString(KEY_LAST_POS_URL, "");
        if (isDirectPosUrl(lastUrl)) {
            webView.setAlpha(1f);
            webView.loadUrl(lastUrl);
        } else {
            webView.setAlpha(1f);
            webView.loadUrl(HOME_URL);
        }
    }
    /**
     * Posted to the main handler so any thread can call it. Setting webView alpha to 0 hides the
     * failed page behind the error view; loadHome restores it to 1.
     */
    private void showError(final String message) { main.post(new Runnable() { @Override public void run() { loadingView.clearAnimation(); loadingView.setVisibility(View.GONE); webView.setAlpha(0f); errorText.setText(message); errorView.setVisibility(View.VISIBLE); } }); }

    private boolean handleNavigation(Uri uri) {
        if (uri == null) return true;
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        if ("caldalio".equals(scheme) && "printer-settings".equals(host)) { startActivity(new Intent(this, PrinterSettingsActivity.class)); return true; }
        if (("https".equals(scheme) || "http".equals(scheme)) && isTrustedHost(host)) return false;
        if ("".equals(scheme) || "".equals(scheme) || "google.navigation".equals(scheme)) { openExternal(uri, "No suitable app was found."); return true; }
        if ("https".equals(scheme) || "http".equals(scheme) || "intent".equals(scheme) || "market".equals(scheme) || "whatsapp".equals(scheme)) { openExternal(uri, "This link could not be opened."); return true; }
        return true;
    }
    /**
     * A missing handler app surfaces as an exception from startActivity. It is caught here and
     * shown as a toast instead of crashing.
     */
    private void openExternal(Uri uri, String message) { try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) { toast(message); } }
    /**
     * Matches the stored host exactly or any subdomain of it. With register.example stored,
     * pos.register.example matches, but otherregister.example does not, because the dot before the
     * stored host is required. An empty stored value matches nothing.
     */
    private boolean isTrustedHost(String host) { if (host == null || prefs == null) return false; String h=lower(host), t=lower(prefs.getString("trusted_host", "")); return t.length()!=0 && (t.equals(h)||h.endsWith("."+t)); }
    private boolean isTrustedUrl(String url) { try { return isTrustedHost(Uri.parse(url).getHost()); } catch(Exception e) { return false; } }

    /**
     * Gateway pages (the root, /app and /apps on the trusted host) are never
     * saved as the last POS URL.
     */
    private boolean isGatewayUrl(String url) {
        // A null URL becomes empty, which has no host, so it is not a gateway page.
        if (url == null) url = "";
        try {
            Uri uri = Uri.parse(url);
            if (!isTrustedHost(uri.getHost())) return false;
            String path = uri.getPath();
            if (path == null) return true;
            // Folds case and strips trailing slashes, so /APP// becomes /app and a lone / becomes
            // empty.
            path = path.toLowerCase(Locale.US).replaceAll("/+$", "");
            return path.length() == 0 || "/app".equals(path) || "/apps".equals(path);
        } catch (Exception e) {
            return false;
        }
    }

    /** A saved URL is reloaded directly only if it is https on the trusted host and not a gateway page. */
    private boolean isDirectPosUrl(String url) {
        try {
            // The scheme comparison ignores case. A null URL is parsed as empty and fails the
            // https test.
            Uri uri = Uri.parse(url == null ? "" : url);
            return "https".equalsIgnoreCase(uri.getScheme()) && isTrustedHost(uri.getHost()) && !isGatewayUrl(url);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Defines window.CaldaLioPrinter, which wraps the native methods. For payloads titled Receipt,
     * its printHtml first copies the page globals lastReceiptData and currentShopSettings into
     * nativeReceipt, adding a date, time, status stamp and the logo as a PNG data URL. Any error
     * there sends the original payload unchanged. The shim also defines
     * openAndroidPrinterSettings, which navigates to the link handleNavigation intercepts, and
     * calls syncAndroidPrinterMenu if the page has one.
     */
    private void installJavascriptBridge(WebView view) {
        String js = "(function(){try{window.CaldaLioPrinter={printHtml:function(p){try{var j=JSON.parse(p),s=(typeof lastReceiptData!=='undefined'?lastReceiptData:null),h=(typeof currentShopSettings!=='undefined'?currentShopSettings:null);if(s&&h&&j.title==='Receipt'){var d=new Date(s.created_at||Date.now()),r={sale:s,shop:h,displayDate:d.toLocaleDateString('en-GB'),displayTime:d.toLocaleTimeString('en-US',{hour:'2-digit',minute:'2-digit'}).toLowerCase()};var q=s.status||'completed';r.statusStamp=q==='payment_pending'?'PAYMENT PENDING':q==='delivery_open'?'DELIVERY IN PROGRESS':q==='cancelled'?'CANCELLED':q==='refunded'?'FULLY REFUNDED':q==='partially_refunded'?'PARTIALLY REFUNDED':'';try{var i=document.querySelector('#printableReceipt img');if(i&&i.complete&&i.naturalWidth){var c=document.createElement('canvas'),x=c.getContext('2d');c.width=i.naturalWidth;c.height=i.naturalHeight;x.drawImage(i,0,0);r.logoData=c.toDataURL('image/png');}}catch(z){}j.nativeReceipt=r;p=JSON.stringify(j);}}catch(e){}return window.CaldaLioNative.printHtml(p)},openSettings:function(){return window.CaldaLioNative.openSettings()},getPrinterState:function(){return window.CaldaLioNative.getPrinterState()}};window.openAndroidPrinterSettings=function(){window.location.href='caldalio://printer-settings'};if(typeof window.syncAndroidPrinterMenu==='function')window.syncAndroidPrinterMenu();}catch(e){}})();";
        view.evaluateJavascript(js, null);
    }
    private boolean isTrustedOrigin(String origin) { try { Uri u=Uri.parse(origin); return "https".equalsIgnoreCase(u.getScheme())&&isTrustedHost(u.getHost()); } catch(Exception e){return false;} }
    /**
     * Mapping null to an empty string lets the scheme and host comparisons run without null
     * checks.
     */
    private String lower(String v) { return v == null ? "" : v.toLowerCase(Locale.US); }
    /**
     * Before API 23, permissions are granted at install time, so it returns true. Later, either
     * fine or coarse location is enough.
     */
    private boolean hasLocation() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED; }
    /**
     * Answers the held prompt with the current permission state, retaining a grant. It clears the
     * pending fields so a second result cannot invoke the same callback again.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST && pendingGeo != null) {
            boolean ok = hasLocation(); pendingGeo.invoke(pendingGeoOrigin, ok, ok); pendingGeo = null; pendingGeoOrigin = null;
            if (!ok) toast("Location permission is required for rider tracking.");
        }
    }

    /**
     * Any Throwable from binding leaves sunmi null, so the auto mode moves on to USB or Bluetooth.
     */
    private void bindBuiltInPrinter() { try { InnerPrinterManager.getInstance().bindService(getApplicationContext(), sunmiCallback); } catch(Throwable e) { sunmi = null; } }
    private final InnerPrinterCallback sunmiCallback = new InnerPrinterCallback() { @Override protected void onConnected(SunmiPrinterService service){ sunmi = service; } @Override protected void onDisconnected(){ sunmi = null; } };

    /**
     * Renders at twice the printer width, for example 384 dots to 768 px. The off-screen WebView
     * is 1 px tall and sits at a negative left margin of −1536 px. After the page finishes and 320
     * ms pass, a script measures the receipt. The capture, teardown and dispatch then run in the
     * evaluateJavascript callback.
     */
    private void renderReceipt(String html, final int widthDots) {
        WebView.enableSlowWholeDocumentDraw();
        final int renderWidth = widthDots * 2;
        final WebView target = new WebView(this);
        target.setBackgroundColor(Color.WHITE);
        target.setVerticalScrollBarEnabled(false);
        target.setHorizontalScrollBarEnabled(false);
        target.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings s = target.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setLoadWithOverviewMode(false); s.setUseWideViewPort(false);
        target.setInitialScale(100);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(renderWidth, 1);
        lp.leftMargin = -renderWidth * 2;
        root.addView(target, lp);
        target.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(final WebView view, String url) {
                main.postDelayed(new Runnable() { @Override public void run() {
                    // Raises any font under 11px to 11px, then zooms the receipt element to fill
                    // the target width. For example, a 300px-wide receipt with a target of 768
                    // gets a zoom of 2.56. The script returns the zoomed size as "WIDTHxHEIGHT".
                    String js = "(function(){var e=document.getElementById('printableReceipt')||document.body.firstElementChild||document.body;e.style.margin='0';e.style.maxWidth='none';var ns=e.querySelectorAll('*');for(var i=0;i<ns.length;i++){var fs=parseFloat(getComputedStyle(ns[i]).fontSize)||0;if(fs>0&&fs<11)ns[i].style.fontSize='11px';}e.style.fontSize='11px';var r=e.getBoundingClientRect(),base=Math.max(1,r.width||e.scrollWidth);var target="
                            + renderWidth + ",z=target/base;e.style.zoom=String(z);document.documentElement.style.width=target+'px';document.body.style.width=target+'px';document.documentElement.style.overflow='hidden';document.body.style.overflow='hidden';r=e.getBoundingClientRect();return target+'x'+Math.ceil(r.height);})()";
                    view.evaluateJavascript(js, new ValueCallback<String>() { @Override public void onReceiveValue(String size) {
                        int[] dimensions = parseReceiptSize(size, renderWidth);
                        Bitmap bitmap = ReceiptBitmapRenderer.capture(view, dimensions[0], dimensions[1], widthDots);
                        // The temporary WebView is removed and destroyed before dispatch, whether
                        // or not the capture worked.
                        root.removeView(view);
                        view.destroy();
                        if (bitmap == null) { printing.set(false); toast("The receipt could not be prepared. Please try again."); }
                        else dispatchBitmap(bitmap);
                    }});
                }}, 320);
            }
        });
        // prepareHtml injects the viewport and reset CSS before loading.
        target.loadDataWithBaseURL(HOME_URL, prepareHtml(html), "text/html", "UTF-8", null);
    }

    /**
     * Inserts the CSS before the first </head>, matched case-insensitively, or wraps a bare
     * fragment in a full document. css is a regex replacement string, so a $ or backslash added to
     * it would need escaping.
     */
    private String prepareHtml(String html) {
        String css = "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\"><style>html,body{margin:0!important;padding:0!important;width:auto!important;min-width:0!important;overflow:hidden!important;background:#fff!important;color:#000!important}#printableReceipt{margin:0!important;max-width:none!important}*{animation:none!important;transition:none!important}</style>";
        return html.toLowerCase(Locale.US).contains("</head>") ? html.replaceFirst("(?i)</head>", css + "</head>")
                : "<html><head>" + css + "</head><body>" + html + "</body></html>";
    }

    /**
     * evaluateJavascript returns a JSON-encoded string, so the quotes are stripped before
     * splitting on x. The width is clamped to 120..fallbackWidth and the height to 120..10000; for
     * example, "768x1424" with fallback 768 gives 768 by 1424. A failure to parse gives 190 or 275
     * wide, depending on the fallback, by 1600.
     */
    private int[] parseReceiptSize(String value, int fallbackWidth) {
        try {
            String clean = value == null ? "" : value.replace("\"", "").trim();
            String[] parts = clean.split("x");
            int width = (int) Math.ceil(Float.parseFloat(parts[0]));
            int height = (int) Math.ceil(Float.parseFloat(parts[1]));
            width = Math.max(120, Math.min(width, fallbackWidth));
            height = Math.max(120, Math.min(height, 10000));
            return new int[]{width, height};
        } catch (Exception e) { return new int[]{fallbackWidth <= 384 ? 190 : 275, 1600}; }
    }

    /**
     * An explicit printer_mode wins. The auto mode, or any unknown value, tries the built-in
     * printer, then a saved USB device, then a saved Bluetooth MAC. Each failing branch resets
     * printing through failBitmap.
     */
    private void dispatchBitmap(Bitmap bitmap) {
        String m = prefs.getString("printer_mode", "auto");
        if ("sunmi".equals(m)) { if (sunmi != null) printSunmi(bitmap); else failBitmap(bitmap, "Built-in printer is not ready."); return; }
        // The printing flag is passed along with the job to the USB helper.
        if ("usb".equals(m)) { UsbPrinterHelper.startPrint(this, bitmap, printing); return; }
        if ("bluetooth".equals(m)) {
            String mac = prefs.getString("bluetooth_mac","");
            if (mac.length()>0) printBluetooth(bitmap,mac); else failBitmap(bitmap,"Select a Bluetooth printer in Printer Settings.");
            return;
        }
        if (sunmi != null) { printSunmi(bitmap); return; }
        if (prefs.getString("usb_device","").length()>0) { UsbPrinterHelper.startPrint(this, bitmap, printing); return; }
        String mac = prefs.getString("bluetooth_mac","");
        if (mac.length()>0) printBluetooth(bitmap,mac); else failBitmap(bitmap,"No printer is configured. Open Printer Settings.");
    }

    /**
     * Uses the same selection order as dispatchBitmap, but sends raw ESC/POS bytes instead of a
     * bitmap.
     */
    private void dispatchNative(byte[] data) {
        String m = prefs.getString("printer_mode", "auto");
        if ("sunmi".equals(m)) { if (sunmi != null) printSunmiNative(data); else failNative("Built-in printer is not ready."); return; }
        if ("usb".equals(m)) { UsbPrinterHelper.startRawPrint(this, data, printing); return; }
        if ("bluetooth".equals(m)) {
            String mac = prefs.getString("bluetooth_mac","");
            if (mac.length()>0) printBluetoothNative(data,mac); else failNative("Select a Bluetooth printer in Printer Settings.");
            return;
        }
        if (sunmi != null) { printSunmiNative(data); return; }
        if (prefs.getString("usb_device","").length()>0) { UsbPrinterHelper.startRawPrint(this, data, printing); return; }
        String mac = prefs.getString("bluetooth_mac","");
        if (mac.length()>0) printBluetoothNative(data,mac); else failNative("No printer is configured. Open Printer Settings.");
    }

    /**
     * Runs on the main thread, because printHtml posts its work there. A failed paper cut is
     * ignored, so the job still counts as sent.
     */
    private void printSunmiNative(byte[] data) {
        try {
            sunmi.printerInit(null); sunmi.sendRAWData(data,null); try{sunmi.cutPaper(null);}catch(Throwable ignored){} printing.set(false); toast("Receipt sent to the built-in printer.");
        } catch(Throwable e) {
            failNative("Built-in print failed. Check paper and printer status.");
        }
    }

    /**
     * Runs on its own thread, because connecting and writing block. The finally block closes the
     * socket and clears printing whether the write succeeds or throws.
     */
    private void printBluetoothNative(final byte[] data, final String mac) {
        new Thread(new Runnable(){ @Override public void run(){ BluetoothSocket s=null; try { BluetoothAdapter a=BluetoothAdapter.getDefaultAdapter(); s=BluetoothPrinterHelper.connect(a, mac); OutputStream out=s.getOutputStream(); BluetoothPrinterHelper.writeSlow(out, data, 128, 35); BluetoothPrinterHelper.finish(out,2400); toast("Native receipt sent. Check the Bluetooth printer."); } catch(Exception e){ toast("Bluetooth print failed. Check pairing and printer power."); } finally { BluetoothPrinterHelper.close(s); printing.set(false); } }}, "CaldaLio-Bluetooth-Native-Print").start();
    }

    private void failNative(String message) { printing.set(false); toast(message); }

    /**
     * Prints the bitmap in bands of up to 900 rows; a 2000-row bitmap goes out as 900, 900 and
     * 200. Bitmap.createBitmap can return the source itself when the slice covers it whole, so the
     * band is recycled only when it is a separate object.
     */
    private void printSunmi(Bitmap bitmap) {
        try {
            sunmi.printerInit(null);
            int y=0; while (y < bitmap.getHeight()) { int h=Math.min(900, bitmap.getHeight()-y); Bitmap band=Bitmap.createBitmap(bitmap,0,y,bitmap.getWidth(),h); sunmi.printBitmap(band,null); if(band!=bitmap) band.recycle(); y+=900; }
            sunmi.lineWrap(4,null); try { sunmi.cutPaper(null); } catch(Throwable ignored) {}
            bitmap.recycle(); printing.set(false); toast("Receipt sent to the built-in printer.");
        } catch(Throwable e) { failBitmap(bitmap, "Built-in print failed. Check paper and printer status."); }
    }

    /**
     * Sends ESC @ to initialize the printer, then the raster bands and three line feeds. The
     * finish argument is the height times 2, clamped to 2200..7000: a height of 1600 gives 3200,
     * and a height of 500 gives 2200.
     */
    private void printBluetooth(final Bitmap bitmap, final String mac) {
        new Thread(new Runnable() { @Override public void run() {
            BluetoothSocket socket=null;
            try {
                BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
                socket=BluetoothPrinterHelper.connect(adapter, mac);
                OutputStream out=socket.getOutputStream();
                BluetoothPrinterHelper.writeSlow(out,new byte[]{0x1B,'@'},32,0); Thread.sleep(180); writeBitmap(out,bitmap); BluetoothPrinterHelper.writeSlow(out,new byte[]{10,10,10},32,0); BluetoothPrinterHelper.finish(out,Math.min(7000,Math.max(2200,(long)bitmap.getHeight()*2))); toast("Receipt sent. Check the Bluetooth printer.");
            } catch(Exception e) { toast("Bluetooth print failed. Check pairing and printer power."); }
            finally { BluetoothPrinterHelper.close(socket); bitmap.recycle(); printing.set(false); }
        }}, "CaldaLio-Bluetooth-Print").start();
    }

    /**
     * Sends the image as ESC/POS GS v 0 raster blocks of up to 24 rows, each with a little-endian
     * width-in-bytes and height header. A width of 380 rounds up to 48 bytes per line, so a full
     * band is 1152 bytes. The pixel buffer is sized for one full band and reused.
     */
    private void writeBitmap(OutputStream out, Bitmap bitmap) throws Exception {
        int width=bitmap.getWidth(), bytesPerLine=(width+7)/8; int[] px=new int[width*24];
        for(int y=0;y<bitmap.getHeight();y+=24){
            // The last band can be shorter than 24 rows, so h limits both the pixel read and the
            // header height.
            int h=Math.min(24,bitmap.getHeight()-y); bitmap.getPixels(px,0,width,0,y,width,h); byte[] line=new byte[bytesPerLine*h];
            // Pixels darker than the luminance threshold become printed dots, MSB first.
            for(int row=0,p=0;row<h;row++,p+=width) for(int x=0;x<width;x++){ int c=px[p+x]; int luma=(Color.red(c)*30+Color.green(c)*59+Color.blue(c)*11)/100; if(luma<170) line[row*bytesPerLine+(x/8)] |= (byte)(0x80>>(x%8)); }
            BluetoothPrinterHelper.writeSlow(out,new byte[]{0x1D,0x76,0x30,0,(byte)(bytesPerLine&255),(byte)(bytesPerLine>>8),(byte)(h&255),(byte)(h>>8)},32,0);
            BluetoothPrinterHelper.writeSlow(out,line,384,12); Thread.sleep(28);
        }
    }

    /**
     * Recycle errors are swallowed so that printing is still reset and the message is still shown.
     */
    private void failBitmap(Bitmap bitmap, String message) { try { bitmap.recycle(); } catch(Exception ignored) {} printing.set(false); toast(message); }
    /**
     * Posted to the main handler so that Bluetooth threads and bridge calls can show messages.
     */
    private void toast(final String message) { main.post(new Runnable(){ @Override public void run(){ Toast.makeText(MainActivity.this,message,Toast.LENGTH_LONG).show(); }}); }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Saves the WebView history so onCreate can restore it instead of reloading.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { webView.saveState(outState); super.onSaveInstanceState(outState); }
    @Override protected void onPause(){ CookieManager.getInstance().flush(); webView.onPause(); super.onPause(); }
    @Override protected void onResume(){ super.onResume(); webView.onResume(); }
    /**
     * Unbind failures are ignored. The bridge is removed before destroy, so no further page calls
     * reach this activity.
     */
    @Override protected void onDestroy() { try { InnerPrinterManager.getInstance().unBindService(getApplicationContext(), sunmiCallback); } catch(Throwable ignored) {} if(webView!=null){ webView.stopLoading(); webView.removeJavascriptInterface("CaldaLioNative"); webView.destroy(); } super.onDestroy(); }

    /**
     * parseResult turns the chooser result into a URI array, which is null when cancelled.
     * Clearing the field keeps the next chooser from answering a stale callback.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1281) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
        }
    }

    /**
     * Bridge methods are called on a WebView background thread, not the main thread.
     */
    public final class AppBridge {
        /**
         * Returns "false" for pages on another host or an empty payload. Otherwise it returns
         * "true", including when another job is running. The work itself is posted to the main
         * thread.
         */
        @JavascriptInterface public String printHtml(final String payload) {
            if(!trustedBridgePage) return "false";
            if(payload==null || payload.length()==0) return "false";
            if(!printing.compareAndSet(false,true)) { toast("Please wait for the current print to finish."); return "true"; }
            main.post(new Runnable(){ @Override public void run(){ try {
                // html is required even when a native payload is present, because getString throws
                // before the native paths run.
                JSONObject o=new JSONObject(payload); String html=o.getString("html");
                // A paperWidth starting with 58, which is the default, selects 384 dots; any other
                // value selects 576.
                int width=o.optString("paperWidth","58").startsWith("58") ? 384 : 576;
                JSONObject n=o.optJSONObject("nativeReceipt");
                // Native receipt bytes come first, then kitchen bytes. A null or empty result, or
                // an exception, falls through to the next option and finally to HTML rendering.
                if(n!=null) { try { byte[] escPos=NativeEscPosReceipt.build(n,width); if(escPos!=null && escPos.length>0) { dispatchNative(escPos); return; } } catch(Exception ignored) {} }
                n=o.optJSONObject("nativeKitchen");
                if(n!=null) { try { byte[] escPos=NativeEscPosKitchen.build(n,width); if(escPos!=null && escPos.length>0) { dispatchNative(escPos); return; } } catch(Exception ignored) {} }
                renderReceipt(html,width);
            } catch(Exception e) { printing.set(false); toast("The receipt data is not valid."); }}});
            return "true";
        }
        @JavascriptInterface public void openSettings() { if(!trustedBridgePage) return; main.post(new Runnable(){ @Override public void run(){ startActivity(new Intent(MainActivity.this, PrinterSettingsActivity.class)); }}); }
        /**
         * Reports the mode, whether the built-in service is bound, the paper width and the
         * selected Bluetooth MAC as a JSON string.
         */
        @JavascriptInterface public String getPrinterState() { JSONObject o=new JSONObject(); try { o.put("mode",prefs.getString("printer_mode","auto")); o.put("builtInReady",sunmi!=null); o.put("paper",prefs.getString("paper_width","80")); o.put("selected",prefs.getString("bluetooth_mac","")); } catch(Exception ignored) {} return o.toString(); }
/**
 * Decodes base64 PDF bytes and writes them to a download location. Any failure, including bad
 * base64, returns "false".
 */
@JavascriptInterface public String savePdf(String fileName, String base64Data) {
    if (!trustedBridgePage || fileName == null || base64Data == null) {
        return "false";
    }

    try {
        byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
        OutputStream output;

        // On API 29 and later, the file is added to the shared Downloads collection under
        // Download/CaldaLio. Older versions write to the app's own external downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/CaldaLio");

            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values
            );

            if (uri == null) {
                return "false";
            }

            // openOutputStream can return null, which the check below turns into "false".
            output = resolver.openOutputStream(uri);
        } else {
            File downloadsDir = getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS
            );

            if (downloadsDir == null) {
                return "false";
            }

            // The result of mkdirs is not checked. If the folder is still missing,
            // FileOutputStream throws and the method returns "false".
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }

            // Only the last path segment is used so the file stays inside the downloads folder.
            File pdfFile = new File(downloadsDir, new File(fileName).getName());
            output = new FileOutputStream(pdfFile);
        }

        if (output == null) {
            return "false";
        }

        // Closing in finally releases the stream even when the write throws; that exception still
        // leads to "false".
        try {
            output.write(data);
            output.flush();
        } finally {
            output.close();
        }

        return "true";
    } catch (Exception exception) {
        return "false";
    }
}
    }
}
