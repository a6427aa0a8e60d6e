/*
 * Screen for editing exclusion words. The editing happens in HideFilterFragment, inside a
 * navigation drawer. onCreate inflates the drawer, inserts this screen's layout as its first
 * child, and wires the toolbar toggle and navigation menu. It then looks up the fragment and shows
 * the help dialog once, tracked by a flag in the TvSearch.PREFNAME preferences. If the screen was
 * started with ARG_ADD_WORD, that word is passed to the fragment's add. Options menu items forward
 * to fragment methods, and the fragment reports back through showMessage as a Snackbar. Choosing a
 * drawer item finishes this activity and starts the chosen screen.
 */
package jp.gr.java_conf.tvikkatsu;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

/**
 * 除外フィルタ編集画面
 */
public class HideFilterActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,HideFilterFragment.Listener
{
    /// パブリック定数
    final static String ARG_ADD_WORD = "arg_add_word";
    /**
     * Stored in the TvSearch.PREFNAME file; once it is true, onCreate no longer opens the help
     * dialog by itself.
     */
    final static String PREFKEY_HELP_DIALOG_DONE = "prefkey_help_dialog_done";

    /// コンテキストメニューっぽく使う定数
    private static final int MENU_ADD = Menu.FIRST;
    /**
     * Distinct IDs from Menu.FIRST upward, created in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_COPY = Menu.FIRST + 1;
    private static final int MENU_SHARE = Menu.FIRST + 2;
    private static final int MENU_CHECKALL = Menu.FIRST + 3;
    private static final int MENU_UNCHECKALL = Menu.FIRST + 4;
    private static final int MENU_DELETE = Menu.FIRST + 5;
    private static final int MENU_HELP = Menu.FIRST + 6;

    /// グローバルデータ用
    private App app;

    /// 各種View
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private HideFilterFragment hideFilterFragment;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Activity生成
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // グローバルデータを取得
        app = (App) getApplication();
        setContentView(R.layout.drawer);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Inflated against the drawer without attaching, so the drawer's own LayoutParams can be
        // given below. Index 0 makes it the first child, which DrawerLayout treats as main content
        // beneath the sliding panel.
        coordinatorLayout = (CoordinatorLayout)LayoutInflater.from(this).inflate(R.layout.activity_hide_filter, drawer,false);
        drawer.addView(coordinatorLayout,0, new DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.MATCH_PARENT,
                DrawerLayout.LayoutParams.MATCH_PARENT));
        // findViewById searches the whole window content, including the layout just added to the
        // drawer.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,drawer,toolbar, R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        drawer.setDrawerListener(drawerToggle);
        // syncState makes the toolbar's drawer indicator match the drawer's current open or closed
        // state.
        drawerToggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The fragment comes from the layout; add() just below and every menu action depend on
        // this lookup finding it.
        hideFilterFragment = (HideFilterFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_HideFilter);

        // 初めてであれば説明ダイアログを表示する
        SharedPreferences pref = getSharedPreferences(TvSearch.PREFNAME,MODE_PRIVATE);
        if (!pref.getBoolean(PREFKEY_HELP_DIALOG_DONE,false)) {
            // The flag is written synchronously with commit before the dialog opens, so the dialog
            // appears only once even if the screen is left while it is open.
            pref.edit().putBoolean(PREFKEY_HELP_DIALOG_DONE,true).commit();
            showHelpDialog();
        }

        Intent intent = getIntent();
        // The extra is absent on a normal start, so nothing is added; when present, its word goes
        // to the fragment, whereas MENU_ADD passes an empty string.
        final String arg_add_word = intent.getStringExtra(ARG_ADD_WORD);
        if (arg_add_word != null) {
            hideFilterFragment.add(arg_add_word);
        }
    }

    /**
     * Activity開始
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, keeping this screen's drawer entry checked.
        navigationView.getMenu().findItem(R.id.navigation_hide_filter).setChecked(true);

    }

    /**
     * Activityメニュー生成
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All items share order 0, so they appear in the order they are added.
        MenuItem addItem = menu.add(0,MENU_ADD,0,"追加");
        MenuItem deleteItem = menu.add(0,MENU_DELETE,0,"削除");
        menu.add(0,MENU_CHECKALL,0,"全て選択");
        menu.add(0,MENU_UNCHECKALL,0,"選択解除");
        menu.add(0,MENU_COPY,0,"コピー");
        menu.add(0,MENU_SHARE,0,"共有");
        menu.add(0,MENU_HELP,0,"使い方");

        addItem.setIcon(R.drawable.ic_add_circle_white_24dp);
        // Only add and delete get icons and may sit in the action bar when there is room; the rest
        // stay in the overflow menu.
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        deleteItem.setIcon(R.drawable.ic_delete_white_24dp);
        deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    /**
     * Activityメニュー選択
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case MENU_ADD:
                // 追加の判定
                hideFilterFragment.add("");
                break;
            case MENU_COPY:
                hideFilterFragment.copy();
                break;
            case MENU_SHARE:
                hideFilterFragment.share();
                break;
            case MENU_CHECKALL:
                hideFilterFragment.checkAll(true);
                break;
            case MENU_UNCHECKALL:
                hideFilterFragment.checkAll(false);
                break;
            case MENU_DELETE:
                // 削除
                hideFilterFragment.delete();
                break;
            case MENU_HELP:
                showHelpDialog();
                break;
        }
        // Returns true for every ID, including ones not matched above.
        return true;
    }

    /**
     * NavigationDrawerのメニュー選択処理
     * {@inheritDoc}
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // finish() runs before the new screen starts, so this activity leaves the back stack;
        // choosing this same screen starts a fresh instance.
        finish();
        switch (menuItem.getItemId()) {
            case R.id.navigation_keyword:
                Intent intent = new Intent(HideFilterActivity.this,KeywordActivity.class);
                startActivity(intent);
                break;
            case R.id.navigation_hide_filter:
                intent = new Intent(HideFilterActivity.this,HideFilterActivity.class);
                startActivity(intent);
                break;
            case R.id.navigation_setting:
                intent = new Intent(HideFilterActivity.this,SettingActivity.class);
                startActivity(intent);
                break;
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Backキー処理
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a closed drawer lets the activity handle back
        // normally.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * メッセージを表示する
     * @param message メッセージ
     */
    @Override
    public void showMessage(String message) {
        // The empty action handler is enough because tapping a Snackbar action dismisses it.
        Snackbar.make(coordinatorLayout,message,Snackbar.LENGTH_SHORT).setAction("閉じる",new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }).show();
    }

    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back and outside touches do not close the dialog; only the neutral button does.
        builder.setCancelable(false);
        builder.setTitle("使い方");
        builder.setMessage(
                "除外フィルタとは、興味のない番組や見られないチャンネルの番組がたくさん検索結果に表示されてしまう時のための機能です。\n\n" +
                        "「除外ワード」を登録しておくと、番組タイトル、もしくはチャンネルにそのワードが含まれていると、検索結果から除外されます。\n\n" +
                        "「番組検索」画面において長押しする事でも登録することができます。\n\n" +
                        "次回検索時から結果が除外されます。英数字とスペースは全角/半角を区別しません。その他の文字は全角/半角を区別します。"
        );
        builder.setNeutralButton("閉じる", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
