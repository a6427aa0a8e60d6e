/*
 * Drives the keyword screen through its menu, dialogs and list. The results are checked in the
 * keyword list TvSearch reads from preferences, so each check sees what a later search would use.
 * The tests cover the add dialog on a first open, deletion after confirmation, deletion by tap,
 * colouring through ColorMatrixDialog, and copy and share.
 */
package jp.gr.java_conf.tvikkatsu;

import static jp.gr.java_conf.tvikkatsu.TestHelpers.answerLatestDialog;
import static jp.gr.java_conf.tvikkatsu.TestHelpers.clickMenu;
import static jp.gr.java_conf.tvikkatsu.TestHelpers.snackbarText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KeywordActivityTest {
    private static ArrayList<TvSearch.KeywordItem> saved() {
        return TvSearch.readPrefKeywordList(RuntimeEnvironment.getApplication()
                .getSharedPreferences(TvSearch.PREFNAME, Context.MODE_PRIVATE));
    }

    private static String savedWords() {
        StringBuilder s = new StringBuilder();
        for (TvSearch.KeywordItem k : saved()) {
            s.append(k.keyword).append('|');
        }
        return s.toString();
    }

    private static ListView list(KeywordActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_Keyword).getView();
    }

    @Test
    public void theFirstOpenAddsKeywordsOneALine() {
        // With no saved keywords, just opening the screen brings up the add dialog.
        Robolectric.buildActivity(KeywordActivity.class).setup();
        assertEquals("キーワード追加", TestHelpers.latestDialogTitle());
        // Each line is trimmed, the run of spaces and tab inside a line becomes one space, blank
        // lines and the repeated 将棋 are dropped. The saved order puts ニュース ７ before 将棋, although
        // 将棋 was typed first.
        answerLatestDialog("  将棋 \n\n  ニュース \t ７\n将棋\n");
        assertEquals("ニュース ７|将棋|", savedWords());
    }

    @Test
    public void deleteRemovesTheCheckedKeywordsAfterConfirmation() {
        TestHelpers.saveKeywords("映画", "将棋", "料理");
        KeywordActivity activity = Robolectric.buildActivity(KeywordActivity.class).setup().get();
        // With nothing checked, delete shows a snackbar and no confirmation dialog.
        clickMenu(activity, "削除");
        assertEquals("選択されている項目がありません", snackbarText(activity));

        clickMenu(activity, "全て選択");
        // Select all and then unchecking row 1 (将棋) leaves 映画 and 料理 checked, so 将棋 is what
        // survives.
        list(activity).setItemChecked(1, false);
        clickMenu(activity, "削除");
        answerLatestDialog(null);
        assertEquals("将棋|", savedWords());
        // After the deletion the list shows a single row and no check marks remain.
        assertEquals(1, list(activity).getCount());
        assertEquals(0, list(activity).getCheckedItemCount());
    }

    @Test
    public void aTapOffersToDeleteThatKeyword() {
        TestHelpers.saveKeywords("映画", "将棋");
        KeywordActivity activity = Robolectric.buildActivity(KeywordActivity.class).setup().get();
        // Tapping row 0 (映画) asks to delete that keyword, and the tap leaves no row checked.
        list(activity).performItemClick(null, 0, 0);
        answerLatestDialog(null);
        assertEquals("将棋|", savedWords());
        assertEquals(0, list(activity).getCheckedItemCount());
    }

    @Test
    public void aColourPickedInTheMatrixColoursTheCheckedKeywords() {
        TestHelpers.saveKeywords("映画", "将棋");
        KeywordActivity activity = Robolectric.buildActivity(KeywordActivity.class).setup().get();
        list(activity).setItemChecked(1, true);
        clickMenu(activity, "背景色変更");
        ColorMatrixDialog dialog = (ColorMatrixDialog) ShadowDialog.getLatestDialog();
        dialog.onWindowFocusChanged(true);
        GridView grid = dialog.findViewById(R.id.gridView_ColorMatrix);
        // Cell 20's colour is read before the click, so the saved value can be compared with it.
        int colour = dialog.getColor(20);
        grid.performItemClick(null, 20, 20);
        // Idling the main looper runs work the pick posted. After that the dialog has closed and
        // the colour is saved.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!dialog.isShowing());
        assertEquals(colour, saved().get(1).backgroundColor);
        // Only the checked row changes; row 0 keeps the colour of a newly constructed KeywordItem.
        assertEquals(new TvSearch.KeywordItem().backgroundColor, saved().get(0).backgroundColor);
        // Row 1 is built afresh from the adapter to confirm that its colour swatch shows the
        // picked colour.
        TextView shown = list(activity).getAdapter().getView(1, null, list(activity)).findViewById(R.id.textView_Color);
        assertEquals(colour, ((ColorDrawable) shown.getBackground()).getColor());
    }

    @Test
    public void copyAndShareHandOverEveryKeywordOneALine() {
        TestHelpers.saveKeywords("映画", "将棋");
        KeywordActivity activity = Robolectric.buildActivity(KeywordActivity.class).setup().get();
        clickMenu(activity, "コピー");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Every keyword, the last included, ends with a newline, both on the clipboard and in the
        // share intent.
        assertEquals("映画\n将棋\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("キーワードをクリップボードにコピーしました", snackbarText(activity));

        clickMenu(activity, "共有");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("映画\n将棋\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
