package jp.gr.java_conf.tvikkatsu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import listingsite.ListingSite;

/** Test helpers: the listing-site stand-in on this machine, saved keywords, waiting. */
final class TestSite {
    private TestSite() {
    }

    /** Starts the stand-in on a free port of 127.0.0.1 and points TvSearch at it. */
    static HttpServer start() throws IOException {
        HttpServer server = ListingSite.start(0, Path.of("stubs/site/programs.tsv"));
        System.setProperty("tvsearch.site", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    static void saveKeywords(String... keywords) {
        ArrayList<TvSearch.KeywordItem> list = new ArrayList<TvSearch.KeywordItem>();
        for (String k : keywords) {
            list.add(new TvSearch.KeywordItem(k));
        }
        TvSearch.writePrefKeywordList(RuntimeEnvironment.getApplication()
                .getSharedPreferences(TvSearch.PREFNAME, Context.MODE_PRIVATE), list);
    }

    /** Runs the main looper until the condition holds, for 30 seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
