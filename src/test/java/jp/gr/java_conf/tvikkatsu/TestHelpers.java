package jp.gr.java_conf.tvikkatsu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.function.ThrowingRunnable;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import listingsite.ListingSite;

/** Test helpers: the listing-site stand-in on this machine, saved keywords, waiting, screens. */
final class TestHelpers {
    private TestHelpers() {
    }

    /** Starts the stand-in on a free port of 127.0.0.1 and points TvSearch at it. */
    static HttpServer start() throws IOException {
        HttpServer server = ListingSite.start(0, Path.of("stubs/site/programs.tsv"));
        System.setProperty("tvsearch.site", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** The stand-in, running for a whole test class. */
    static ExternalResource site() {
        return new ExternalResource() {
            private HttpServer server;

            @Override
            protected void before() throws IOException {
                server = start();
            }

            @Override
            protected void after() {
                server.stop(0);
            }
        };
    }

    /**
     * Runs body while TvSearch points at a site that answers every page with the listing site's
     * refusal page, then points TvSearch back where it was.
     */
    static void onRefusingSite(ThrowingRunnable body) throws Throwable {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>現在ご利用頂けません</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            onSite("http://127.0.0.1:" + server.getAddress().getPort(), body);
        } finally {
            server.stop(0);
        }
    }

    /** Runs body while TvSearch points at url, then points TvSearch back where it was. */
    static void onSite(String url, ThrowingRunnable body) throws Throwable {
        String siteUrl = System.getProperty("tvsearch.site");
        System.setProperty("tvsearch.site", url);
        try {
            body.run();
        } finally {
            System.setProperty("tvsearch.site", siteUrl);
        }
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

    /** Picks the options menu item with this title, as a tap on it does. */
    static void clickMenu(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Types text into the latest dialog's input and presses its OK button. */
    static void answerLatestDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestDialogTitle() {
        return dialogTitle(ShadowDialog.getLatestDialog());
    }

    static String dialogTitle(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The text of the Snackbar shown in the activity. */
    static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
