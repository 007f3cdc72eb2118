/*
 * Drives the info board from the game's call through to the shown pages. showInfoBoard fetches the
 * pages and starts CytalorInfoBoardActivity with them. Robolectric only records started
 * activities, so the tests build the board themselves from the captured intent. The helpers read
 * the board's main layout, whose child 0 is the WebView and child 1 the bottom bar. Tests cover
 * paging, opening a tapped page, closing, the one-day "not today" choice and each failure, which
 * is reported as SHOW_INFO_BOARD_FAILED.
 */
package com.cytalor.platform.comm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.CytalorInfoBoardActivity;
import com.cytalor.platform.SdkTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class InfoBoardTest extends SdkTestBase {

    private Intent started;

    /** Called from the game's activity, as a game would. */
    private CytalorInfoBoardActivity showBoard() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        CytalorGameSDK.getInstance().showInfoBoard(game);
        // The request runs asynchronously, so this polls and keeps the first started intent in
        // started.
        await(() -> (started = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(CytalorInfoBoardActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CytalorInfoBoardActivity.class, started).setup().get();
    }

    private static WebView web(CytalorInfoBoardActivity board) {
        return (WebView) board.getMainLayout().getChildAt(0);
    }

    private static String html(CytalorInfoBoardActivity board) {
        // Pages are loaded as HTML strings through loadDataWithBaseURL, so the page text is read
        // from the last such call.
        return shadowOf(web(board)).getLastLoadDataWithBaseURL().data;
    }

    /** The bottom bar: checkbox, message, close area. */
    private static View bar(CytalorInfoBoardActivity board, int child) {
        return ((ViewGroup) board.getMainLayout().getChildAt(1)).getChildAt(child);
    }

    @After
    public void serverAnswers() {
        server.setFailing("/api/info_board", false);
    }

    @Test
    public void showInfoBoardShowsEachPageAndReportsClosed() throws Exception {
        CytalorInfoBoardActivity board = showBoard();
        assertTrue(html(board).contains("公告 1"));
        assertEquals("今日不再显示", ((TextView) bar(board, 1)).getText().toString());
        // The layout stays hidden until the first page reports it has finished loading, which the
        // next line simulates.
        assertEquals(View.GONE, board.getMainLayout().getVisibility());
        shadowOf(web(board)).getWebViewClient().onPageFinished(web(board), "about:blank");
        assertEquals(View.VISIBLE, board.getMainLayout().getVisibility());
        await(() -> server.last("/img/close.png") != null);

        // While pages remain, the close area moves to the next page instead of closing.
        bar(board, 2).performClick();
        assertTrue(html(board).contains("公告 2"));
        // A tap at (1, 1) is a down followed by an up. It opens the current page's link as
        // ACTION_VIEW, here the server host plus /web/news/2.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            web(board).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
        }
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.getHost() + "/web/news/2", open.getDataString());

        board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(board.isFinishing());
        assertEquals(Arrays.asList(Constants.INFO_BOARD_CLOSED), statuses());
    }

    @Test
    public void notTodaySkipsTheRequestForADay() throws Exception {
        CytalorInfoBoardActivity board = showBoard();
        // Checks "not today", then clicks the close area past both pages.
        bar(board, 0).performClick();
        bar(board, 2).performClick();
        bar(board, 2).performClick();
        // Within the day the call fails at once without asking the server, so the request count
        // stays at 1 and nothing is started.
        CytalorGameSDK.getInstance().showInfoBoard(app);
        awaitStatus(Constants.SHOW_INFO_BOARD_FAILED);
        assertEquals(1, server.requests("/api/info_board").size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // 86400001 ms moves the stored time one day and one millisecond back, just past the limit,
        // so the board is fetched again.
        PreferenceHelper.setLastShowInfoBoardTime(app, System.currentTimeMillis() - 86400001L);
        showBoard();
        assertEquals(2, server.requests("/api/info_board").size());
    }

    @Test
    public void badAnswersReportFailure() throws Exception {
        server.setFailing("/api/info_board", true);
        CytalorGameSDK.getInstance().showInfoBoard(app);
        awaitStatus(Constants.SHOW_INFO_BOARD_FAILED);

        // Both answers count as failures: a status other than 200, and a 200 answer whose data
        // holds only close_url and msg. onPostExecute is called directly to skip the network.
        String[] answers = {"{\"status\":500}", "{\"status\":200,\"data\":{\"close_url\":\"c\",\"msg\":\"m\"}}"};
        for (String answer : answers) {
            new InfoBoardTask(app).onPostExecute(new JSONObject(answer));
        }
        int f = Constants.SHOW_INFO_BOARD_FAILED;
        assertEquals(Arrays.asList(f, f, f), statuses());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyFirstPageOrLoadErrorReportFailure() throws Exception {
        // A first page with empty html makes the board finish as soon as it is created.
        HashMap<String, String> empty = new HashMap<String, String>();
        empty.put("url", "u");
        empty.put("html", "");
        Intent intent = new Intent(app, CytalorInfoBoardActivity.class)
                .putExtra("htmlList", new ArrayList<HashMap<String, String>>(Arrays.asList(empty)));
        assertTrue(Robolectric.buildActivity(CytalorInfoBoardActivity.class, intent).setup().get().isFinishing());
        assertEquals(Arrays.asList(Constants.SHOW_INFO_BOARD_FAILED), statuses());

        CytalorInfoBoardActivity board = showBoard();
        // A load error in the WebView finishes the board and adds a second failure status.
        shadowOf(web(board)).getWebViewClient().onReceivedError(web(board), -2, "down", "u");
        assertTrue(board.isFinishing());
        assertEquals(2, statuses().size());
        assertEquals(Constants.SHOW_INFO_BOARD_FAILED, (int) statuses().get(1));
    }

    @Test
    public void aNewListStartsAtItsFirstPageAndATapNoAppViewsIsIgnored() throws Exception {
        showBoard();
        ActivityController<CytalorInfoBoardActivity> shown =
                Robolectric.buildActivity(CytalorInfoBoardActivity.class, started).setup();
        CytalorInfoBoardActivity board = shown.get();
        bar(board, 2).performClick();
        // After the board has stepped to page 2, delivering the list again resets it to the first
        // page. The next click therefore shows page 2 instead of closing.
        shown.newIntent(started);
        bar(board, 2).performClick();
        assertTrue(html(board).contains("公告 2"));
        assertFalse(board.isFinishing());

        // From here Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves, as a device does. With no app for ACTION_VIEW, the tap must start nothing.
        shadowOf(app).checkActivities(true);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            web(board).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
