/*
 * Main screen: onCreate inflates the layout, installs the toolbar as the action bar, then wires a
 * navigation drawer toggle to that toolbar.
 */
package info.selvitia.android.talk;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import info.selvitia.R;

public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;

    private void setupDrawer()
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle takes the toolbar, so setupToolbar must assign it before calling setupDrawer.
        // The two app_name strings serve as the open and close accessibility descriptions.
        final android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(this,drawerLayout, toolbar, R.string.app_name,R.string.app_name);
        drawerLayout.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer indicator match whether the drawer is currently
        // open or closed.
        toggle.syncState();
    }
    private void setupToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupDrawer();

    }

    public MainActivity() {
        // The listener is created but never attached to a view
        new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuitem) {
                drawerLayout.closeDrawers();
                return true;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainz);
        setupToolbar();

    }
}
