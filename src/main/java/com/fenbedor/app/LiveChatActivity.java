/*
 * Hosts a web chat page in a WebView built in code, and lets the user hide the chat or end it from
 * the options menu. Page-load callbacks show and enable the hidechat item only on lc.aspx pages.
 * Ending the chat picks an action by the page name: it either finishes the activity or runs the
 * page's own scripts. The static liveChatView holds a hidden instance so that initChat can finish
 * it and clear cookies before a new chat starts. On KitKat and later, page state is read back
 * through evaluateJavascript callbacks; on older versions, javascript: URLs call back through the
 * AndroidShare methods.
 */
package com.fenbedor.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LiveChatActivity extends AppCompatActivity {

    /**
     * Set only when the user hides the chat, so initChat can still reach and finish that instance
     * after another activity has come to the front.
     */
    public static LiveChatActivity liveChatView;
    WebView webview;
    Menu menu;
    String webTitle = "";

    /**
     * Finishes any hidden chat, drops the static reference and removes all cookies, so the next
     * chat page loads without the earlier session's cookies.
     */
    public static void initChat() {
        if (liveChatView != null) {
            liveChatView.finish();
        }
        liveChatView = null;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.titlebackground)));
        webview = new WebView(this);
        setContentView(webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSupportMultipleWindows(true);
        // The activity itself is the bridge object, so page scripts can call closeChat and
        // onReceiveValue, the two entry points used by the pre-KitKat script strings.
        webview.addJavascriptInterface(this, "AndroidShare");
        webview.loadUrl("https://www.livehelpnow.net/lhn/livechatvisitor.aspx?lhnid=YOUR_LHN_ID&zzwindow=YOUR_WINDOW_ID&d=YOUR_DEPARTMENT_ID&custom1=&custom2=&custom3=");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the chat site loads here, where AndroidShare is exposed (below API 17 with
                // all its public methods); other sites open in the browser.
                if ("www.livehelpnow.net".equals(Uri.parse(url).getHost())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // No app takes this link, so it stays unopened.
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // menu is assigned only in onCreateOptionsMenu, which can run after the first page
                // has started loading, so it may still be null here.
                if (menu != null) {
                    MenuItem hide = menu.findItem(R.id.hidechat);
                    if (hide != null) {
                        // While a page loads, the hide item is shown only on lc.aspx but stays
                        // disabled until onPageFinished enables it.
                        String url2 = webview.getUrl();
                        if (getAspx(url2).equals("lc.aspx")) {
                            hide.setVisible(true);
                        } else {
                            hide.setVisible(false);
                        }
                        hide.setEnabled(false);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (menu != null) {
                    MenuItem hide = menu.findItem(R.id.hidechat);
                    if (hide != null) {
                        String url2 = webview.getUrl();
                        if (getAspx(url2).equals("lc.aspx")) {
                            hide.setVisible(true);
                            hide.setEnabled(true);
                        } else {
                            hide.setVisible(false);
                            hide.setEnabled(false);
                        }
                    }
                }
            }

        });
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Kept for ending the chat, which only finishes at once when the title is "Offline
                // message sent".
                webTitle = title;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so the WebViewClient callbacks can toggle the hidechat item.
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.hidechat:
                Log.d("LiveChatActivity", "hide chat");
                // The chat is left open and unfinished, and the intent that launched
                // MobileActivity.me is started again; initChat can close this instance later.
                liveChatView = this;
                Intent t = MobileActivity.me.getIntent();
                startActivity(t);
                break;
            case R.id.endchat:
                String url = webview.getUrl();
                String aspx = getAspx(url);
                // Page rules: on lc.aspx, a disabled message field means the session is over, so
                // the activity finishes; otherwise session_ended() runs. On survey.aspx, a missing
                // btnSubmit finishes; otherwise submitting() runs. Any other page finishes at
                // once.
                switch (aspx) {
                    case "lc.aspx":
                        if (webTitle.equals("Offline message sent")) {
                            finish();
                            break;
                        }
                        Log.d("LiveChatActivity", "title is ====" + webTitle);
                        // evaluateJavascript needs KitKat, so older versions run the same check
                        // inside a javascript: URL and finish through AndroidShare.closeChat.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            webview.loadUrl("javascript:if ($(\"#message\").attr(\"disabled\") == \"disabled\") { AndroidShare.closeChat(); } else { session_ended(); }");
                        } else {
                            webview.evaluateJavascript("$(\"#message\").attr(\"disabled\")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    Log.d("LiveChatActivity", "+++++++" + value);
                                    // evaluateJavascript returns a JSON-encoded result, so a
                                    // string attribute arrives wrapped in quotes and is compared
                                    // as "\"disabled\"".
                                    if (value.equals("\"disabled\"")) {
                                        finish();
                                    } else {
                                        webview.loadUrl("javascript:session_ended()");
                                    }
                                }
                            });
                        }
                        break;
                    case "survey.aspx":
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            // Sends the literal 'null' when the button is absent, so
                            // onReceiveValue applies the same test as the KitKat callback below.
                            webview.loadUrl("javascript:if (document.getElementById('btnSubmit') == null) { AndroidShare.onReceiveValue('null'); } else { AndroidShare.onReceiveValue(document.getElementById('btnSubmit').toString()); }");
                        } else {
                            webview.evaluateJavascript("document.getElementById('btnSubmit').toString()", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    if (value.equals("null")) {
                                        finish();
                                    } else {
                                        webview.loadUrl("javascript:submitting()");
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        finish();
                        break;
                }
        }
        // Returns true for every item, including ids not handled above, so the superclass never
        // handles a menu selection.
        return true;
    }

    private String getAspx(String url) {
        String[] arr = url.split("\\?");
        arr = arr[0].split("/");
        return arr[arr.length - 1];
    }

    /**
     * Called from page script on the pre-KitKat survey path, with "null" when btnSubmit is absent.
     */
    @JavascriptInterface
    public void onReceiveValue(String value) {
        if (value.equals("null")) {
            finish();
        } else {
            webview.loadUrl("javascript:submitting()");
        }
    }

    @JavascriptInterface
    public void closeChat() {
        finish();
    }
}
