/*
 * Keeps a list of hide-filter words in memory, shows it in a ListView through an inner adapter,
 * and lets the host activity drive add, clear, copy, share, select-all and delete actions on it.
 * The list is loaded from SharedPreferences in onCreateView, and each change made through a dialog
 * is written back with writePref before the adapter is told to redraw. The adapter holds no data
 * of its own and reads the same list field, so replacing or editing the field and then calling
 * notifyDataSetChanged keeps the view in step. Row selection lives in the ListView's checked
 * positions, which delete and isChecked map back onto list indexes. User messages go through the
 * host's Listener and are dropped when the host does not implement it.
 */
package jp.gr.java_conf.tvikkatsu;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class HideFilterFragment extends Fragment
{
    private App app;
    private LayoutInflater li;

    /**
     * Indexes in this list are the adapter positions and also the ListView's checked positions;
     * add re-sorts it after each insertion.
     */
    private ArrayList<TvSearch.HideFilterItem> hideFilterList = new ArrayList<TvSearch.HideFilterItem>();
    private HideFilterAdapter adapter = new HideFilterAdapter();
    /**
     * Stays null when the host is not a Listener, so each showMessage call below is guarded.
     */
    private Listener mListener = null;

    private ListView lvHideFilter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        li = inflater;

        View view = inflater.inflate(R.layout.fragment_hide_filter, container, false);

        lvHideFilter = (ListView) view.findViewById(R.id.listView_HideFilter);
        lvHideFilter.setAdapter(adapter);

        // Rereads the saved list every time the view is created, after the adapter is attached so
        // the notify reaches the ListView.
        readPref();

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // A failed cast is swallowed and leaves mListener null instead of crashing the attach.
            mListener = (Listener) context;
        }
        catch (ClassCastException e)
        {
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    void readPref() // SharedPreferencesから除外ワードリストを読み込む
    {
        SharedPreferences pref = getActivity().getSharedPreferences(TvSearch.PREFNAME, Activity.MODE_PRIVATE);
        // Replaces the field with the returned list; the adapter reads the field on each call, so
        // the notify below is enough to show it.
        hideFilterList = TvSearch.readPrefHideFilterList(pref);
        adapter.notifyDataSetChanged();
    }

    void writePref() // SharedPreferencesへ除外ワードリストを書き込む
    {
        SharedPreferences pref = getActivity().getSharedPreferences(TvSearch.PREFNAME, Activity.MODE_PRIVATE);
        TvSearch.writePrefHideFilterList(pref, hideFilterList);
    }

    void add(final String word) // 除外ワード追加
    {
        // The prefilled word may hold several lines, and each non-blank line becomes its own
        // entry.
        final EditText input = new EditText(getActivity());
        input.setHint("検索結果から除外したいワードを入力して下さい\n番組タイトル、もしくはチャンネルに入力したワードが含まれていると、検索結果から除外されます");
        input.setText(word);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the dialog closes only through OK or the cancel button.
        builder.setCancelable(false);
        builder.setTitle("除外ワード追加");
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Example: the text "  news \n\n sports" yields "news" and "sports"; the blank
                // middle line is skipped and the outer spaces are trimmed.
                String s[] = input.getText().toString().split("\n");

                for (String str : s)
                {
                    if (Pattern.compile("^\\s*$").matcher(str).find()) // からっぽ行はスキップ
                    {
                        continue;
                    }
                    str = Pattern.compile("^\\s+").matcher(str).replaceAll(""); // 前方の空白文字を除去
                    str = Pattern.compile("\\s+$").matcher(str).replaceAll(""); // 後方の空白文字を除去

                    // Words that TvSearch.isNewHideFilter rejects are dropped, so duplicates are
                    // not added twice.
                    if (TvSearch.isNewHideFilter(str, hideFilterList))  // 重複チェック
                    {
                        hideFilterList.add(new TvSearch.HideFilterItem(str));
                        TvSearch.sortHideFilterList(hideFilterList);
                    }
                }
                // Saved once after the loop, even when no line was added.
                writePref();
                adapter.notifyDataSetChanged();
                // Sorting can move words to other positions, so old checked positions would now
                // mark different words; all checks are cleared.
                checkAll(false);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    void clear() // 除外ワード全削除
    {
        // With an empty list only a message is shown and no dialog opens.
        if (hideFilterList.size() == 0)
        {
            if (mListener != null)
            {
                mListener.showMessage("登録されている除外ワードがありません");
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("除外ワードの削除");
        builder.setMessage("全ての登録済み除外ワードを削除してよろしいですか？");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Emptying the list and then saving stores an empty list in the preferences.
                hideFilterList.clear();

                writePref();
                adapter.notifyDataSetChanged();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    void copy() // クリップボードへ除外ワードリストをコピー
    {
        if (hideFilterList.size() == 0)
        {
            if (mListener != null)
            {
                mListener.showMessage("登録されている除外ワードがありません");
            }
            return;
        }
        // One word per line with a trailing newline, e.g. ["a", "b"] gives "a\nb\n", which add can
        // read back because it splits on newlines and skips blank lines.
        String str = "";

        for (TvSearch.HideFilterItem item : hideFilterList)
        {
            str += item.word + "\n";
        }
        ClipData.Item item = new ClipData.Item(str);
        String[] mimeType = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(cd);

        if (mListener != null)
        {
            mListener.showMessage("除外ワードをクリップボードにコピーしました");
        }
    }

    void share() // 除外ワードリストを共有
    {
        if (hideFilterList.size() == 0)
        {
            if (mListener != null)
            {
                mListener.showMessage("登録されている除外ワードがありません");
            }
            return;
        }
        String str = "";

        for (TvSearch.HideFilterItem item : hideFilterList)
        {
            str += item.word + "\n";
        }
        // Hands the same newline-joined text to whichever app the user picks for plain-text
        // sending.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, str);
        startActivity(intent);
    }

    void checkAll(boolean b) // 除外ワードリストのチェックボックスを全て選択または選択解除
    {
        // The ListView count comes from the adapter, so this covers every list entry.
        for (int pos = 0; pos < lvHideFilter.getCount(); pos++)
        {
            lvHideFilter.setItemChecked(pos, b);
        }
    }

    void delete() // 除外ワードを削除
    {
        // isChecked has already shown the reason when it returns false.
        if (!isChecked())
        {
            return;
        }
        // Taken before the dialog opens and read when OK is pressed.
        final SparseBooleanArray checkedItemPositions = lvHideFilter.getCheckedItemPositions();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("除外ワードの削除");
        builder.setMessage("選択されている除外ワードを削除してよろしいですか？");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Walks from the end so each removal shifts only indexes already checked; e.g.
                // with positions 1 and 3 checked, removing 3 first leaves 1 still pointing at its
                // word.
                for (int pos = hideFilterList.size() - 1; pos >= 0; pos--)
                {
                    if (checkedItemPositions.get(pos))
                    {
                        hideFilterList.remove(pos);
                    }
                }
                // Removal moves later words up, so checks still set on old positions would land on
                // other words; all are cleared.
                checkAll(false);
                writePref();
                adapter.notifyDataSetChanged();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    boolean isChecked() // 1つ以上のチェックボックスが選択されているか否か調べる
    {
        if (hideFilterList.size() == 0)
        {
            if (mListener != null)
            {
                mListener.showMessage("登録されている除外ワードがありません");
            }
            return false;
        }
        // SparseBooleanArray.get returns false for positions it has no entry for.
        SparseBooleanArray checkedItemPositions = lvHideFilter.getCheckedItemPositions();

        int cnt = 0;
        for (int pos = 0; pos < hideFilterList.size(); pos++)
        {
            if (checkedItemPositions.get(pos))
            {
                cnt++;
            }
        }
        // Separate messages tell an empty list apart from a list with nothing selected.
        if (cnt == 0)
        {
            if (mListener != null)
            {
                mListener.showMessage("選択されている項目がありません");
            }
            return false;
        }
        return true;
    }

    private class HideFilterAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return hideFilterList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return hideFilterList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the position, matching the position-based selection above.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a row only when no recycled view is passed in, otherwise reuses it.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.hide_filter_list_row, null);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.textView_HideFilter);
            tv.setText(hideFilterList.get(position).word);

            return convertView;
        }
    }

    /**
     * Implemented by the host activity to show messages for this fragment.
     */
    public interface Listener
    {
        void showMessage(String msg);
    }
}
