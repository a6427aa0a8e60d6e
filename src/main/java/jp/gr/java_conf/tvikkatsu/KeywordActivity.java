/*
 * Hosts the keyword screen inside a navigation drawer and routes toolbar menu actions to the
 * KeywordFragment declared in its layout. onCreate builds the drawer shell, puts the screen
 * content into it, wires the toolbar toggle and finds the fragment; onOptionsItemSelected then
 * forwards each menu id to the fragment method of the matching name. Drawer entries finish this
 * activity and start the chosen screen. It is also the fragment's Listener, showing its messages
 * as a short Snackbar on the content layout.
 */
package jp.gr.java_conf.tvikkatsu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

public class KeywordActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, KeywordFragment.Listener
{
    private App app;

    private DrawerLayout drawer;
    private Toolbar toolbar;
    private NavigationView navigationView;

    private CoordinatorLayout coordinatorLayout;
    private KeywordFragment keywordFragment;

    /**
     * Ids for the menu items built in onCreateOptionsMenu; they only need to differ from each
     * other and from android.R.id.home.
     */
    private static final int MENU_ADD = 1;
    private static final int MENU_COPY = 2;
    private static final int MENU_SHARE = 3;
    private static final int MENU_CHECKALL = 4;
    private static final int MENU_UNCHECKALL = 5;
    private static final int MENU_DELETE = 6;
    private static final int MENU_BACKGROUND_COLOR = 7;
    private static final int MENU_TEXT_COLOR = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();

        setContentView(R.layout.drawer); // コンテンツ以外のビューをセット

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout); // コンテンツ以外のビュー

        // 背景・Toolbar以外のコンテンツ本体を作る
        coordinatorLayout = (CoordinatorLayout) LayoutInflater.from(this).inflate(R.layout.activity_keyword, drawer, false);
        // Inserted at index 0 because DrawerLayout treats its first child as the main content and
        // lays the drawer views over it.
        drawer.addView(coordinatorLayout, 0, new DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.MATCH_PARENT,
                DrawerLayout.LayoutParams.MATCH_PARENT));

        // Looked up after the content is added, so the search also reaches views inside the
        // inflated content.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Makes the toolbar's drawer indicator match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is found by id, so it must be declared in the inflated layout before any
        // menu action is forwarded to it.
        keywordFragment = (KeywordFragment) fm.findFragmentById(R.id.fragment_Keyword);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Marks the keyword entry as the current screen each time the activity becomes visible.
        navigationView.getMenu().findItem(R.id.navigation_keyword).setChecked(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem addItem = menu.add(Menu.NONE, MENU_ADD, Menu.NONE, "追加");
        MenuItem deleteItem = menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, "削除");
        menu.add(Menu.NONE, MENU_BACKGROUND_COLOR, Menu.NONE, "背景色変更");
        menu.add(Menu.NONE, MENU_TEXT_COLOR, Menu.NONE, "文字色変更");
        menu.add(Menu.NONE, MENU_CHECKALL, Menu.NONE, "全て選択");
        menu.add(Menu.NONE, MENU_UNCHECKALL, Menu.NONE, "選択解除");
        menu.add(Menu.NONE, MENU_COPY, Menu.NONE, "コピー");
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "共有");

        // Only add and delete get icons and may sit on the toolbar; the other items go to the
        // overflow menu.
        addItem.setIcon(R.drawable.ic_add_circle_white_24dp);
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        deleteItem.setIcon(R.drawable.ic_delete_white_24dp);
        deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_ADD:
                keywordFragment.add();
                break;
            case MENU_COPY:
                keywordFragment.copy();
                break;
            case MENU_SHARE:
                keywordFragment.share();
                break;
            case MENU_CHECKALL:
                keywordFragment.checkAll(true);
                break;
            case MENU_UNCHECKALL:
                keywordFragment.checkAll(false);
                break;
            case MENU_DELETE:
                keywordFragment.delete();
                break;
            case MENU_BACKGROUND_COLOR:
                keywordFragment.setBackgroundColor();
                break;
            case MENU_TEXT_COLOR:
                keywordFragment.setTextColor();
                break;

            // The toolbar's home button closes this screen; as the last case it needs no break.
            case android.R.id.home:
                finish();
        }

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // The activity finishes before starting the chosen one, so choosing the keyword entry
        // replaces this screen with a fresh instance.
        finish();

        Intent intent;
        switch (item.getItemId())
        {
            case R.id.navigation_keyword:
                intent = new Intent(this, KeywordActivity.class);
                startActivity(intent);
                break;
            case R.id.navigation_hide_filter:
                intent = new Intent(this, HideFilterActivity.class);
                startActivity(intent);
                break;
            case R.id.navigation_setting:
                intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void showMessage(String msg) // ユーザへのメッセージ表示
    {
        // The empty click listener still gives the Snackbar a close button, and tapping that
        // action dismisses it.
        Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_SHORT).setAction("閉じる", new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        }).show();
    }
}
