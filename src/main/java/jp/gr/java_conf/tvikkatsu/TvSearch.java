/*
 * Searches a TV listing site for each saved keyword on the chosen broadcast platforms and parses
 * the result pages line by line into TvProgram rows. It then sorts the rows by start time and
 * inserts day dividers and randomly placed ad rows before publishing them in tvProgramList.
 * detail() later fetches each program's own page for summary and detail text and saves the whole
 * list to SharedPreferences as JSON. Callers run readPref first, because search() reads the
 * keyword list, region, platforms and hide filter from instance fields. search() loads the ad
 * settings from Firebase Remote Config itself, and ready is false while search() or detail() is
 * working. The class also schedules or cancels a daily repeating alarm and summarises the programs
 * that start in a given 24-hour window.
 */
package jp.gr.java_conf.tvikkatsu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every network method here blocks the calling thread, including sleeps of HTTPREQ_WAIT
 * milliseconds after each request.
 */
class TvSearch {
    //全角で記述したフィルター等ワードを半角に変換してから処理する


    TvSearch(Context ac) {
        // Only the context is stored; every other field keeps its default until readPref and
        // readNetworkPreference overwrite it. The context is used for SharedPreferences, the
        // WebView user agent and AlarmManager.
        this.context = ac;
    }

    ///////////////////////////////
    //
    //  メンバ変数
    //
    ///////////////////////////////

    private Context context;    //アプリケーションのコンテキスト

    /**
     * The listing site that is searched. A run or a test points it elsewhere, such as at a
     * stand-in on this machine, with -Dtvsearch.site=http://127.0.0.1:PORT.
     */
    static String site() {
        // Every URL built in this class and the cookie domain in httpGetRegion derive from this
        // value, so one property moves links and cookie host together.
        return System.getProperty("tvsearch.site", "https://www.tvkingdom.jp");
    }

    boolean getReady() {
        // Polled by callers; search() and detail() reset it to true on every return path that
        // first set it false.
        return ready;
    }
    /**
     * Starts true so a fresh instance reports ready before any search.
     */
    private boolean ready = true;

    //メインデータ
    ArrayList<TvProgram> tvProgramList = new ArrayList<TvProgram>();

    //Pref値
    ArrayList<KeywordItem> keywordList = new ArrayList<KeywordItem>();
    /**
     * Words that hide a program while parsing when its title or channel contains them, after
     * full-width letters, digits and spaces are normalised.
     */
    ArrayList<HideFilterItem> hideFilterList = new ArrayList<HideFilterItem>();
    /**
     * Sent as the value of the area cookie on every request; the default index 18 selects "23"
     * from REGION_ARRAY.
     */
    String regionCode = REGION_ARRAY[PREF_DEFAULT_REGION_INDEX];
    /**
     * Each true platform flag adds one keyword query per keyword, using station platform id "1",
     * "2" or "5" respectively.
     */
    boolean platformGround = PREF_DEFAULT_PLATFORM_G;
    boolean platformBs = PREF_DEFAULT_PLATFORM_BS;
    boolean platformSky = PREF_DEFAULT_PLATFORM_SKY;
    boolean daily = PREF_DEFAULT_DAILY;
    /**
     * readPref defaults this to the stored daily value when no notify key has been saved.
     */
    boolean notify = false;
    /**
     * Hour of day from DAILY_TIME_ARRAY used by regDaily in Asia/Tokyo time.
     */
    int daily_time = DAILY_TIME_ARRAY[PREF_DEFAULT_DAILY_TIME_INDEX];
    /**
     * Loaded and kept by readPref; the defaults come from the DIVIDER_DEFAULT constants.
     */
    int dividerBackgroundColor = DIVIDER_DEFAULT_BACKGROUND_COLOR;
    int dividerTextColor = DIVIDER_DEFAULT_TEXT_COLOR;

    //Firebase Remote Config
    int nativeAdProbabilityAdMob    = 0;
    /**
     * Percentages compared with one draw from 0 to 99 per program in insertDivider; they stay 0
     * until readNetworkPreference runs, so default values place no ads.
     */
    int nativeAdProbabilityNend     = 0;
    int nativeAdProbabilityTenkiDB  = 0;
    int nativeAdProbabilityMyKura   = 0;
    int nativeAdProbabilityAudible  = 0;
    /**
     * Per-list caps on how many rows of each ad kind insertDivider may insert.
     */
    int nativeAdMaxAdMob    = App.NATIVE_AD_MAX_ADMOB;
    int nativeAdMaxNend     = App.NATIVE_AD_MAX_NEND;
    int nativeAdMaxTenkiDB  = App.NATIVE_AD_MAX_TENKIDB;
    int nativeAdMaxMyKura   = App.NATIVE_AD_MAX_MYKURA;
    int nativeAdMaxAudible  = App.NATIVE_AD_MAX_AUDIBLE;
    /**
     * After an ad row is inserted, the loop index jumps forward by this many rows; Remote Config
     * overwrites it on each search.
     */
    int nativeAdSkip = 15;

    ///////////////////////////////
    //
    //  メインメソッド
    //
    ///////////////////////////////

    //キーワードリストを検索する
    int search() {
        // Results collect in a local list, so tvProgramList keeps its previous contents when any
        // fetch fails and is replaced only on success. For each keyword the platforms are queried
        // in the order ground, BS, sky; two keywords with ground and BS enabled make four keyword
        // queries, each of up to two pages.
        Log.v("tvikkatsudebug", "search start");
        // Returns before touching ready, so an empty keyword list leaves the instance ready.
        if (keywordList.size() == 0) {
            return SEARCH_NO_KEYWORD;
        }

        boolean httpResult;
        ready = false;
        ArrayList<TvProgram> tmpList  = new ArrayList<TvProgram>();
        String html;
        // Ad settings are re-read on every search so insertDivider uses the latest values Remote
        // Config has activated.
        readNetworkPreference();
        for (KeywordItem k : keywordList) {
            String keyword = k.keyword;

            //検索する
            if (platformGround) {
                html = httpGetKeyword(keyword, regionCode, "1");
                // An empty string from httpGetKeyword means a failed or rejected request; the
                // whole search aborts and discards rows already parsed for earlier keywords.
                if (html.equals("")) {
                    tmpList.clear();
                    ready = true;
                    return SEARCH_SERVER_ERROR;
                }
                // False only when a date or time field on the page fails to parse as an integer.
                httpResult = html2TvProgramList(tmpList, k, html);
                if (!httpResult) {
                    ready = true;
                    return SEARCH_SERVER_ERROR;
                }
            }
            if (platformBs) {
                html = httpGetKeyword(keyword, regionCode, "2");
                if (html.equals("")) {
                    tmpList.clear();
                    ready = true;
                    return SEARCH_SERVER_ERROR;
                }
                httpResult = html2TvProgramList(tmpList, k, html);
                if (!httpResult) {
                    ready = true;
                    return SEARCH_SERVER_ERROR;
                }
            }

            if (platformSky) {
                html = httpGetKeyword(keyword, regionCode, "5");
                if (html.equals("")) {
                    tmpList.clear();
                    ready = true;
                    return SEARCH_SERVER_ERROR;
                }
                httpResult = html2TvProgramList(tmpList, k, html);
                if (!httpResult) {
                    ready = true;
                    return SEARCH_SERVER_ERROR;
                }
            }
        }
        // Sorting must come first, because insertDivider places a divider wherever two
        // neighbouring rows differ in month or day.
        sortTvProgramList(tmpList);      //番組表画面用に日付順にソートする
        insertDivider(tmpList);
        // clear() empties the previous list object, so any other reference to it sees an empty
        // list; the field then points at the new list.
        tvProgramList.clear();
        tvProgramList = tmpList;
        ready = true;
        return SEARCH_SUCCESS;
    }

    //詳細情報を取得してセットする
    boolean detail() {
        // One request per real program; divider and ad rows are skipped. A failed fetch yields two
        // empty strings, so the placeholder detail is replaced with "". The list saved afterwards
        // includes dividers and ads, and the method returns true in every case.
        ready = false;
        for (TvProgram tvp : tvProgramList) {
            if (! tvp.isProgram()) {
                continue;
            }
            ArrayList <String> detail = httpGetDetail(tvp.link, regionCode);
            tvp.summary = detail.get(0);
            tvp.detail = detail.get(1);
        }
        ready = true;
        writePrefTvProgramList();
        return true;
    }

    //キーワード検索の結果をTvProgramに変換するsubmetod
    boolean html2TvProgramList(ArrayList<TvProgram> tvProgramList, KeywordItem keywordItem, String html) {
        // A line state machine: state 0 skips to a hit-count header, state 1 looks for the title
        // anchor and the property paragraph, state 2 parses the date and time line, and state 3
        // takes the channel line and emits the row. Lines are split on CRLF only, the same break
        // getbodyFile produces.
        String[] lines = html.split("\r\n");
        int state = 0;
        // One row object is filled across states 1 to 3, and a new one is created only after it is
        // emitted, so the title and link carry into the date and channel steps.
        TvProgram tvp = new TvProgram();
        for (String line : lines) {
            Matcher m;
            //検索文字列が見つかるまで飛ばす
            if (state == 0) {
                m = Pattern.compile("件中.*件を表示").matcher(line);
                if (m.find()) {
                    // In state 1 a later header line sends parsing back to state 0, where the next
                    // header line resumes it; this is how the concatenated second page is reached.
                    state = 1;
                }
                continue;
            }
            if (1 == state) {
                m = Pattern.compile("<h2><a href=").matcher(line);
                if (m.find()) {
                    // The title step expects the href to end in action"; for a line such as <h2><a
                    // href="/a/1.action">X &amp; Y</a></h2> the title becomes "X & Y" and the link
                    // becomes site() plus "/a/1.action".
                    String titleStr = Pattern.compile("</a></h2>").matcher(line).replaceAll("");
                    tvp.title = decode(Pattern.compile("^\\s*<h2><a href=.*action\">").matcher(titleStr).replaceAll(""));
                    tvp.keywordItem = keywordItem;
                    String linkStr = Pattern.compile("^\\s*<h2><a href=\"").matcher(line).replaceAll("");
                    tvp.link = site() + Pattern.compile("\">.*</a></h2>$").matcher(linkStr).replaceAll("");
                }
                // The property paragraph opener marks the next line as the date and time line.
                m = Pattern.compile("<p class=\"utileListProperty\">").matcher(line);
                if (m.find()) {
                    state = 2;
                }
                //次の検索結果ヘッダが来たら最初の状態に戻る
                m = Pattern.compile("件中.*件を表示").matcher(line);
                if (m.find()) {
                    state = 0;
                }
                continue;
            }
            if (2 == state) {
                // The duration bracket is removed first so the greedy "^.*\(" below lands on the
                // weekday bracket. For "3/15 (Sat) 21:00～21:54 (54分)" the steps give month 3, day
                // 15, weekday "Sat" mapped to 土, start 21 and 0, and end 21 and 54.
                // Integer.parseInt does not trim, so a number with surrounding spaces throws.
                line = Pattern.compile("\\s*\\([0-9]*分\\)\\s*").matcher(line).replaceAll("");
                try {
                    tvp.month = Integer.parseInt(Pattern.compile("/.*").matcher(line).replaceAll(""));
                    line = Pattern.compile("^[0-9]*/").matcher(line).replaceAll("");
                    tvp.day = Integer.parseInt(Pattern.compile("\\s*\\(.*").matcher(line).replaceAll(""));
                    String afterBracket = Pattern.compile("^.*\\(").matcher(line).replaceAll("");
                    String weekday = Pattern.compile("\\).*$").matcher(afterBracket).replaceAll("");
                    Map<String, String> weekdays = new HashMap<String, String>();
                    weekdays.put("Mon", "月");
                    weekdays.put("Tue", "火");
                    weekdays.put("Wed", "水");
                    weekdays.put("Thu", "木");
                    weekdays.put("Fri", "金");
                    weekdays.put("Sat", "土");
                    weekdays.put("Sun", "日");
                    // A weekday text outside the seven keys leaves dow null.
                    tvp.dow = weekdays.get(weekday);
                    line = Pattern.compile(".*\\)\\s*").matcher(afterBracket).replaceAll("");
                    String start_ = Pattern.compile("\\s*～.*").matcher(line).replaceAll("");
                    tvp.hour = Integer.parseInt(Pattern.compile(":[0-9]*").matcher(start_).replaceAll(""));
                    tvp.min  = Integer.parseInt(Pattern.compile("[0-9]*:").matcher(start_).replaceAll(""));
                    String fin_  = Pattern.compile(".*～\\s*").matcher(line).replaceAll("");
                    tvp.fhour = Integer.parseInt(Pattern.compile(":[0-9]*").matcher(fin_).replaceAll(""));
                    tvp.fmin  = Integer.parseInt(Pattern.compile("[0-9]*:").matcher(fin_).replaceAll(""));
                }
                catch (NumberFormatException e) {
                    // One bad date line aborts the whole page; rows already added stay in the
                    // caller's list, but search() then discards that list.
                    return false;
                }
                state = 3;
                continue;
            }
            if (3 == state) {
                //3行目
                line = Pattern.compile("^\\s*").matcher(line).replaceAll("");
                tvp.channel = line;
                tvp.detail = "番組情報を取得中です。しばらくお待ちください。";
                state = 1;
                // hideFilter returns true to keep the row, so hidden programs are dropped before
                // sorting.
                if (hideFilter(tvp)) {
                    tvProgramList.add(tvp);
                }
                tvp = new TvProgram();
                continue;
            }
        }
        return true;
    }

    // キーワード検索結果のページを取得するさぶめそど
    // 20件を超える場合は2ページ目も取得して連結する
    String httpGetKeyword(String keyword, String regionCode, String platformCode) {
        // Fetches the first result page and reads the hit count from its header; "  1,234件中
        // 1～20件を表示" becomes 1234 after the leading spaces, the text from 件中 on and the commas are
        // removed. Above 20 hits only the page at index=20 is appended, so at most two pages are
        // returned. If the first fetch fails, the count stays 0 and "" is returned.
        String kensaku = "";
        try {
            keyword = URLEncoder.encode(keyword, "utf-8");
            // The submit label is encoded too; UTF-8 is a charset every Java platform must
            // support, so the empty catch is not reached in practice.
            kensaku = URLEncoder.encode("検索", "utf-8");
        }
        catch (UnsupportedEncodingException ignored) {
        }
        String urlStr = site() + "/schedulesBySearch.action?" +
            "stationPlatformId=" + platformCode +
            "&condition.keyword=" + keyword +
            "&submit=" + kensaku;

        String result = httpGetRegion(urlStr, regionCode);
        //検索件数を取得する
        String[] lines = result.split("\r\n");
        int hitCount = 0;
        for (String line : lines) {
            Matcher m = Pattern.compile("件中.*件を表示").matcher(line);
            if (m.find()) {
                line = Pattern.compile("^\\s*").matcher(line).replaceAll("");
                line = Pattern.compile("件中.*$").matcher(line).replaceAll("");
                line = Pattern.compile(",").matcher(line).replaceAll("");
                hitCount = Integer.parseInt(line);
                break;
            }
        }
        // A page holds 20 results, so index=20 is the start of the second page.
        if (hitCount > 20) {
            String index20 = httpGetRegion(urlStr + "&index=20", regionCode);
            if (index20.equals("")) {
                return "";  //サーバーエラーのときは空文字
            }
            result += index20;
        }
        return result;
    }

    /**
     * Scans for the summary or detail heading, then collects text from each following line up to
     * and including the line holding </p>. A later heading of either kind starts another section
     * that appends to the same string. The result always has two elements, summary first, even
     * when the fetch returns "", so detail() can read index 0 and 1.
     */
    ArrayList<String> httpGetDetail(String link, String regionCode) {
        Log.v("tvikkatsud", link);
        String html = httpGetRegion(link, regionCode);
        String[] lines = html.split("\r\n");
        //bodyから番組情報だけを抽出
        int state = 0;
        String detail = "";
        String summary = "";
        boolean isSummary = true;
        for (String line : lines) {
            Matcher m;
            //番組概要または番組詳細の見出しまで飛ばす
            if (state == 0) {
                m = Pattern.compile("番組概要</h2>").matcher(line);
                if (m.find()) {
                    state = 1;
                    isSummary = true;
                }
                m = Pattern.compile("番組詳細</h2>").matcher(line);
                if (m.find()) {
                    state = 1;
                    isSummary = false;
                }
                continue;
            }
            if (1 == state) {
                //</p>までのテキストを概要または詳細に追加
                m = Pattern.compile("</p>").matcher(line);
                if (m.find()) {
                    // The line with </p> is still cleaned and appended below; only the following
                    // lines go back to heading search.
                    state = 0;
                }
                // For "  <p class="x">A&amp;B<br />C</p>" the steps give "A&BC": the opening tag
                // and </p> are removed, then decode drops the line break and restores the
                // ampersand. The opening-tag pattern is greedy up to the last "> on the line.
                line = Pattern.compile("\\s*<p class.*\">").matcher(line).replaceFirst("");
                line = Pattern.compile("</p>").matcher(line).replaceAll("");
                line = Pattern.compile("</a>").matcher(line).replaceAll("");
                line = Pattern.compile("<a .*?>").matcher(line).replaceAll("");
                line = decode(line);
                line = Pattern.compile("\\s+").matcher(line).replaceAll(" ");
                // Java's \s does not match the full-width space, so each full-width space becomes
                // its own ASCII space after the run collapse.
                line = Pattern.compile("　").matcher(line).replaceAll(" ");
                if (isSummary) {
                    summary += line;
                } else {
                    detail += line;
                }
            }
        }
        ArrayList<String> detail_summary = new ArrayList<String>();
        detail_summary.add(summary);
        detail_summary.add(detail);
        return detail_summary;
    }

    //00 httpコネクション・code処理 /////////////////////////////////////////////////////////////
    private static final int HTTPREQ_RETRY = 8000;  //busyのときのretryのループ
    private static final int HTTPREQ_WAIT = 300;   //リクエスト間の待ち時間(ms)
    /**
     * GETs a page with the region cookie set. Retries on an empty body or a page containing
     * "charset=Shift_JIS", which is treated as busy. Returns "" on the reject page, on an
     * IOException, or when every attempt fails. Every non-reject return waits HTTPREQ_WAIT first,
     * so back-to-back calls are spaced at least 300 ms apart.
     */
    String httpGetRegion(String link, String regionCode) {
        // Each attempt installs a new process-wide CookieManager holding only the area cookie, and
        // the chosen user agent is written back to the http.agent system property. At 8000
        // attempts with a sleep of at least 300 ms each, a persistently busy site can hold the
        // thread for about 40 minutes.
        Log.v("tvikkatsudebug", "search get region");
        String body = "";
        for (int i = 0; i < HTTPREQ_RETRY; i++) {
            try {
                //gtv.stationAreaIdのクッキーを追加
                CookieManager cooManager = new CookieManager();
                // setDefault is global, so this cookie handler also applies to any other
                // HttpURLConnection in the process.
                CookieHandler.setDefault(cooManager);
                HttpCookie cooInsert = new HttpCookie("gtv.stationAreaId", regionCode);
                // The domain follows the host of site(), so a -Dtvsearch.site override still
                // receives the cookie.
                cooInsert.setDomain(URI.create(site()).getHost());
                cooInsert.setPath("/");
                cooInsert.setVersion(0);    //0: Netscape形式
                // A null URI stores the cookie without linking it to a URI; it is then matched by
                // its domain and path.
                cooManager.getCookieStore().add(null, cooInsert);
                URL url = new URL(link);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                //userAgent
                String userAgent = System.getProperty("http.agent");
                final String userAgent2015Nexus7 = "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 7 Build/LMY48U; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/48.0.2564.106 Safari/537.36";
                final String userAgent2011GalaxyNexus = "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";
                // From API 17 the WebView default agent is used unless it contains "Dalvik", which
                // is replaced by the first fixed string; below API 17 the second fixed string is
                // always sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    userAgent = WebSettings.getDefaultUserAgent(context);  //Android 4.2(API 17)以上
                    if (Pattern.compile("Dalvik").matcher(userAgent).find()) {
                        userAgent = userAgent2015Nexus7;
                    }
                } else {
                    userAgent = userAgent2011GalaxyNexus;
                }
                conn.setRequestProperty("User-Agent", userAgent);
                System.setProperty("http.agent", userAgent);
                conn.setRequestMethod("GET");
                conn.connect();
                // getInputStream throws IOException for HTTP error statuses, so those end in the
                // catch below and return "".
                InputStream in = conn.getInputStream();
                // No charset is given, so the platform default is used; a page declaring Shift_JIS
                // is caught by the busy check below.
                InputStreamReader inReader = new InputStreamReader(in);
                StringBuilder tempBody = new StringBuilder();
                char[] cbuf = new char[1024];
                try {
                    for (;;) {
                        int count = inReader.read(cbuf);
                        if (count < 0) { break; }
                        tempBody.append(cbuf, 0, count);
                    }
                } finally {
                    inReader.close();
                }
                body = tempBody.toString();
                if (body.equals("")) {
                    //レスポンスbodyが空のときは待ってから再試行
                    try { Thread.sleep(HTTPREQ_WAIT); } catch (InterruptedException e) { e.printStackTrace(); }
                    Log.v("tvikkatsudebug", "search body empty i : " + i);
                    continue;
                }
                //拒否ページのときは空文字を返す
                if (Pattern.compile("ご利用頂けません").matcher(body).find()) {
                    Log.v("tvikkatsudebug", "search tv oukoku reject page");
                    return "";
                }

            }
            catch (java.io.IOException e) {
                Log.v("tvikkatsudebug", "search io exception");
                break;
            }
            if (Pattern.compile("charset=Shift_JIS").matcher(body).find()) {
                //Shift_JISのページはbusyとみなして再試行
                try { Thread.sleep(HTTPREQ_WAIT); } catch (InterruptedException e) { e.printStackTrace(); }
                Log.v("tvikkatsudebug", "search busy i : " + i);
                body = "";
                continue;
            }
            // A non-empty page that is neither the reject page nor a busy page ends the loop.
            break;
        }
        //次のリクエストまで間隔をあける
        try { Thread.sleep(HTTPREQ_WAIT); } catch (InterruptedException e) { e.printStackTrace(); }
        return body;
    }


    ///////////////////////////////
    //
    //  共通サブメソッド
    //
    ///////////////////////////////

    //00 特殊文字・文字列処理 /////////////////////////////////////////////////////////////////
    static String decode(String str) {
        //行頭の空白と<br>を除き、HTMLエンティティを元の文字に戻す
        str = Pattern.compile("^\\s*").matcher(str).replaceAll("");
        // The double-space entity is replaced before the single one, so two entities become one
        // space; "&amp;" comes last so "&amp;lt;" ends as "&lt;" rather than "<".
        str = Pattern.compile("<br />").matcher(str).replaceAll("");
        str = Pattern.compile("<BR>").matcher(str).replaceAll("");
        str = Pattern.compile("&nbsp;&nbsp;").matcher(str).replaceAll(" ");
        str = Pattern.compile("&nbsp;").matcher(str).replaceAll(" ");
        str = Pattern.compile("&quot;").matcher(str).replaceAll("\"");
        str = Pattern.compile("&lt;").matcher(str).replaceAll("<");
        str = Pattern.compile("&gt;").matcher(str).replaceAll(">");
        str = Pattern.compile("&amp;").matcher(str).replaceAll("&");
        return str;
    }

    //00 区切り線と広告位置決定 /////////////////////////////////////////////////////////////////
    static class TvProgramComparator implements java.util.Comparator<TvProgram> {
        /**
         * December sorts before January regardless of day, so a list spanning the new year stays
         * in order. Otherwise the key packs month, day, hour and minute into one int: 3/15 21:05
         * becomes 3152105 and 3/16 06:00 becomes 3160600, and the largest key fits in an int.
         */
        public int compare(TvProgram c1, TvProgram c2) {
            if (12 == c1.month && 1 == c2.month) {
                return -1;
            } else if (1 == c1.month && 12 == c2.month) {
                return 1;
            } else {
                int x = c1.month * 1000000 + c1.day * 10000 + c1.hour * 100 + c1.min;
                int y = c2.month * 1000000 + c2.day * 10000 + c2.hour * 100 + c2.min;
                if (x > y) {
                    return 1;
                } else if (y > x) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }

    static void sortTvProgramList(ArrayList<TvProgram> tvProgramList) {
        // Collections.sort is stable, so rows with the same start time keep their fetch order:
        // keyword order, then ground, BS and sky.
        Collections.sort(tvProgramList,new TvProgramComparator());
    }

    /**
     * The list is walked from the end so each insert does not shift rows not yet visited, and a
     * divider goes before every change of day, plus one at the top. [3/15 a, 3/15 b, 3/16 c]
     * becomes [div 3/15, a, b, div 3/16, c]. An empty list returns with no divider and no ads.
     */
    void insertDivider(ArrayList<TvProgram> tvProgramList) {
        if (tvProgramList.size() == 0) {
            return;
        }

        for (int i = tvProgramList.size()-1; i >= 1; i -- ) {
            TvProgram tvp1 = tvProgramList.get(i-1);
            TvProgram tvp2 = tvProgramList.get(i);
            if (tvp1.month != tvp2.month || tvp1.day != tvp2.day) {
                TvProgram tvp = new TvProgram();
                tvp.isDivider = true;
                tvp.month = tvp2.month;
                tvp.day = tvp2.day;
                tvp.dow = tvp2.dow;
                tvProgramList.add(i, tvp);
            }
        }
        // The top divider copies the date of the first row, which is a program at this point.
        TvProgram tvp = new TvProgram();
        tvp.isDivider = true;
        tvp.month = tvProgramList.get(0).month;
        tvp.day = tvProgramList.get(0).day;
        tvp.dow = tvProgramList.get(0).dow;
        tvProgramList.add(0, tvp);

        TvProgram tvpp;
        int rand;
        int nendCount = 0;
        int admobCount = 0;
        int tenkidbCount = 0;
        int mykuraCount = 0;
        int audibleCount = 0;
        // The bound size()-2 is re-evaluated as ads are inserted, so no ad follows the last row.
        // One draw decides the kind through cumulative ranges: with 10 and 20 for the first two
        // kinds, 0-9 picks the first and 10-29 the second. A kind at its cap adds nothing for that
        // row, with no fallback. With nativeAdSkip 15 and an ad after row 5, the ad sits at row 6
        // and the next row checked is 21.
        for (int i = 0; i <= tvProgramList.size()-2; i++) {
            if (! tvProgramList.get(i).isProgram()) {
                continue;
            } else {
                //広告を表示する 確率は累積で判定する
                Random rnd = new Random();
                rand = rnd.nextInt(100);
                if(rand < nativeAdProbabilityNend) {                //check nend
                    if (nendCount < nativeAdMaxNend) {
                        tvpp = new TvProgram();
                        tvpp.isNendAd = true;
                        tvProgramList.add(i + 1, tvpp);
                        nendCount++;
                        i += nativeAdSkip;
                    }
                } else if(rand < nativeAdProbabilityNend + nativeAdProbabilityAdMob) {        //check admob
                    if (admobCount < nativeAdMaxAdMob) {
                        tvpp = new TvProgram();
                        tvpp.isAdMobAd = true;
                        tvProgramList.add(i + 1, tvpp);
                        admobCount++;
                        i += nativeAdSkip;
                    }
                } else if(rand < nativeAdProbabilityNend + nativeAdProbabilityAdMob + nativeAdProbabilityTenkiDB) {      //check TenkiDB
                    if (tenkidbCount < nativeAdMaxTenkiDB) {
                        tvpp = new TvProgram();
                        tvpp.isTenkiDBAd = true;
                        tvProgramList.add(i + 1, tvpp);
                        tenkidbCount++;
                        i += nativeAdSkip;
                    }
                } else if(rand < nativeAdProbabilityNend + nativeAdProbabilityAdMob + nativeAdProbabilityTenkiDB
                        + nativeAdProbabilityMyKura) {      //check MyKura
                    if (mykuraCount < nativeAdMaxMyKura) {
                        tvpp = new TvProgram();
                        tvpp.isMykuraAd = true;
                        tvProgramList.add(i + 1, tvpp);
                        mykuraCount++;
                        i += nativeAdSkip;
                    }
                } else if(rand < nativeAdProbabilityNend + nativeAdProbabilityAdMob + nativeAdProbabilityTenkiDB
                        + nativeAdProbabilityMyKura + nativeAdProbabilityAudible) {      //check Audible
                    if (audibleCount < nativeAdMaxAudible) {
                        tvpp = new TvProgram();
                        tvpp.isAudibleAd = true;
                        tvProgramList.add(i + 1, tvpp);
                        audibleCount++;
                        i += nativeAdSkip;
                    }
                }
            }
        }
    }

    /**
     * Takes the digits after the last "(Ch." up to a closing bracket at the end, so "Station
     * (Ch.950)" yields 950 and returns false. A channel without that form parses as 0 and is kept.
     */
    static boolean filter(TvProgram tvp) {
        //Ch.942～969の番組を除外する
        String channelStr = tvp.channel;
        channelStr = Pattern.compile("^\\s*.*\\(Ch\\.").matcher(channelStr).replaceAll("");
        channelStr = Pattern.compile("\\)\\s*$").matcher(channelStr).replaceAll("");
        int channel = 0;
        try {
            channel = Integer.parseInt(channelStr);
        } catch (NumberFormatException ignored) {
        }
        if (942 <= channel && channel <= 969) {
            return false;
        }
        return true;
    }

    ///////////////////////////////
    //
    //  キーワードリスト
    //
    ///////////////////////////////

    //ソート

    static class KeywordItemComparator implements Comparator<KeywordItem> {
        public int compare(KeywordItem l, KeywordItem r) {
            // String.compareTo orders by UTF-16 code unit, not by locale collation.
            return l.keyword.compareTo(r.keyword);
        }
    }

    /**
     * Gson stores and restores the keyword and both colours; programs built with the no-arg
     * constructor hold a null keyword.
     */
    static class KeywordItem {
        String keyword;
        int textColor = Color.BLACK;
        int backgroundColor = Color.WHITE;
        KeywordItem() {
        }
        KeywordItem(String s) {
            this.keyword = s;
        }
    }
    static void sortKeywordList(ArrayList<KeywordItem> keywordList) {
        Collections.sort(keywordList, new KeywordItemComparator());
    }
    /**
     * The match is exact and case-sensitive with no width normalisation, so full-width and ASCII
     * spellings count as different keywords.
     */
    static boolean isNewKeyword(String str, ArrayList<KeywordItem> keywordList) {
        for (KeywordItem s : keywordList) {
            if (str.equals(s.keyword)) {
                return false;
            }
        }
        return true;
    }


    ///////////////////////////////
    //
    //  非表示フィルターリスト
    //
    ///////////////////////////////

    //クラス hide filter

    static class HideFilterItemComparator implements Comparator<HideFilterItem> {
        public int compare(HideFilterItem l, HideFilterItem r) {
            return l.word.compareTo(r.word);
        }
    }

    static class HideFilterItem {
        String word;
        HideFilterItem(String str) {
            this.word = str;
        }
    }

    /**
     * Returns false, hiding the row, if any filter word occurs in the title or the channel after
     * normalisation. "Ａ１" as a word matches a title containing "A1". Title and channel are
     * normalised again for each filter word.
     */
    boolean hideFilter(TvProgram tvp) {
        for (HideFilterItem h : hideFilterList) {
            String tvpt = zenkakuToHankaku(tvp.title);
            String tvpc = zenkakuToHankaku(tvp.channel);
            String hiw  = zenkakuToHankaku(h.word);

            if (tvpt.indexOf(hiw) != -1) { return false; }
            if (tvpc.indexOf(hiw) != -1) { return false; }
        }
        return true;
    }

    //ソート

    static void sortHideFilterList(ArrayList<HideFilterItem> hideFilterList) {
        Collections.sort(hideFilterList, new HideFilterItemComparator());
    }
    static boolean isNewHideFilter(String str, ArrayList<HideFilterItem> hideFilterList) {
        for (HideFilterItem s : hideFilterList) {
            if (str.equals(s.word)) {
                return false;
            }
        }
        return true;
    }

    //全角を半角へ変換する
    //空白問題もここで解決する
    private static String zenkakuToHankaku(String str) {
        // Full-width digits and Latin letters lie 65248 code points above ASCII, so 'Ａ' (U+FF21)
        // becomes 'A' (U+0041); other full-width characters are unchanged. Runs of whitespace and
        // full-width spaces then collapse to one ASCII space.
        StringBuilder sb = new StringBuilder(str);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (('０' <= c && c <= '９') || ('Ａ' <= c && c <= 'Ｚ') || ('ａ' <= c && c <= 'ｚ')) {
                c -= 65248;
                sb.setCharAt(i, c);
            }
        }
        str = sb.toString();
        str = Pattern.compile("[\\s　]+").matcher(str).replaceAll(" ");
        return str;
    }

    ///////////////////////////////
    //
    //  設定値保持領域 / 広告設定
    //
    ///////////////////////////////

    void readPref() {
        // The stored region and daily-time values are indexes into REGION_ARRAY and
        // DAILY_TIME_ARRAY, so a saved index must stay within those arrays. Each value falls back
        // to its default when its key is absent.
        SharedPreferences pref = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        regionCode = REGION_ARRAY[pref.getInt  (PREFKEY_REGION_INDEX, PREF_DEFAULT_REGION_INDEX)];
        platformGround = pref.getBoolean(PREFKEY_PLATFORM_G, PREF_DEFAULT_PLATFORM_G);
        platformBs = pref.getBoolean(PREFKEY_PLATFORM_BS, PREF_DEFAULT_PLATFORM_BS);
        platformSky = pref.getBoolean(PREFKEY_PLATFORM_SKY, PREF_DEFAULT_PLATFORM_SKY);
        daily = pref.getBoolean(PREFKEY_DAILY, PREF_DEFAULT_DAILY);
        daily_time = DAILY_TIME_ARRAY[pref.getInt     (PREFKEY_DAILY_TIME_INDEX, PREF_DEFAULT_DAILY_TIME_INDEX)];
        notify = pref.getBoolean(PREFKEY_NOTIFY, daily);
        dividerBackgroundColor = pref.getInt(PREFKEY_DIVIDER_BACKGROUND_COLOR, DIVIDER_DEFAULT_BACKGROUND_COLOR);
        dividerTextColor = pref.getInt(PREFKEY_DIVIDER_TEXT_COLOR, DIVIDER_DEFAULT_TEXT_COLOR);
        keywordList = readPrefKeywordList(pref);
        hideFilterList = readPrefHideFilterList(pref);
    }

    /**
     * The JSON key takes precedence; otherwise the older string-set key is read, and because a set
     * has no order the result is sorted by keyword. The old key is left in place, but once
     * writePrefKeywordList has run the JSON branch is used.
     */
    static ArrayList<KeywordItem> readPrefKeywordList(SharedPreferences pref) {
        ArrayList<KeywordItem> keywordList = new ArrayList<KeywordItem>();
        String jsonStr = pref.getString(PREFKEY_KEYWORDLIST, "");
        if (! jsonStr.equals("")) {
            Gson gson = new Gson();
            Type arrayListType = new TypeToken<ArrayList<KeywordItem>>(){}.getType();
            keywordList = gson.fromJson(jsonStr, arrayListType);
        } else {
            //旧形式の文字列セットから読み込む
            Set<String> kwSet = pref.getStringSet(PREFKEY_KEYWORD, null);
            if (kwSet != null) {
                for (String kw: kwSet) {
                    keywordList.add(new KeywordItem(kw));
                }
                TvSearch.sortKeywordList(keywordList);
            }
        }
        return keywordList;
    }

    static void writePrefKeywordList(SharedPreferences pref, ArrayList<KeywordItem> keywordList) {
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(keywordList);
        editor.putString(PREFKEY_KEYWORDLIST, jsonStr);
        // commit writes synchronously, and its boolean result is not checked.
        editor.commit();
    }

    /**
     * Unlike keywords, there is no older format to fall back on; an absent key yields an empty
     * list.
     */
    static ArrayList<HideFilterItem> readPrefHideFilterList(SharedPreferences pref) {
        ArrayList<HideFilterItem> hideFilterList = new ArrayList<HideFilterItem>();
        String jsonStr = pref.getString(PREFKEY_HIDE_FILTER_LIST, "");
        if (! jsonStr.equals("")) {
            Gson gson = new Gson();
            Type arrayListType = new TypeToken<ArrayList<HideFilterItem>>(){}.getType();
            hideFilterList = gson.fromJson(jsonStr, arrayListType);
        }
        return hideFilterList;
    }

    static void writePrefHideFilterList(SharedPreferences pref, ArrayList<HideFilterItem> hideFilterList) {
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(hideFilterList);
        editor.putString(PREFKEY_HIDE_FILTER_LIST, jsonStr);
        editor.commit();
    }

    /**
     * Restores the list saved by detail(), including dividers and ad rows with their flags; when
     * nothing is stored, the current list is left as it is.
     */
    void readPrefTvProgramList() {
        SharedPreferences pref = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        String jsonStr = pref.getString(PREFKEY_TVPROGRAM_LIST, "");
        if (! jsonStr.equals("")) {
            Gson gson = new Gson();
            Type arrayListType = new TypeToken<ArrayList<TvProgram>>(){}.getType();
            tvProgramList = gson.fromJson(jsonStr, arrayListType);
        }
    }

    /**
     * Saves every row, so dividers and ad placements are restored exactly as they were placed.
     */
    void writePrefTvProgramList() {
        SharedPreferences pref = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        String jsonStr = gson.toJson(tvProgramList);
        editor.putString(PREFKEY_TVPROGRAM_LIST, jsonStr);
        editor.commit();
    }

    void readNetworkPreference() {
        // Reads only values already activated in Remote Config, and getLong gives 0 for a key with
        // no value. The ad caps are not read here and keep their App constants.
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        nativeAdProbabilityAdMob    = (int)firebaseRemoteConfig.getLong("native_ad_prob_admob");
        nativeAdProbabilityNend     = (int)firebaseRemoteConfig.getLong("native_ad_prob_nend");
        nativeAdProbabilityTenkiDB  = (int)firebaseRemoteConfig.getLong("native_ad_prob_tenkidb");
        nativeAdProbabilityMyKura   = (int)firebaseRemoteConfig.getLong("native_ad_prob_mykura");
        nativeAdProbabilityAudible    = (int)firebaseRemoteConfig.getLong("native_ad_prob_audible");
        nativeAdSkip = (int)firebaseRemoteConfig.getLong("native_ad_skip");
    }

    ///////////////////////////////
    //
    //  daily
    //
    ///////////////////////////////

    static class TvProgram {
        /**
         * One list row: a program, or a divider or one of five ad kinds when the matching flag is
         * set. Gson serialises every field.
         */
        String title = "";
        String channel = "";
        boolean isDivider = false;
        boolean isNendAd    = false;
        boolean isAdMobAd   = false;
        boolean isTenkiDBAd = false;
        boolean isMykuraAd  = false;
        boolean isAudibleAd = false;
        KeywordItem keywordItem = new KeywordItem();
        String summary = "";
        String detail = "";
        String link = "";
        String dow = "";
        int month = 0;
        int day = 0;
        int hour = 0;
        int min = 0;
        int fhour = 0;
        int fmin = 0;
        String date(){
            // Minutes are zero-padded but hours are not: month 3, day 15, 土, 6:05 to 21:54 gives
            // "3/15(土) 6:05～21:54".
            String min_ = String.format("%1$02d", min);
            String fmin_ = String.format("%1$02d", fmin);
            return month + "/" + day + "(" + dow + ") " + hour + ":" + min_ + "～" + fhour + ":" + fmin_;
        }
        String divider(){
            return month + " / " + day + " (" + dow + ")";
        }
        /**
         * now.get(MONTH) is 0-based while month is 1-based, so the year moves forward only when
         * the program's month is two or more months before the current one. Viewed in December
         * (11), a January program (1) moves to next year, and a November program (11) does not.
         */
        long getStartInMillis() {
            Calendar target = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            target.set(Calendar.MONTH,  month-1);
            target.set(Calendar.DATE,   day);
            target.set(Calendar.HOUR_OF_DAY, hour);
            target.set(Calendar.MINUTE, min);
            target.set(Calendar.SECOND, 0);
            target.set(Calendar.MILLISECOND, 0);
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            if (now.get(Calendar.MONTH) > month) {
                target.add(Calendar.YEAR, 1);
            }
            return target.getTimeInMillis();
        }
        long getFinishInMillis() {
            Calendar target = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            target.set(Calendar.MONTH, month-1);
            target.set(Calendar.DATE, day);
            target.set(Calendar.HOUR_OF_DAY, fhour);
            target.set(Calendar.MINUTE, fmin);
            target.set(Calendar.SECOND, 0);
            target.set(Calendar.MILLISECOND, 0);
            // A start hour after the end hour means the program ends the next day; 23:30 to 0:30
            // ends on the following date.
            if (hour > fhour) {
                target.add(Calendar.DATE, 1);
            }
            // The year follows the start's month, as in getStartInMillis, so an end rolled past
            // December 31 into January is not moved one more year.
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            if (now.get(Calendar.MONTH) > month) {
                target.add(Calendar.YEAR, 1);
            }
            return target.getTimeInMillis();
        }
        boolean isProgram(){
            // True only when none of the six row-kind flags is set.
            return !isDivider && !isNendAd && !isAdMobAd && !isTenkiDBAd && !isMykuraAd && !isAudibleAd;
        }
    }

    /**
     * Aims at daily_time:00 Tokyo time, shifted by a random -50 to +50 minutes. It moves to
     * tomorrow if the current hour is at or past daily_time, or is the hour before with a non-zero
     * minute. Otherwise the current time is at most one hour before daily_time, so the earliest
     * shifted time, 50 minutes before it, is still later than now: at 5:00 with daily_time 6 it is
     * 5:10. The intent is the same on every call, so a new alarm replaces the old one and cancel
     * removes it.
     */
    void regDaily() {
        Intent intent = new Intent(context, StartupReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        //設定時刻を決定 minuteは0固定だが乱数で±50分ほどずらす
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        int now_hour = calendar.get(Calendar.HOUR_OF_DAY);
        int now_min = calendar.get(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, daily_time);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        if (now_hour == daily_time - 1) {
            if (now_min > 0) {
                calendar.add(Calendar.DATE, 1);
            }
        } else if (now_hour >= daily_time) {
            calendar.add(Calendar.DATE, 1);
        }
        Random rnd = new Random();
        // nextInt(101) returns 0 to 100 inclusive, giving -50 to +50.
        int dm = rnd.nextInt(101) - 50;     // 0から100の乱数でマイナス50からプラス50に
        calendar.add(Calendar.MINUTE, dm);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(daily) {
            // RTC_WAKEUP wakes the device, and repeating alarms are inexact from API 19.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    //指定時刻から24時間以内に始まる番組の件数とキーワードをまとめる
    static ArrayList<String> upcoming(ArrayList<TvProgram> tvProgramList, int hour) {
        // The window starts at the given hour today, or tomorrow if that hour has passed, and runs
        // 24 hours. clear() zeroes minutes on both calendars, so differences are whole hours. With
        // hour 6 at 7:30 on 3/15 the window starts 3/16 6:00; a 3/17 5:00 program (diff 23) counts
        // and a 3/17 6:00 program (diff 24) does not. An empty list is returned when nothing
        // matches, else the title line and the keyword line.
        TreeSet<String> accum = new TreeSet<String>();
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        Calendar target = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        Calendar tvtarget = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        // The empty first slot aligns with Calendar.DAY_OF_WEEK, which numbers Sunday as 1.
        String[] dow = {"", "日", "月" ,"火", "水", "木", "金", "土"};
        target.clear();
        target.set(Calendar.YEAR, now.get(Calendar.YEAR));
        target.set(Calendar.MONTH, now.get(Calendar.MONTH));
        target.set(Calendar.DATE, now.get(Calendar.DATE));
        target.set(Calendar.HOUR_OF_DAY, hour);
        //指定時刻をすぎた場合は翌日にする
        if (now.get(Calendar.HOUR_OF_DAY) >= hour) {
            target.add(Calendar.DATE, 1);
        }

        String title;
        String keywords;
        int count = 0;
        for (TvProgram tvp: tvProgramList) {
            if (! tvp.isProgram()) {
                continue;
            }
            tvtarget.clear();
            // A January program seen in December belongs to next year.
            if (now.get(Calendar.MONTH) == Calendar.DECEMBER && tvp.month == 1) {
                tvtarget.set(Calendar.YEAR, now.get(Calendar.YEAR) + 1);
            } else {
                tvtarget.set(Calendar.YEAR, now.get(Calendar.YEAR));
            }
            tvtarget.set(Calendar.MONTH, tvp.month-1);
            tvtarget.set(Calendar.DATE, tvp.day);
            tvtarget.set(Calendar.HOUR_OF_DAY, tvp.hour);
            long diff = (tvtarget.getTimeInMillis() - target.getTimeInMillis()) / 1000 / 60 / 60;
            if (0 <= diff && 24 > diff ) {
                // count counts programs while the set merges keywords, so two programs for one
                // keyword give "2個の番組" with one keyword.
                accum.add(tvp.keywordItem.keyword);
                count++;
            }
        }
        ArrayList<String> titleAccum = new ArrayList<>();
        if (accum.size() == 0) {
            return titleAccum;
        }
        title = target.get(Calendar.MONTH) + 1 + "/" + target.get(Calendar.DATE) + "(" + dow[target.get(Calendar.DAY_OF_WEEK)] + ") " + count + "個の番組";
        // TreeSet prints sorted as "[a, b]", and removing the brackets leaves "a, b".
        keywords = accum.toString();
        keywords = Pattern.compile("\\[").matcher(keywords).replaceAll("");
        keywords = Pattern.compile("\\]").matcher(keywords).replaceAll("");
        titleAccum.add(title);
        titleAccum.add(keywords);
        return titleAccum;
    }

    /////////////////////
    //
    //  テストスタブ
    //
    /////////////////////

    String getbodyFile(String filename) {
        // Rejoins the file's lines with CRLF, the break the parsers split on, so a saved page can
        // be fed to html2TvProgramList or httpGetDetail. An IOException is printed and whatever
        // was read so far is returned.
        String body = "";
        try {
            File file = new File(filename);
            FileReader filereader = new FileReader(file);
            BufferedReader bufferedreader = new BufferedReader(filereader);
            try {
                String line;
                while ( (line = bufferedreader.readLine()) != null) {
                    body += line + "\r\n";
                }
            } finally {
                bufferedreader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body;
    }

    ///////////////////////////////
    //
    //  セッティング定数
    //
    ///////////////////////////////

    // preference /////////////////////////////////////////////
    static final String PREFNAME                = "preference";
    /**
     * Keys within the SharedPreferences file named PREFNAME; PREFKEY_KEYWORD is the older
     * string-set key, read only when the JSON keyword list is absent.
     */
    static final String PREFKEY_REGION_INDEX            = "prefkey_region_index";
    static final String PREFKEY_KEYWORD                 = "prefkey_keyword";
    static final String PREFKEY_PLATFORM_G              = "prefkey_platform_g";
    static final String PREFKEY_PLATFORM_BS             = "prefkey_platform_bs";
    static final String PREFKEY_PLATFORM_SKY            = "prefkey_platform_sky";
    static final String PREFKEY_DAILY                   = "prefkey_daily";
    static final String PREFKEY_DAILY_TIME_INDEX        = "prefkey_daily_time_index";
    static final String PREFKEY_TVPROGRAM_LIST          = "prefkey_tvprogram_list";
    static final String PREFKEY_NOTIFY                  = "prefkey_notify";
    static final String PREFKEY_KEYWORDLIST             = "prefkey_keywordlist";
    static final String PREFKEY_HIDE_FILTER_LIST        = "prefkey_hide_filter_list";
    static final String PREFKEY_DIVIDER_BACKGROUND_COLOR    = "prefkey_divider_background_color";
    static final String PREFKEY_DIVIDER_TEXT_COLOR          = "prefkey_divider_text_color";

    //search resource /////////////////////////////////////////////
    static final int SEARCH_SUCCESS = 0;
    /**
     * search() returns 0 on success, 1 when keywordList is empty, and 2 when any page fetch or
     * date parse fails.
     */
    static final int SEARCH_NO_KEYWORD = 1;
    static final int SEARCH_SERVER_ERROR = 2;

    //default /////////////////////////////////////////////////////////////
    static final int PREF_DEFAULT_REGION_INDEX                    = 18;
    /**
     * Applied only when a key is absent, and used as field initial values before readPref runs;
     * daily time index 0 selects hour 6.
     */
    static final boolean PREF_DEFAULT_PLATFORM_G                  = true;   //地上波
    static final boolean PREF_DEFAULT_PLATFORM_BS                 = false;  //BS
    static final boolean PREF_DEFAULT_PLATFORM_SKY                = false;
    static final boolean PREF_DEFAULT_DAILY                       = true;   //dailyON
    static final int PREF_DEFAULT_DAILY_TIME_INDEX                = 0;      //最初は朝6時
    /**
     * Color.rgb packs an opaque ARGB int with alpha 255.
     */
    static final int DIVIDER_DEFAULT_BACKGROUND_COLOR = Color.rgb(0, 191, 165);
    static final int DIVIDER_DEFAULT_TEXT_COLOR = Color.WHITE;

    //region code
    static final String[] REGION_ARRAY = {
            "10", "11", "12", "13", "14", "15", "16", "22", "20",
            "17", "18", "19", "21", "26", "28", "25", "29",
            "27", "23", "24", "31", "32", "30", "37", "34",
            "36", "39", "35", "33", "38", "45", "41", "40",
            "42", "44", "43", "49", "48", "47", "46", "50",
            "53", "52", "51", "54", "55", "61", "57", "56",
            "60", "59", "58", "62"};

    //daily time
    static final int[] DAILY_TIME_ARRAY = {6, 12, 16, 19};
}
