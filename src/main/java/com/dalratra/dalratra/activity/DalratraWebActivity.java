/*
 * Hosts a full-screen WebView that loads the URL passed in the "webUrl" intent extra, with a title
 * bar, a network-error layout and a loading popup from BaseActivity. The popup is shown before
 * loading and dismissed when a page finishes or when the page posts CLOSE_LOADING. One
 * networkError flag is cleared at each page start, set by main-frame load errors or by a page
 * title containing "error", and read when the page finishes to choose between the WebView and the
 * error layout. Back navigation also reads it, closing the screen instead of walking history.
 * tel:, mailto: and PDF download links are handed to other apps through intents.
 */
package com.dalratra.dalratra.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.net.DalratraWebMessage;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.Locale;
import org.apache.commons.lang3.StringUtils;

public class DalratraWebActivity extends BaseActivity {
  /**
   * When true, each finished page copies its title into the title bar; subclasses can turn this
   * off through setTitleFromPage.
   */
  private boolean titleFromPage = true;
  
  /**
   * Only meaningful once onPageFinished reads it, because onPageStarted clears it and the error
   * callbacks for that same load set it in between.
   */
  private boolean networkError;
  
  /**
   * Keeps its initial value when the intent carries no "webUrl" extra.
   */
  private String url = "";
  
  /**
   * The view fields are assigned once in onCreate; their getters throw an uninitialized-property
   * exception if read before that.
   */
  public View networkErrorLayout;
  
  public WebView webView;
  
  public TextView titleTextView;
  
  public View titleLayout;
  
  public TextView titleRightTextView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dalratra_web_activity);
    View view = findViewById(R.id.layout_network_error);
    Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.layout_network_error)");
    setMNetworkErrorLayout(view);
    view = findViewById(R.id.web_network_config);
    Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.web_network_config)");
    setWebView((WebView)view);
    view = findViewById(R.id.layout_title);
    Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.layout_title)");
    setMTitleLayout(view);
    view = findViewById(R.id.text_title);
    Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.text_title)");
    setTitleTextView((TextView)view);
    view = findViewById(R.id.text_title_right);
    Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.text_title_right)");
    setTitleRightTextView((TextView)view);
    // Tapping the title acts as back: it closes on a network error, otherwise it steps back
    // through history.
    findViewById(R.id.text_title).setOnClickListener((v) -> {
          onTitleClick(this, v);
        });
    // onTitleRightAction does nothing in this class, so the right title only acts in subclasses
    // that override it.
    findViewById(R.id.text_title_right).setOnClickListener((v) -> {
          onTitleRightClick(this, v);
        });
    WebSettings settings = getWebView().getSettings();
    Intrinsics.checkNotNullExpressionValue(settings, "mWebView.settings");
    settings.setJavaScriptEnabled(true);
    getWebView().setWebViewClient(new WebViewClient());
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    // Page scripts reach JsBridge as window.android, so a page sends a message with
    // android.call(jsonString).
    getWebView().addJavascriptInterface(new JsBridge(), "android");
    // Color 0 is fully transparent, and zeroing the drawable alpha covers any background set in
    // the layout, so whatever is behind the WebView shows through.
    getWebView().setBackgroundColor(0);
    if (getWebView().getBackground() != null)
      getWebView().getBackground().setAlpha(0); 
    // This popup stays up until onPageFinished or a CLOSE_LOADING message dismisses it.
    showLoadingPopup(getWebView());
    getWebView().setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> 
          onDownloadRequested(this, downloadUrl, userAgent, contentDisposition, mimetype, contentLength));
    getWebView().setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(url, "url");
            // Dismissed for every finished load, failed or not, so the popup never outlives the
            // page.
            dismissPopup();
            // Error callbacks arrive between onPageStarted and onPageFinished, so by now the flag
            // reflects this load only.
            if (isNetworkError()) {
              showErrorState();
            } else {
              getWebView().setVisibility(View.VISIBLE);
              if (isTitleFromPage())
                setTitleText(view.getTitle()); 
            } 
          }
          
          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(url, "url");
            super.onPageStarted(view, url, favicon);
            // Clearing here keeps an error from an earlier load, such as one before a reload, from
            // hiding a page that now loads fine.
            setNetworkError(false);
          }
          
          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(description, "description");
            Intrinsics.checkNotNullParameter(failingUrl, "failingUrl");
            super.onReceivedError(view, errorCode, description, failingUrl);
            setNetworkError(true);
          }
          
          @Override
          @TargetApi(23)
          public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(request, "request");
            Intrinsics.checkNotNullParameter(error, "error");
            super.onReceivedError(view, request, error);
            // Failed subresources such as a missing image are ignored, so only a failed main
            // document counts as a network error.
            if (request.isForMainFrame())
              setNetworkError(true);
          }
          
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A null request becomes the text "null", which matches neither scheme and falls
            // through to default handling.
            String str = String.valueOf(request == null ? null : request.getUrl());
            // Returning true stops the WebView from loading the link itself.
            return DalratraWebActivity.this.handleTelOrMailto(str) ? true : super.shouldOverrideUrlLoading(view, request);
          }
          
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return DalratraWebActivity.this.handleTelOrMailto(url) ? true : super.shouldOverrideUrlLoading(view, url);
          }
        });
    getWebView().setWebChromeClient(new WebChromeClient() {
          @Override
          public void onReceivedTitle(WebView view, String title) {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(title, "title");
            // Empty titles, common while a page is still loading, never trigger the error check.
            if (StringUtils.isEmpty(title))
              return; 
            Locale locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
            // Lowercasing makes the check case-insensitive: a title "404 Error" becomes "404
            // error" and switches to the error layout.
            String str = title.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(str, "(this as java.lang.String).toLowerCase(locale)");
            if (StringsKt.contains(str, "error", false)) {
              setNetworkError(true);
              showErrorState();
            } 
          }
        });
    // Called last so the clients, bridge and download listener are all in place before the first
    // load.
    loadInitialUrl();
  }
  
  // tel: and mailto: links are handed to the system dialer and mail apps
  private final boolean handleTelOrMailto(String url) {
    // With a null url the expression is null rather than TRUE, so both scheme checks fail and the
    // method returns false.
    if (Intrinsics.areEqual((url != null) ? Boolean.valueOf(StringsKt.startsWith(url, "tel:", false)) : null, Boolean.valueOf(true))) {
      try {
        Intent intent = new Intent("android.intent.action.DIAL", 
            Uri.parse(url));
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      } 
      // Returns true even when no app could take the intent, so the WebView never tries to load
      // the tel: scheme as a page.
      return true;
    } 
    if (Intrinsics.areEqual((url != null) ? Boolean.valueOf(StringsKt.startsWith(url, "mailto:", false)) : null, Boolean.valueOf(true))) {
      try {
        Intent intent = new Intent("android.intent.action.SENDTO", 
            Uri.parse(url));
        startActivity(intent);
      } catch (ActivityNotFoundException e) {}
      return true;
    } 
    return false;
  }
  
  protected void loadInitialUrl() {
    Intent intent = getIntent();
    String str = (intent != null) ? intent.getStringExtra("webUrl") : null;
    // Without the extra nothing is loaded.
    if (str == null)
      return; 
    url = str;
    getWebView().loadUrl(url);
  }
  
  /**
   * Same decision as onBackPressed, exposed for the title click.
   */
  public final void handleBack() {
    if (networkError) {
      finish();
    } else {
      goBackInHistory();
    } 
  }
  
  public void onTitleRightAction() {}
  
  protected final void showErrorState() {
    getWebView().setVisibility(View.GONE);
    getNetworkErrorLayout().setVisibility(View.VISIBLE);
    // The reload listener is reattached each time the error state is shown, replacing the earlier
    // one.
    getNetworkErrorLayout().findViewById(R.id.text_reload).setOnClickListener((v) -> {
          onReloadClick(this, v);
        });
    getWebView().setVisibility(View.GONE);
    // A null title clears the title bar so no title from the failed page remains.
    setTitleText(null);
  }
  
  // Goes back to the nearest history entry with a different URL; closes the page when there is none
  private final void goBackInHistory() {
    WebBackForwardList historyList = getWebView().copyBackForwardList();
    Intrinsics.checkNotNullExpressionValue(historyList, "mWebView.copyBackForwardList()");
    String originalUrl = getWebView().getUrl();
    String preUrl;
    // Walks back one step at a time until an entry's URL differs from the current one. Example:
    // history A, B, B with the current index 2 on B; step -1 reads B again, step -2 reads A, so
    // the WebView goes back two entries.
    for (int backStep = -1; ; backStep--) {
      if (!getWebView().canGoBackOrForward(backStep)) {
        preUrl = null;
        break;
      } 
      // The back step is an offset from the current index, and canGoBackOrForward above has
      // already confirmed that index exists.
      preUrl = historyList.getItemAtIndex(historyList.getCurrentIndex() + backStep).getUrl();
      if (!Intrinsics.areEqual(originalUrl, preUrl)) {
        getWebView().goBackOrForward(backStep);
        break;
      } 
    } 
    // preUrl is null only when the loop ran out of history, so the screen closes instead of
    // staying on a page with nothing behind it.
    if (preUrl == null)
      finish(); 
  }
  
  protected void setTitleText(String text) {
    getTitleTextView().setText(text);
  }
  
  protected final void closeActivity() {
    finish();
  }
  
  @Override
  public void onBackPressed() {
    if (networkError) {
      finish();
    } else {
      goBackInHistory();
    } 
  }
  
  public final void setMNetworkErrorLayout(View layout) {
    Intrinsics.checkNotNullParameter(layout, "<set-?>");
    networkErrorLayout = layout;
  }
  
  public final void setWebView(WebView view) {
    Intrinsics.checkNotNullParameter(view, "<set-?>");
    webView = view;
  }
  
  public final void setMTitleLayout(View layout) {
    Intrinsics.checkNotNullParameter(layout, "<set-?>");
    titleLayout = layout;
  }
  
  public final void setTitleTextView(TextView view) {
    Intrinsics.checkNotNullParameter(view, "<set-?>");
    titleTextView = view;
  }
  
  public final void setTitleRightTextView(TextView view) {
    Intrinsics.checkNotNullParameter(view, "<set-?>");
    titleRightTextView = view;
  }
  
  protected final boolean isTitleFromPage() {
    return titleFromPage;
  }
  
  protected final void setTitleFromPage(boolean fromPage) {
    titleFromPage = fromPage;
  }
  
  protected final boolean isNetworkError() {
    return networkError;
  }
  
  protected final void setNetworkError(boolean error) {
    networkError = error;
  }
  
  protected void setTitleRightText(String text) {
    getTitleRightTextView().setText(text);
  }
  
  public final View getNetworkErrorLayout() {
    View view = networkErrorLayout;
    if (view == null)
      Intrinsics.throwUninitializedPropertyAccessException("mNetworkErrorLayout"); 
    return view;
  }
  
  public final WebView getWebView() {
    WebView webView = this.webView;
    if (webView == null)
      Intrinsics.throwUninitializedPropertyAccessException("mWebView"); 
    return webView;
  }
  
  public final View getTitleLayout() {
    View view = titleLayout;
    if (view == null)
      Intrinsics.throwUninitializedPropertyAccessException("mTitleLayout"); 
    return view;
  }
  
  public final TextView getTitleTextView() {
    TextView textView = titleTextView;
    if (textView == null)
      Intrinsics.throwUninitializedPropertyAccessException("mTitleTextView"); 
    return textView;
  }
  
  public final TextView getTitleRightTextView() {
    TextView textView = titleRightTextView;
    if (textView == null)
      Intrinsics.throwUninitializedPropertyAccessException("mTitleRightTextView"); 
    return textView;
  }
  
  private static final void onTitleClick(DalratraWebActivity this$0, View it) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.handleBack();
  }
  
  private static final void onTitleRightClick(DalratraWebActivity this$0, View it) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.onTitleRightAction();
  }
  
  private static final void onReloadClick(DalratraWebActivity this$0, View it) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.getNetworkErrorLayout().setVisibility(View.GONE);
    this$0.showLoadingPopup(this$0.getWebView());
    // Reloads whatever URL the WebView holds; onPageStarted then clears the error flag for this
    // new attempt.
    String currentUrl = this$0.getWebView().getUrl();
    this$0.getWebView().loadUrl(currentUrl == null ? "" : currentUrl);
  }
  
  private static final void onDownloadRequested(DalratraWebActivity this$0, String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    // Matches ".pdf" anywhere in the URL, so a query containing it also counts; all other
    // downloads are ignored.
    Boolean bool = (url != null) ? Boolean.valueOf(StringsKt.contains(url, ".pdf", false)) : null;
    if (Intrinsics.areEqual(bool, Boolean.valueOf(true))) {
      Intent i = new Intent("android.intent.action.VIEW");
      i.setData(Uri.parse(url));
      this$0.startActivity(i);
    } 
  }
  
  // Receives the messages the page posts through the "android" JavaScript interface
  public final class JsBridge {
    @JavascriptInterface
    public final void call(String message) {
      Intrinsics.checkNotNullParameter(message, "message");
      DalratraWebMessage webMessage = GsonUtils.INSTANCE.gson().fromJson(message, DalratraWebMessage.class);
      if (StringsKt.equals("PUT", webMessage.getAction(), true)) {
        // Marks the result RESULT_OK for whoever started this screen but leaves the page open; the
        // caller sees it once the screen closes.
        if (StringsKt.equals("JUMP_SYSTEM_WIFI_SETTING", webMessage.getType(), true))
          DalratraWebActivity.this.setResult(Activity.RESULT_OK); 
        if (StringsKt.equals("CLOSE_WEB_PAGE", webMessage.getType(), true))
          DalratraWebActivity.this.closeActivity(); 
        if (StringsKt.equals("CLOSE_LOADING", webMessage.getType(), true))
          DalratraWebActivity.this.dismissPopup(); 
      } 
    }
  }
}
