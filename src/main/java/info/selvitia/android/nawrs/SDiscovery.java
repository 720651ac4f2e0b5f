/*
 * Loads XMPP service discovery item lists on a background thread and shows them as rows. The first
 * load queries the server part of MelodyService.currentAccount with no node, and a tap on a row
 * loads that item's entity and node in place of the current list. The items list and the adapter
 * are only changed together on the main thread, so a row's position always indexes the item it
 * shows.
 */
package info.selvitia.android.nawrs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import info.selvitia.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Service discovery: lists the disco#items of the account's server; tapping a row lists that
 * item's items. Queries run off the main thread; errors are shown as a toast.
 */
public class SDiscovery extends AppCompatActivity {
    /**
     * Kept so that the result step of load can set the subtitle to the jid, and the node if any,
     * now shown.
     */
    private Toolbar toolbar;
    private ArrayAdapter<String> adapter;
    /** the items behind the rows, same order */
    private final List<DiscoverItems.Item> items = new ArrayList<DiscoverItems.Item>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);
        toolbar = (Toolbar) findViewById(R.id.disco_toolbar);
        setSupportActionBar(toolbar);
        ListView listView = (ListView) findViewById(R.id.disco_list);
        // The rows are plain strings, so the item objects behind them are kept separately in
        // items, in the same order.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items because load replaces items and the adapter rows in
                // the same main-thread step.
                DiscoverItems.Item item = items.get(position);
                load(item.getEntityID(), item.getNode());
            }
        });
        load(StringUtils.parseServer(MelodyService.currentAccount), null);
    }

    /**
     * Each call starts its own thread, and each result replaces the list when it reaches the main
     * thread.
     */
    private void load(final String jid, final String node) {
        new Thread() {
            @Override
            public void run() {
                String error = null;
                // Filled off the main thread and only handed to items and the adapter inside
                // runOnUiThread.
                final List<DiscoverItems.Item> found = new ArrayList<DiscoverItems.Item>();
                XMPPConnection conn = MelodyService.getInstance().getConnection(MelodyService.currentAccount);
                // Without an authenticated connection no query is sent and the user gets the
                // not-connected toast.
                if (conn == null || !conn.isAuthenticated()) {
                    error = getString(R.string.notconnectedtotheprogram);
                } else {
                    try {
                        ServiceDiscoveryManager discovery = ServiceDiscoveryManager.getInstanceFor(conn);
                        // With no node the entity itself is queried; otherwise the given node
                        // under it.
                        DiscoverItems result = node == null ? discovery.discoverItems(jid) : discovery.discoverItems(jid, node);
                        Iterator<DiscoverItems.Item> it = result.getItems();
                        while (it.hasNext())
                            found.add(it.next());
                    } catch (XMPPException e) {
                        // The server's error stanza text is preferred, and the exception message
                        // is used when there is none.
                        error = e.getXMPPError() != null ? e.getXMPPError().toString() : e.getMessage();
                    }
                }
                // error is assigned more than once, so a final copy is needed for the inner
                // Runnable.
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On an error the previous list and subtitle stay as they were.
                        if (message != null) {
                            Toast.makeText(SDiscovery.this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // E.g. "conference.example.org", or "pubsub.example.org some/node" when a
                        // node was queried.
                        toolbar.setSubtitle(node == null ? jid : jid + " " + node);
                        items.clear();
                        items.addAll(found);
                        adapter.clear();
                        // An item with no name gets an empty first line above its jid.
                        for (DiscoverItems.Item item : found)
                            adapter.add((item.getName() == null ? "" : item.getName()) + "\n" + item.getEntityID());
                    }
                });
            }
        }.start();
    }
}
