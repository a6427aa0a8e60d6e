/*
 * Shows the saved search keywords in a ListView and lets the user add, delete, recolor, copy and
 * share them, storing the list in SharedPreferences through TvSearch helpers. keywordList is the
 * shared state: readPref replaces it with the stored list, and every editing dialog changes it,
 * then calls writePref and adapter.notifyDataSetChanged so storage and the screen stay in step.
 * Row selection lives in the ListView's checked positions, which are read as indices into
 * keywordList, so checks are cleared whenever rows are inserted or removed. The action methods use
 * lvKeyword and getActivity, so they rely on onCreateView having run.
 */
package jp.gr.java_conf.tvikkatsu;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class KeywordFragment extends Fragment {
    /**
     * Callback the host activity may implement to show short status messages; onAttach picks it up
     * by casting the context.
     */
    public interface Listener {
        void showMessage(String str);
    }

    /**
     * Backing list for the adapter; readPref swaps in a new list object, which the adapter sees
     * because it reads this field on every call.
     */
    private ArrayList<TvSearch.KeywordItem> keywordList = new ArrayList<TvSearch.KeywordItem>();

    private KeywordAdapter adapter = new KeywordAdapter();
    private App app;
    private ListView lvKeyword;
    private LayoutInflater li;
    /**
     * Stays null when the host does not implement Listener, so every message call checks it first
     * and otherwise shows nothing.
     */
    private Listener mListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        li = inflater;

        View view = inflater.inflate(R.layout.fragment_keyword, container, false);

        lvKeyword = (ListView) view.findViewById(R.id.listView_Keyword);
        lvKeyword.setAdapter(adapter);
        lvKeyword.setOnItemClickListener(listOnItemClickListener);

        // Runs after setAdapter so the reload also refreshes the rows; each new view reloads from
        // storage.
        readPref();

        // An empty stored list opens the add dialog at once, so the user is prompted for a first
        // keyword.
        if(keywordList.size() == 0) {
            add();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without Listener throws here; the exception is swallowed and messages are simply
        // not shown.
        try {
            mListener = (Listener)context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    void readPref() {
        SharedPreferences pref = getActivity().getSharedPreferences(TvSearch.PREFNAME, Context.MODE_PRIVATE);
        // Replaces the in-memory list with the stored one rather than merging into it.
        keywordList = TvSearch.readPrefKeywordList(pref);
        adapter.notifyDataSetChanged();
    }

    void writePref() {
        SharedPreferences pref = getActivity().getSharedPreferences(TvSearch.PREFNAME, Context.MODE_PRIVATE);
        TvSearch.writePrefKeywordList(pref, keywordList);
    }

    void add() {
        final EditText et = new EditText(getActivity());
        et.setHint("タイトルや出演者などのキーワードを入力して下さい\n複数追加するには改行で区切って下さい\n空白で区切って指定すると両方とも含む番組がヒットします");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the dialog closes only through its OK or cancel button.
        builder.setCancelable(false);
        builder.setTitle("キーワード追加");
        builder.setView(et);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Each input line is a separate keyword; for example "  foo   bar \n\n baz" yields
                // "foo bar" and "baz", and the blank line is dropped.
                String[] element = et.getText().toString().split("\n");

                for(String e : element) {
                    String keyword = e;
                    // Lines made only of whitespace, including empty ones, are skipped.
                    if(!Pattern.compile("^\\s*$").matcher(keyword).find()) {
                        // trim and collapse inner whitespace to a single space
                        keyword = Pattern.compile("^\\s+").matcher(keyword).replaceAll("");
                        keyword = Pattern.compile("\\s+$").matcher(keyword).replaceAll("");
                        keyword = Pattern.compile("\\s+").matcher(keyword).replaceAll(" ");
                        // The check runs against the list as already extended by earlier lines of
                        // the same input.
                        if(TvSearch.isNewKeyword(keyword, keywordList)) {
                            keywordList.add(new TvSearch.KeywordItem(keyword));
                            // Sorting after each insert keeps the list ordered, but it moves
                            // positions, which is why checks are cleared below.
                            TvSearch.sortKeywordList(keywordList);
                        }
                    }
                }
                // Saved even when no line was added.
                writePref();
                adapter.notifyDataSetChanged();
                // Old checked indices could point at different keywords after insertion and
                // sorting, so all checks are dropped.
                checkAll(false);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void clear() {
        // With nothing stored, only a message is shown and no confirmation dialog opens.
        if(keywordList.size() == 0) {
            if(mListener != null) {
                mListener.showMessage("登録されているキーワードがありません");
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("キーワードの削除");
        builder.setMessage("全ての登録済みキーワードを削除してよろしいですか？");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                keywordList.clear();
                writePref();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void copy() {
        if(keywordList.size() == 0) {
            if(mListener != null) {
                mListener.showMessage("登録されているキーワードがありません");
            }
            return;
        }
        // Each keyword is followed by a newline, so ["a","b"] becomes "a\nb\n", including a
        // trailing newline.
        String str = "";
        for(TvSearch.KeywordItem k : keywordList) {
            str += k.keyword + "\n";
        }
        ClipData cd = new ClipData(
                new ClipDescription("text_data", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}),
                new ClipData.Item(str));
        ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(cd);

        if(mListener != null) {
            mListener.showMessage("キーワードをクリップボードにコピーしました");
        }
    }

    void share() {
        if(keywordList.size() == 0) {
            if(mListener != null) {
                mListener.showMessage("登録されているキーワードがありません");
            }
            return;
        }

        // Builds the same newline-terminated text as copy and hands it to any app that accepts
        // ACTION_SEND plain text.
        String str = "";
        for(TvSearch.KeywordItem k : keywordList) {
            str += k.keyword + "\n";
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, str);
        startActivity(intent);
    }

    void checkAll(boolean check) {
        // The ListView count equals the adapter count, which is keywordList.size().
        for(int i = 0 ; i  < lvKeyword.getCount() ; i++) {
            lvKeyword.setItemChecked(i, check);
        }
    }

    void delete() {
        // isChecked reports the reason itself, so this just stops.
        if(!isChecked()) {
            return;
        }
        // Kept by reference and read only when OK is pressed.
        final SparseBooleanArray checkedPositions = lvKeyword.getCheckedItemPositions();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("キーワードの削除");
        builder.setMessage("選択されているキーワードを削除してよろしいですか？");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Removing from the end keeps lower indices valid; with rows 1 and 3 checked, row
                // 3 goes first, whereas ascending order would remove 1 and then hit the old row 4
                // at index 3.
                for(int i = keywordList.size() - 1 ; i >= 0  ; i--) {
                    if(checkedPositions.get(i)) {
                        keywordList.remove(i);
                    }
                }
                // Surviving rows have shifted up, so leftover checks would mark the wrong
                // keywords.
                checkAll(false);
                writePref();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Applies one picked color to every checked row; checks are kept afterwards so the same
     * selection can then get a text color.
     */
    void setBackgroundColor() {
        if(!isChecked()) {
            return;
        }
        final SparseBooleanArray checkedPositions = lvKeyword.getCheckedItemPositions();

        // The callback may run more than once while the dialog is open; each call recolors the
        // checked rows, saves and redraws.
        final ColorMatrixDialog dialog = new ColorMatrixDialog(getActivity(), new ColorMatrixDialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                for(int i = keywordList.size() - 1 ; i >= 0  ; i--) {
                    if(checkedPositions.get(i)) {
                        keywordList.get(i).backgroundColor = color;
                    }
                }
                writePref();
                adapter.notifyDataSetChanged();
                return;
            }
        });
        dialog.setTitle("背景色の選択");
        dialog.show();
        return;
    }

    /**
     * Same flow as setBackgroundColor, but it sets the text color of the checked rows.
     */
    void setTextColor() {
        if(!isChecked()) {
            return;
        }
        final SparseBooleanArray checkedPositions = lvKeyword.getCheckedItemPositions();

        final ColorMatrixDialog dialog = new ColorMatrixDialog(getActivity(), new ColorMatrixDialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                for(int i = keywordList.size() - 1 ; i >= 0  ; i--) {
                    if(checkedPositions.get(i)) {
                        keywordList.get(i).textColor = color;
                    }

                }
                writePref();
                adapter.notifyDataSetChanged();
                return;
            }
        });
        dialog.setTitle("文字色の選択");
        dialog.show();
        return;
    }

    /**
     * Returns true only when the list is non-empty and at least one index below its size is
     * checked; otherwise it sends the matching message and returns false.
     */
    boolean isChecked() {
        if(keywordList.size() == 0) {
            if(mListener != null) {
                mListener.showMessage("登録されているキーワードがありません");
            }
            return false;
        }

        int count = 0;
        SparseBooleanArray checkedItemPositions = lvKeyword.getCheckedItemPositions();
        // Only indices inside the list are counted, so a stale check past the end does not count.
        for(int i = 0 ; i < keywordList.size() ; i++) {
            if(checkedItemPositions.get(i)) {
                count++;
            }
        }

        if(count == 0) {
            if(mListener != null) {
                mListener.showMessage("選択されている項目がありません");
            }
            return false;
        }

        return true;
    }

    /**
     * Tapping a row offers to delete just that keyword; position is captured for the confirm
     * button.
     */
    AdapterView.OnItemClickListener listOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            TvSearch.KeywordItem keywordItem = keywordList.get(position);
            final String str = keywordItem.keyword;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setCancelable(false);
            builder.setTitle("キーワード削除");
            builder.setMessage("登録されているキーワード 「" + str + "」 を削除しますか？");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Checks are cleared before removal because every later row moves up one
                    // position.
                    checkAll(false);
                    keywordList.remove(position);
                    writePref();
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Reads keywordList directly on each call, so notifyDataSetChanged is enough after any change
     * or list swap.
     */
    private class KeywordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return keywordList.size();
        }

        @Override
        public Object getItem(int position) {
            return keywordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the positions, so they change whenever rows are inserted or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater l = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = convertView;
            // Reuses a recycled row when one is given and inflates a new one only otherwise.
            if (view == null) {
                view = l.inflate(R.layout.keyword_list_row, null);
            }

            TextView tvKeyword = (TextView) view.findViewById(R.id.textView_Keyword);
            tvKeyword.setText(keywordList.get(position).keyword);

            // This TextView shows both stored colors at once, acting as a preview of how the
            // keyword is highlighted.
            TextView tvColor = (TextView) view.findViewById(R.id.textView_Color);
            tvColor.setBackgroundColor(keywordList.get(position).backgroundColor);
            tvColor.setTextColor(keywordList.get(position).textColor);
            return view;
        }
    }
}
