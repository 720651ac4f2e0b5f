/*
 * Shows a three-tab pager of one room's affiliation lists, for the room and account passed as
 * intent extras. When no account extra is sent, MelodyService.currentAccount is used instead.
 */
package info.selvitia.android.room;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import info.selvitia.R;
import info.selvitia.android.nawrs.MelodyService;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Room administration: the owners, members and outcasts of one room in three tabs. The fragments
 * read the room from the statics, so these are set before any fragment is created.
 */
public class Owner extends AppCompatActivity {
    /** account and room JID of the room being administered (extras "account" and "room") */
    public static String account;
    /**
     * Static and shared with the fragments, so opening another Owner overwrites the values for any
     * fragments still alive.
     */
    public static String roomJid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because super.onCreate can restore saved fragments, and
        // those fragments read these statics.
        account = getIntent().getStringExtra("account");
        if (account == null)
            account = MelodyService.currentAccount;
        roomJid = getIntent().getStringExtra("room");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner);
        Toolbar toolbar = (Toolbar) findViewById(R.id.owner_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(roomJid == null ? "" : StringUtils.parseName(roomJid));

        ViewPager pager = (ViewPager) findViewById(R.id.owner_pager);
        pager.setAdapter(new ListsAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.owner_tabs)).setupWithViewPager(pager);
    }

    private class ListsAdapter extends FragmentPagerAdapter {
        ListsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the positions handled below: position 0 is owners, 1 is members, and
            // every other position falls through to outcasts.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment yet for that
            // position.
            if (position == 0)
                return new MucOwnersFragment();
            if (position == 1)
                return new MucMembersFragment();
            return new MucOutcastsFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0)
                return getString(R.string.owner);
            if (position == 1)
                return getString(R.string.member);
            return getString(R.string.owner_outcasts);
        }
    }
}
