/*
 * Shows the programmes a TvSearch holds in a ListView, under day dividers. When the view is
 * created it loads the saved settings and the saved programme list and displays them at once.
 * search() re-runs the query on a worker thread and posts showListRunnable to the main-thread
 * handler twice: once after search() succeeds and once after detail() has filled in the rest. Each
 * showList copies tvSearch.tvProgramList into tvProgramList. The adapter and both click listeners
 * read that copy by position. A missing keyword list is handed to the host activity through
 * Listener, and a server error becomes a toast.
 */
package jp.gr.java_conf.tvikkatsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The programme list of the 番組検索 screen: the results of the last search, under day dividers.
 * A search runs off the main thread; the list is shown as soon as the programmes are found and
 * again once their summaries and details have been fetched.
 */
public class ResultFragment extends Fragment {
    /**
     * Implemented by the host activity, which onAttach keeps. search() calls startKeywordSetting
     * on the main thread when the search reports no keywords.
     */
    public interface Listener {
        void startKeywordSetting();
    }

    /**
     * Created in onCreateView, so search() and the adapter rely on the view having been created
     * first. It holds the settings, the divider colours and the current result list.
     */
    private TvSearch tvSearch;
    /**
     * The adapter's own copy, replaced only on the main thread: TvSearch clears its old list when
     * a search ends.
     */
    private ArrayList<TvSearch.TvProgram> tvProgramList = new ArrayList<TvSearch.TvProgram>();
    private ResultAdapter adapter = new ResultAdapter();
    private ListView lvResult;
    /**
     * Stays null when the context does not implement Listener, which is why the no-keyword branch
     * checks it.
     */
    private Listener mListener = null;
    /**
     * Bound to the main looper, so posted runnables update views and tvProgramList on the UI
     * thread and never on the search thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result, container, false);

        lvResult = (ListView) view.findViewById(R.id.listView_Result);
        lvResult.setAdapter(adapter);
        lvResult.setOnItemClickListener(listOnItemClickListener);
        lvResult.setOnItemLongClickListener(listOnItemLongClickListener);

        // 前回の検索結果を表示する
        tvSearch = new TvSearch(getActivity());
        // readPref loads settings, including the divider colours the adapter uses.
        // readPrefTvProgramList loads the list saved by an earlier search, and showList copies it
        // so those results appear before any refresh.
        tvSearch.readPref();
        tvSearch.readPrefTvProgramList();
        showList();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A ClassCastException is swallowed and mListener stays null, so a host without Listener
        // just gets no hand-off to the keyword screen.
        try {
            mListener = (Listener) context;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Does nothing while a search or its detail fetch is running.
     */
    void search() {
        if (!tvSearch.getReady()) {
            return;
        }
        // search() and detail() fetch from the server, so they run here. Their results reach the
        // UI only through handler posts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Settings are re-read on every search, so changes made on the settings screen
                // since the view was created take effect.
                tvSearch.readPref();
                int result = tvSearch.search();
                if (result == TvSearch.SEARCH_SUCCESS) {
                    // The first post shows the programmes as soon as they are found. detail() then
                    // runs on this same worker thread, and the second post redraws the rows with
                    // the fetched summaries and details.
                    handler.post(showListRunnable);
                    // 詳細な情報を読み取る
                    tvSearch.detail();
                    handler.post(showListRunnable);
                } else if (result == TvSearch.SEARCH_NO_KEYWORD) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached from its activity by the time
                            // this runnable runs.
                            if (mListener != null) {
                                mListener.startKeywordSetting();
                            }
                        }
                    });
                } else if (result == TvSearch.SEARCH_SERVER_ERROR) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getActivity() is null if the fragment was detached while the search
                            // ran; then no toast is shown.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "サーバーへの接続に失敗しました", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private final Runnable showListRunnable = new Runnable() {
        @Override
        public void run() {
            showList();
        }
    };

    private void showList() {
        // Must run on the main thread. Replacing the copy and calling notifyDataSetChanged
        // together keep getCount and getView reading the same list.
        tvProgramList = new ArrayList<TvSearch.TvProgram>(tvSearch.tvProgramList);
        adapter.notifyDataSetChanged();
    }

    /**
     * A tap hands the programme to the calendar.
     */
    AdapterView.OnItemClickListener listOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows for which isProgram() is false, the day dividers among them, are not turned
            // into events.
            TvSearch.TvProgram tvp = tvProgramList.get(position);
            if (!tvp.isProgram()) {
                return;
            }
            // ACTION_INSERT on the events URI opens the calendar's new-event editor filled with
            // the title, times and description; nothing is stored until the user saves there.
            Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
            intent.putExtra(CalendarContract.Events.TITLE, tvp.title);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, tvp.getStartInMillis());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, tvp.getFinishInMillis());
            intent.putExtra(CalendarContract.Events.DESCRIPTION, tvp.detail);
            startActivity(intent);
        }
    };

    /**
     * A long press offers the programme's title as a hide filter word.
     */
    AdapterView.OnItemLongClickListener listOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            TvSearch.TvProgram tvp = tvProgramList.get(position);
            if (!tvp.isProgram()) {
                // Returning false reports the long press as not handled.
                return false;
            }
            Intent intent = new Intent(getActivity(), HideFilterActivity.class);
            intent.putExtra(HideFilterActivity.ARG_ADD_WORD, tvp.title);
            startActivity(intent);
            return true;
        }
    };

    /**
     * Reads tvProgramList by position, so it is only valid on the main thread after showList has
     * replaced the list.
     */
    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tvProgramList.size();
        }

        @Override
        public Object getItem(int position) {
            return tvProgramList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Calls getActivity() for every row, so the fragment must be attached while the list
            // draws.
            LayoutInflater l = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = convertView;
            if (view == null) {
                // Rows are reused through convertView, so every visibility, text and colour below
                // is set on each call to clear what an earlier row left.
                view = l.inflate(R.layout.result_list_row, null);
            }
            TvSearch.TvProgram tvp = tvProgramList.get(position);

            // 区切り線
            TextView tvDivider = (TextView) view.findViewById(R.id.textView_Divider);
            // A row shows either its divider or its programme. The divider text is visible only
            // when isDivider is set, and its colours come from settings.
            tvDivider.setVisibility(tvp.isDivider ? View.VISIBLE : View.GONE);
            tvDivider.setText(tvp.divider());
            tvDivider.setBackgroundColor(tvSearch.dividerBackgroundColor);
            tvDivider.setTextColor(tvSearch.dividerTextColor);

            // 番組 (広告の行は空)
            View llProgram = view.findViewById(R.id.linearLayout_Program);
            llProgram.setVisibility(tvp.isProgram() ? View.VISIBLE : View.GONE);
            // Each programme row takes its colours from the KeywordItem that found it, so all
            // matches of one keyword share the colours chosen on the keyword screen.
            llProgram.setBackgroundColor(tvp.keywordItem.backgroundColor);
            // ids and texts are parallel arrays: texts[i] goes into the TextView with ids[i], and
            // all five get the keyword's text colour.
            int[] ids = {R.id.textView_Date, R.id.textView_Title, R.id.textView_Channel, R.id.textView_Summary, R.id.textView_Detail};
            String[] texts = {tvp.date(), tvp.title, tvp.channel, tvp.summary, tvp.detail};
            for (int i = 0; i < ids.length; i++) {
                TextView tv = (TextView) view.findViewById(ids[i]);
                tv.setText(texts[i]);
                tv.setTextColor(tvp.keywordItem.textColor);
            }
            return view;
        }
    }
}
