/*
 * Tests the full search path, from the refresh button to the result list, against the test site
 * resource the class rule sets up once for the whole class. It covers day dividers and row
 * content, the calendar and hide-filter intents, the list restored on the next start, the
 * no-keyword and server-error paths, and the HTML parser on saved pages. The search runs off the
 * main thread, so checks on the UI poll with TestHelpers.waitFor until the expected state is
 * reached.
 */
package jp.gr.java_conf.tvikkatsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResultFragmentTest {
    @ClassRule
    public static final ExternalResource site = TestHelpers.site();

    private static ListView resultList(MainActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.resultFragment).getView();
    }

    /**
     * Divider rows render as [text] and programme rows as their title, each followed by '|'.
     */
    private static String titles(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            TvSearch.TvProgram tvp = (TvSearch.TvProgram) list.getItemAtPosition(i);
            s.append(tvp.isDivider ? "[" + tvp.divider() + "]" : tvp.title).append('|');
        }
        return s.toString();
    }

    @Test
    public void refreshListsTheProgrammesFoundAndTheyAreListedAgainOnTheNextStart() throws Exception {
        TestHelpers.saveKeywords("ニュース", "将棋");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fabRefresh).performClick();
        ListView list = resultList(activity);
        // Eight rows together with row 7's detail filled in exist only after detail() and the
        // second showList have run.
        TestHelpers.waitFor(() -> list.getCount() == 8
                && ((TvSearch.TvProgram) list.getItemAtPosition(7)).detail.equals("昼のニュースと気象情報です。"));

        // Today's three, then tomorrow's three in time order, each day under its divider.
        String titles = titles(list);
        // Each divider must match "number / number (one character)", so the check does not depend
        // on the day the test runs.
        assertTrue(titles, titles.matches("\\[\\d+ / \\d+ \\(.\\)\\]\\|おはよう日本\\|ニュース７\\|報道ステーション\\|"
                + "\\[\\d+ / \\d+ \\(.\\)\\]\\|おはよう日本\\|将棋フォーカス\\|ニュース\\|"));
        // Row 6 is tomorrow's 将棋フォーカス. Building it with a null convertView checks a fresh row.
        View row = list.getAdapter().getView(6, null, list);
        assertEquals("将棋フォーカス", ((TextView) row.findViewById(R.id.textView_Title)).getText().toString());
        assertEquals("将棋の講座と対局", ((TextView) row.findViewById(R.id.textView_Summary)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.textView_Divider).getVisibility());
        View divider = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, divider.findViewById(R.id.textView_Divider).getVisibility());
        assertEquals(View.GONE, divider.findViewById(R.id.linearLayout_Program).getVisibility());

        // A tap hands the programme to the calendar, a long press offers its title as a hide word.
        TvSearch.TvProgram shogi = (TvSearch.TvProgram) list.getItemAtPosition(6);
        list.performItemClick(row, 6, 6);
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("将棋フォーカス", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(shogi.getStartInMillis(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // For this programme the calendar end time is its start plus 90 minutes.
        assertEquals(shogi.getStartInMillis() + 90 * 60000, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("プロ棋士による講座と、注目の対局を解説します。", calendar.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // A programme on New Year's Eve that ends after midnight ends within the coming year.
        TvSearch.TvProgram eve = new TvSearch.TvProgram();
        // Worked case: the programme starts at 23:30 on 12/31 with fmin 30. The expected finish,
        // 60 minutes later, is 00:30 on January 1 of the following year.
        eve.month = 12;
        eve.day = 31;
        eve.hour = 23;
        eve.min = 30;
        eve.fmin = 30;
        assertEquals(eve.getStartInMillis() + 60 * 60000, eve.getFinishInMillis());
        // The long-press listener is called directly with the same row and position as the tap.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 6, 6);
        Intent hide = shadowOf(activity).getNextStartedActivity();
        assertEquals(HideFilterActivity.class.getName(), hide.getComponent().getClassName());
        assertEquals("将棋フォーカス", hide.getStringExtra(HideFilterActivity.ARG_ADD_WORD));

        // A newly built activity must list the same titles and the same detail, read from what the
        // search saved.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(titles, titles(resultList(next)));
        assertEquals("昼のニュースと気象情報です。", ((TvSearch.TvProgram) resultList(next).getItemAtPosition(7)).detail);
    }

    @Test
    public void refreshWithoutKeywordsOpensTheKeywordScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fabRefresh).performClick();
        // The switch to the keyword screen is posted from the search thread, so the test polls for
        // the started activity.
        TestHelpers.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(KeywordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Used by both error tests: the toast must appear, and the list must have no rows.
     */
    private static void refreshShowsTheServerError() throws Exception {
        TestHelpers.saveKeywords("ニュース");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fabRefresh).performClick();
        TestHelpers.waitFor(() -> "サーバーへの接続に失敗しました".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, resultList(activity).getCount());
    }

    @Test
    public void aRefusalPageShowsTheServerError() throws Throwable {
        TestHelpers.onRefusingSite(ResultFragmentTest::refreshShowsTheServerError);
    }

    @Test
    public void aSiteOutOfReachShowsTheServerErrorAtOnce() throws Throwable {
        // Binding port 0 on loopback and then closing the socket gives a port with nothing
        // listening, so the connection is refused at once.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        TestHelpers.onSite("http://127.0.0.1:" + closed.getLocalPort(), ResultFragmentTest::refreshShowsTheServerError);
    }

    @Test
    public void theParserJoinsTheSecondPageFailsOnABadDateAndAppliesTheHideFilter() {
        TvSearch tvSearch = new TvSearch(RuntimeEnvironment.getApplication());
        TvSearch.KeywordItem keyword = new TvSearch.KeywordItem("番組");
        String dir = "src/test/resources/pages/";

        ArrayList<TvSearch.TvProgram> list = new ArrayList<TvSearch.TvProgram>();
        // The two pages are joined into one HTML string, and the parser must take 22 programmes
        // from it.
        String html = tvSearch.getbodyFile(dir + "search_page1.html") + tvSearch.getbodyFile(dir + "search_page2.html");
        assertTrue(tvSearch.html2TvProgramList(list, keyword, html));
        assertEquals(22, list.size());
        assertEquals("番組22", list.get(21).title);
        assertEquals("12/3(月) 22:05～23:00", list.get(21).date());
        assertEquals(TvSearch.site() + "/schedule/22.action", list.get(21).link);

        // A page with a bad date makes html2TvProgramList return false.
        assertFalse(tvSearch.html2TvProgramList(new ArrayList<TvSearch.TvProgram>(), keyword,
                tvSearch.getbodyFile(dir + "search_bad_date.html")));

        // Letters, digits and spaces match whatever their width.
        tvSearch.hideFilterList.add(new TvSearch.HideFilterItem("NEWS 7"));
        // The list is cleared first, so only the programmes from the hide page are counted.
        list.clear();
        assertTrue(tvSearch.html2TvProgramList(list, keyword, tvSearch.getbodyFile(dir + "search_hide.html")));
        assertEquals(1, list.size());
        // Of that page's programmes, only 天気予報 is left after the hide filter.
        assertEquals("天気予報", list.get(0).title);
    }
}
