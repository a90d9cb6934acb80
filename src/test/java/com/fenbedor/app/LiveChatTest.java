/*
 * Drives the live chat screen under Robolectric. Setup launches Main with a "payload" extra, takes
 * the activity intent Main then starts, and builds LiveChatActivity from that intent. Each test
 * reads the shadow WebView to see which page loaded, which links stay inside it, and what the end
 * and hide menu items do on the page being shown. LiveChatActivity.liveChatView is static and
 * shared, so setup clears it before anything starts.
 */
package com.fenbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

/** Live chat, opened by a push payload on the app's intent. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    private Main main;
    private LiveChatActivity chat;

    @Before
    public void openChat() {
        // Without this reset, a view left by an earlier test in the same JVM would be reused by
        // the new chat.
        LiveChatActivity.liveChatView = null;
        // An empty JSON object is enough here: only the presence of the payload extra makes Main
        // open the chat.
        main = Robolectric.buildActivity(Main.class, new Intent().putExtra("payload", "{}")).setup().get();
        Intent chatIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        chat = Robolectric.buildActivity(LiveChatActivity.class, chatIntent).setup().get();
    }

    private ShadowWebView web() {
        return shadowOf(chat.webview);
    }

    /**
     * The URL is loaded first so that the end handler sees it as the current page, then the
     * end-chat item is fired.
     */
    private void end(String url) {
        chat.webview.loadUrl(url);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.endchat));
    }

    @Test
    public void payloadOpensTheChatPage() {
        assertTrue(chat.getSupportActionBar().isShowing());
        assertTrue(web().getLastLoadedUrl().startsWith("https://www.livehelpnow.net/lhn/livechatvisitor.aspx?"));
        assertSame(chat, web().getJavascriptInterface("AndroidShare"));
        WebViewClient client = web().getWebViewClient();
        // Chat-service pages return false and stay in the WebView. Other hosts return true and go
        // to an outside viewer, as the next assertion shows.
        assertFalse(client.shouldOverrideUrlLoading(chat.webview, "https://www.livehelpnow.net/lhn/lc.aspx"));
        assertTrue(client.shouldOverrideUrlLoading(chat.webview, "https://other.example/page"));
        assertEquals("https://other.example/page", shadowOf(chat).getNextStartedActivity().getDataString());
        chat.closeChat();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void hideKeepsTheChatForTheNextBegin() {
        // Hiding starts Main's own intent again while the chat activity stays alive, so a later
        // begin can bring that same chat back.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.hidechat));
        assertSame(main.getIntent(), shadowOf(chat).getNextStartedActivity());
        assertFalse(chat.isFinishing());

        MobileActivity.lpBeginChat();
        assertSame(chat.getIntent(), shadowOf(main).getNextStartedActivity());

        CookieManager.getInstance().setCookie("https://www.livehelpnow.net", "session=1");
        // Starting a new chat finishes the hidden one, drops the static view and clears the
        // service's cookies.
        MobileActivity.lpInitChat();
        assertTrue(chat.isFinishing());
        assertNull(LiveChatActivity.liveChatView);
        assertNull(CookieManager.getInstance().getCookie("https://www.livehelpnow.net"));
    }

    @Test
    public void endOnTheChatPageAsksThePage() {
        end("https://www.livehelpnow.net/lhn/lc.aspx?id=1");
        // On the chat page, ending first asks whether the message box is disabled. A "null" answer
        // runs session_ended() and waits for a later answer; "disabled" closes the activity.
        assertEquals("$(\"#message\").attr(\"disabled\")", web().getLastEvaluatedJavascript());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("javascript:session_ended()", web().getLastLoadedUrl());
        assertFalse(chat.isFinishing());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"disabled\"");
        assertTrue(chat.isFinishing());
    }

    @Test
    public void endOnTheSurveySubmitsItOrCloses() {
        end("https://www.livehelpnow.net/lhn/survey.aspx");
        // On the survey, a button check that returns an element leads to submitting(). A later
        // "null" answer closes the chat.
        assertEquals("document.getElementById('btnSubmit').toString()", web().getLastEvaluatedJavascript());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"[object HTMLInputElement]\"");
        assertEquals("javascript:submitting()", web().getLastLoadedUrl());
        assertFalse(chat.isFinishing());
        chat.onReceiveValue("null");
        assertTrue(chat.isFinishing());
    }

    @Test
    public void endOnAnotherPageCloses() {
        end("https://www.livehelpnow.net/lhn/thanks.aspx");
        // On any other page no script is evaluated and the activity simply finishes.
        assertNull(web().getLastEvaluatedJavascript());
        assertTrue(chat.isFinishing());
    }
}
