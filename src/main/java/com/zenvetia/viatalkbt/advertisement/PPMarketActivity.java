/*
 * Stand-in for the store's order screen. The store (products, order form, sending the order) is
 * not rebuilt here; this screen only says so.
 */
package com.zenvetia.viatalkbt.advertisement;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.zenvetia.viatalkbt.R;

/**
 * Activity with no layout file: its whole content is one centred TextView built in code, showing a
 * fixed string resource. It has no buttons and no other state.
 */
public class PPMarketActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Gravity centres the text inside a view that fills the window.
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.views_market_stand_in);
        setContentView(text);
    }
}
