/*
 * Tests the hide-filter screen by checking the word list TvSearch reads back from preferences. The
 * tests cover adding words through the input dialog, the help dialog shown once, deleting checked
 * words, and the effect of a full-width word on a search against the HttpServer from
 * TestHelpers.start(). savedWords renders each stored word followed by '|', so an empty list gives
 * "".
 */
package jp.gr.java_conf.tvikkatsu;

import static jp.gr.java_conf.tvikkatsu.TestHelpers.answerLatestDialog;
import static jp.gr.java_conf.tvikkatsu.TestHelpers.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HideFilterActivityTest {
    private static String savedWords() {
        StringBuilder s = new StringBuilder();
        for (TvSearch.HideFilterItem h : TvSearch.readPrefHideFilterList(RuntimeEnvironment.getApplication()
                .getSharedPreferences(TvSearch.PREFNAME, Context.MODE_PRIVATE))) {
            s.append(h.word).append('|');
        }
        return s.toString();
    }

    private static HideFilterActivity open(String addWord) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HideFilterActivity.class);
        if (addWord != null) {
            intent.putExtra(HideFilterActivity.ARG_ADD_WORD, addWord);
        }
        return Robolectric.buildActivity(HideFilterActivity.class, intent).setup().get();
    }

    /**
     * Counts every dialog titled 使い方 shown so far in the test. The total only grows, so the test
     * compares totals after each step.
     */
    private static int helpDialogsShown() {
        int count = 0;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            count += "使い方".equals(TestHelpers.dialogTitle(d)) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theHelpShowsOnceAndAnAddWordPrefillsTheAddDialog() {
        // The ARG_ADD_WORD extra must already be in the add dialog's input field.
        open("将棋フォーカス");
        EditText input = TestHelpers.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        assertEquals("将棋フォーカス", input.getText().toString());
        // The answer mixes blank lines, padding and a repeat. The expected save shows the lines
        // trimmed, the blanks dropped and the repeat stored once, in first-seen order.
        answerLatestDialog(input.getText() + "\n\n 通販 \n将棋フォーカス");
        assertEquals("将棋フォーカス|通販|", savedWords());
        assertEquals(1, helpDialogsShown());

        // A second open shows no further help dialog; only the 使い方 menu entry raises the count to
        // 2.
        HideFilterActivity again = open(null);
        assertEquals(1, helpDialogsShown());
        clickMenu(again, "使い方");
        assertEquals(2, helpDialogsShown());
    }

    @Test
    public void deleteRemovesTheCheckedWords() {
        ArrayList<TvSearch.HideFilterItem> words = new ArrayList<TvSearch.HideFilterItem>();
        words.add(new TvSearch.HideFilterItem("通販"));
        words.add(new TvSearch.HideFilterItem("再放送"));
        TvSearch.writePrefHideFilterList(RuntimeEnvironment.getApplication()
                .getSharedPreferences(TvSearch.PREFNAME, Context.MODE_PRIVATE), words);
        HideFilterActivity activity = open(null);
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_HideFilter).getView();
        // Only row 0 (通販) is checked, so 再放送 is the single word left after confirming.
        list.setItemChecked(0, true);
        clickMenu(activity, "削除");
        answerLatestDialog(null);
        assertEquals("再放送|", savedWords());
    }

    @Test
    public void aWordInFullWidthLettersHidesItsProgrammeFromTheNextSearch() throws Exception {
        // The server is stopped in finally, even when an assertion fails, so it is not left
        // running for later tests.
        HttpServer site = TestHelpers.start();
        try {
            HideFilterActivity activity = open(null);
            clickMenu(activity, "追加");
            // ＴＢＳ is typed in full-width letters, yet it must hide the programme on the half-width
            // TBS channel.
            answerLatestDialog("ＴＢＳ");
            TestHelpers.saveKeywords("サッカー", "料理");

            TvSearch tvSearch = new TvSearch(activity);
            tvSearch.readPref();
            // The search runs directly on the test thread, so its list can be read as soon as it
            // returns.
            assertEquals(TvSearch.SEARCH_SUCCESS, tvSearch.search());
            StringBuilder titles = new StringBuilder();
            // The first entry's title is empty, which is why the expected string starts with '|'.
            for (TvSearch.TvProgram tvp : tvSearch.tvProgramList) {
                titles.append(tvp.title).append('|');
            }
            // サッカーダイジェスト is on TBS(Ch.6).
            assertEquals("|きょうの料理|", titles.toString());
        } finally {
            site.stop(0);
        }
    }
}
