/*
 * Hosts one drawing fragment, which gets the launching intent's extras as its arguments, and turns
 * the fragment's completion callback into this activity's result: a non-null bundle gives
 * RESULT_OK with those extras, a null one gives RESULT_CANCELED, and the activity then finishes.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solrafen.snappii.interfaces.DrawListener;
import com.solrafen.snappii.ui.fragments.DrawFragment;
import com.xfusion_media.oregon_athletics.R;

public class DrawActivity extends Activity implements DrawListener {

    public static final String TAG = DrawActivity.class.getSimpleName();
    private static String DRAW_FRAGMENT_TAG = "draw_fragment";
    private DrawFragment drawFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup by tag comes first so that a fragment the framework restored after recreation
        // is reused and a second copy is not added.
        drawFragment = (DrawFragment) getFragmentManager().findFragmentByTag(DRAW_FRAGMENT_TAG);
        setContentView(R.layout.frame_layout);

        if (drawFragment == null) {
            // create fragment
            drawFragment = new DrawFragment();
            drawFragment.setArguments(getIntent().getExtras());
            // add fragment to layout
            getFragmentManager().beginTransaction().add(R.id.fragment_container, drawFragment,
                    DRAW_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onDrawComplete(Bundle bundle) {
        Intent intent = new Intent();

        int resultCode;

        if (bundle != null) {
            intent.putExtras(bundle);
            resultCode = RESULT_OK;
        } else {
            resultCode = RESULT_CANCELED;
        }

        // An intent is passed even on cancel; it simply carries no extras.
        setResult(resultCode, intent);
        finish();
    }

}
