/*
 * Shows the app's settings screen inside a navigation drawer and keeps each widget in step with
 * one SharedPreferences file named by TvSearch.PREFNAME. onCreate places the content in the
 * drawer, binds the widgets, loads the stored values with readPref and only then attaches the
 * listeners. Each later change calls writePref, which saves the whole widget state at once rather
 * than a single key. Changes to the daily check, its time or notify also make a TvSearch re-read
 * the preferences and call regDaily. The divider colours are held only in tvDividerColor's
 * background and text colour, and writePref reads them back from there.
 */
package jp.gr.java_conf.tvikkatsu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class SettingActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to this activity in onCreate, so the dialogs built in the anonymous listeners have an
     * activity context.
     */
    private Context context;
    private App app;
    private TvSearch tvsearch;

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private NavigationView navigationView;

    private CoordinatorLayout coordinatorLayout;
    private CheckBox cbPlatform_g, cbPlatform_bs, cbPlatform_sky;
    private CheckBox cbDaily, cbNotify;
    private Spinner spRegion, spDaily;
    private LinearLayout llDivider;
    private TextView tvDividerColor;

    /**
     * Offers three choices: item 0 opens a colour dialog for the background, item 1 for the text,
     * and item 2 resets both to the TvSearch defaults. Each choice saves through writePref right
     * after changing the view, because the TextView is the only place these colours are kept.
     */
    View.OnClickListener dividerOnClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setTitle("色を変更する領域を選んでください");
            builder.setItems(new CharSequence[]{"背景の色を変更", "文字の色を変更", "元の設定に戻す"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // The chosen colour is applied to tvDividerColor before writePref, since
                        // writePref takes the value from the view's background drawable. The list
                        // dialog is dismissed once the colour dialog is shown.
                        ColorMatrixDialog cmd = new ColorMatrixDialog(context, new ColorMatrixDialog.OnColorChangedListener() {
                            public void colorChanged(int color) {
                                tvDividerColor.setBackgroundColor(color);
                                writePref();
                            }
                        });
                        cmd.setTitle("背景色の選択");
                        cmd.show();
                        dialog.dismiss();
                    } else if (which == 1) {
                        ColorMatrixDialog cmd = new ColorMatrixDialog(context, new ColorMatrixDialog.OnColorChangedListener() {
                            public void colorChanged(int color) {
                                tvDividerColor.setTextColor(color);
                                writePref();
                            }
                        });
                        cmd.setTitle("文字色の選択");
                        cmd.show();
                        dialog.dismiss();
                    } else if (which == 2) {
                        // Both defaults are applied before the single save, so the reset reaches
                        // storage in one commit.
                        tvDividerColor.setBackgroundColor(TvSearch.DIVIDER_DEFAULT_BACKGROUND_COLOR);
                        tvDividerColor.setTextColor(TvSearch.DIVIDER_DEFAULT_TEXT_COLOR);
                        writePref();
                        dialog.dismiss();
                    }
                }
            });
            builder.setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        }
    };

    // アクティビティ起動
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer);
        app = (App)getApplication();
        // This TvSearch instance is reused by the daily and notify handlers to reload the settings
        // and re-register the daily task.
        tvsearch = new TvSearch(this);
        context = this;
        drawer = findViewById(R.id.drawer_layout);

        //「メインコンテンツ」レイアウトにあるのActionBarとして指定
        coordinatorLayout = (CoordinatorLayout)LayoutInflater.from(this).inflate(R.layout.activity_setting, drawer, false);
        // The content is inflated with the drawer as parent only for its layout params and is not
        // attached. It is then added at index 0, which DrawerLayout treats as the main content
        // beneath the sliding pane.
        drawer.addView(coordinatorLayout, 0, new DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT));
        // Looked up only after the add, because the toolbar lives in the inflated activity_setting
        // layout.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // ドロワーに、ナビゲーションビューをセットする。
        // Drawerとtoolbarを関連付ける
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // ナビゲーションドロワーをセットする
        drawer.setDrawerListener(toggle);
        //ActionBarドロワートグルアイテムを同期する(ドロワーを開くときの三本線が表示され、戻るときの左向き矢印がでる)
        toggle.syncState();

        //NavigationDrawerのコンテンツを指定する
        navigationView = findViewById(R.id.nav_view);
        //ナビゲーションの選択イベントを設定
        navigationView.setNavigationItemSelectedListener(this);

        spRegion = (Spinner) findViewById(R.id.spinner_Region);
        cbPlatform_g = (CheckBox) findViewById(R.id.checkBox_Ground);
        cbPlatform_bs = (CheckBox) findViewById(R.id.checkBox_BS);
        cbPlatform_sky = (CheckBox) findViewById(R.id.checkBox_SKY);
        cbDaily = (CheckBox) findViewById(R.id.checkBox_Daily);
        spDaily = (Spinner) findViewById(R.id.spinner_Daily);
        cbNotify = (CheckBox) findViewById(R.id.checkBox_Notify);
        llDivider = (LinearLayout) findViewById(R.id.linearLayout_Divider);
        tvDividerColor = (TextView) findViewById(R.id.textView_DividerColor);

        // 前回設定値読み込み
        // Before the listeners are set, so a host that reports setSelection at once does not
        // save the widgets before they hold the stored values.
        readPref();

        // 設定変更で設定保存
        spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A region change saves every setting but does not re-register the daily task.
                writePref();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spDaily.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // writePref runs first so that tvsearch.readPref picks up the new time index
                // before regDaily runs.
                writePref();
                tvsearch.readPref();
                tvsearch.regDaily();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // リスナー設定
        llDivider.setOnClickListener(dividerOnClickListener);
    }

    // アクティビティ再開時
    @Override
    protected void onStart() {
        super.onStart();
        // 選択状態
        navigationView.getMenu().findItem(R.id.navigation_setting).setChecked(true);
    }

    // バックキー
    @Override
    public void onBackPressed(){
        // nav Drawer表示中にバックキーを押したときは、Drawerを閉じる
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            // Returning here means the first back press only closes the drawer and leaves the
            // activity open.
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    // ツールバー押下
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        // Returns true for every item, so any toolbar item counts as handled, though only home
        // acts.
        return true;
    }

    // 放送局チェックボックス押下
    public void onClickCheckBox_Platform(View view) {
        // At least one receiving platform stays checked. If the tap would clear the last
        // one, a notice is shown and the tapped box is checked again without saving, so the stored
        // state never has all three off.
        if(cbPlatform_g.isChecked() | cbPlatform_bs.isChecked() | cbPlatform_sky.isChecked()){
            // 設定保存
            writePref();
        } else {
            // チェックの外し方がないので最低１つは選択してもらう
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            // The notice only informs the user. The box is re-checked right after show(), without
            // waiting for the close button.
            builder.setTitle("お知らせ");
            builder.setMessage("少なくとも1つ以上の受信環境を選択してください");
            builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            ((CheckBox) view).setChecked(true);
        }
    }

    // 毎日通知チェックボックス押下
    public void onClickCheckBox_Daily(View view) {
        // Notify implies daily. Turning daily off also turns notify off before both are
        // saved.
        if(!cbDaily.isChecked()){
            // cbDailyのチェックが外れたらcbNotifyも外す
            cbNotify.setChecked(false);
        }
        // 通知設定更新
        writePref();
        // TvSearch re-reads the settings just committed, so regDaily works from the new daily and
        // notify values.
        tvsearch.readPref();
        tvsearch.regDaily();
    }

    // お知らせチェックボックス押下
    public void onClickCheckBox_Notify(View view) {
        // Checking notify also checks daily, while unchecking notify leaves daily as it is; the
        // pair is then saved and the task re-registered.
        if(cbNotify.isChecked()){
            //チェックが入ればcbDailyもチェック
            cbDaily.setChecked(true);
        }
        // 通知設定更新
        writePref();
        tvsearch.readPref();
        tvsearch.regDaily();
    }

    // ナビゲーション選択
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // このアクティビティは閉じる
        finish();

        // 選択された画面へ遷移
        switch (menuItem.getItemId()) {
            // finish() has already run above, so the chosen screen replaces this one instead of
            // stacking on top of it.
            case R.id.navigation_keyword: {
                startActivity(new Intent(this, KeywordActivity.class));
                break;
            }
            case R.id.navigation_hide_filter: {
                startActivity(new Intent(this, HideFilterActivity.class));
                break;
            }
            // Choosing this same screen finishes the current instance and opens a fresh
            // SettingActivity.
            case R.id.navigation_setting: {
                startActivity(new Intent(this, SettingActivity.class));
                break;
            }
        }
        // Closes the drawer whichever item was chosen, including ids matched by no case.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // 設定読み込み
    private void readPref(){
        SharedPreferences pref = getSharedPreferences(TvSearch.PREFNAME, MODE_PRIVATE);
        // spinner選択setter
        int region_index = pref.getInt(TvSearch.PREFKEY_REGION_INDEX, TvSearch.PREF_DEFAULT_REGION_INDEX);
        // Sets the spinner to the stored position; with no stored key the position is
        // TvSearch.PREF_DEFAULT_REGION_INDEX.
        spRegion.setSelection(region_index);

        // チェックボックスsetter
        cbPlatform_g.setChecked(pref.getBoolean(TvSearch.PREFKEY_PLATFORM_G, TvSearch.PREF_DEFAULT_PLATFORM_G));
        cbPlatform_bs.setChecked(pref.getBoolean(TvSearch.PREFKEY_PLATFORM_BS, TvSearch.PREF_DEFAULT_PLATFORM_BS));
        cbPlatform_sky.setChecked(pref.getBoolean(TvSearch.PREFKEY_PLATFORM_SKY, TvSearch.PREF_DEFAULT_PLATFORM_SKY));
        cbDaily.setChecked(pref.getBoolean(TvSearch.PREFKEY_DAILY, TvSearch.PREF_DEFAULT_DAILY));
        spDaily.setSelection(pref.getInt(TvSearch.PREFKEY_DAILY_TIME_INDEX, TvSearch.PREF_DEFAULT_DAILY_TIME_INDEX));
        // With no stored notify key, the default is the daily value loaded just above, so notify
        // follows daily until first saved. This line must stay after the cbDaily line.
        cbNotify.setChecked(pref.getBoolean(TvSearch.PREFKEY_NOTIFY, cbDaily.isChecked()));
        // setBackgroundColor leaves a ColorDrawable as the background, which writePref relies on
        // when it casts.
        tvDividerColor.setBackgroundColor(pref.getInt(TvSearch.PREFKEY_DIVIDER_BACKGROUND_COLOR, TvSearch.DIVIDER_DEFAULT_BACKGROUND_COLOR));
        tvDividerColor.setTextColor(pref.getInt(TvSearch.PREFKEY_DIVIDER_TEXT_COLOR, TvSearch.DIVIDER_DEFAULT_TEXT_COLOR));
    }

    // 設定書き込み
    private void writePref(){
        // preference取得
        SharedPreferences pref = getSharedPreferences(TvSearch.PREFNAME, MODE_PRIVATE);
        // Every key is rewritten from the widgets on each call, so any caller saves the full
        // screen state, not only what it changed.
        SharedPreferences.Editor editor = pref.edit();

        // spinner選択値write
        int region_index = spRegion.getSelectedItemPosition();
        editor.putInt(TvSearch.PREFKEY_REGION_INDEX, region_index);
        // チェックボックスsetter
        editor.putBoolean(TvSearch.PREFKEY_PLATFORM_G, cbPlatform_g.isChecked());
        editor.putBoolean(TvSearch.PREFKEY_PLATFORM_BS, cbPlatform_bs.isChecked());
        editor.putBoolean(TvSearch.PREFKEY_PLATFORM_SKY, cbPlatform_sky.isChecked());
        editor.putBoolean(TvSearch.PREFKEY_DAILY, cbDaily.isChecked());
        // Stores the spinner position rather than the item's text, matching the int readPref
        // passes to setSelection.
        editor.putInt(TvSearch.PREFKEY_DAILY_TIME_INDEX, spDaily.getSelectedItemPosition());
        editor.putBoolean(TvSearch.PREFKEY_NOTIFY, cbNotify.isChecked());
        // Recovers the background colour from the view, since no separate field holds it.
        int background_color = ((ColorDrawable) tvDividerColor.getBackground()).getColor();
        editor.putInt(TvSearch.PREFKEY_DIVIDER_BACKGROUND_COLOR, background_color);
        int text_color = tvDividerColor.getCurrentTextColor();
        editor.putInt(TvSearch.PREFKEY_DIVIDER_TEXT_COLOR, text_color);

        // commit() writes synchronously before returning, so a following tvsearch.readPref sees
        // the new values.
        editor.commit();
    }

}
