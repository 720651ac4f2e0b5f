package info.selvitia.android.nawrs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import info.selvitia.R;
import info.selvitia.android.incoming.IncomingMessageListener;

/**
 * The points shop: shows the balance the server last sent ("your funds N") and leads to the
 * name-colour store. There is no buy flow (no billing).
 */
public class service extends AppCompatActivity {
    /** the shop on screen, or null */
    private static service openShop;
    private TextView creditsText;

    /**
     * Called from the packet thread when a new balance arrived: updates the open shop, if any, on
     * the main thread.
     */
    public static void refreshCreditsText() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service shop = openShop;
                if (shop != null)
                    shop.showCredits();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        setSupportActionBar((Toolbar) findViewById(R.id.shop_toolbar));
        creditsText = (TextView) findViewById(R.id.shop_credits);
        findViewById(R.id.shop_colors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(service.this, GoogleAdscolor.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        openShop = this;
        showCredits();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (openShop == this)
            openShop = null;
    }

    private void showCredits() {
        creditsText.setText(getString(R.string.shop_balance, IncomingMessageListener.funds.trim()));
    }
}
