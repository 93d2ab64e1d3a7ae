/*
 * Stand-in for the ZXing Barcode Scanner app's encode screen (com.google.zxing.client.android),
 * which no registry serves. The app names it in the intent that carries what it encodes, and draws
 * the code itself with zxing core; the screen shows the text it is given.
 */
package com.google.zxing.client.android.encode;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class EncodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("ENCODE_DATA"));
        setContentView(text);
    }
}
