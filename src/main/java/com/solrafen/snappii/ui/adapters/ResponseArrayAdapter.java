package com.solrafen.snappii.ui.adapters;

import android.content.Context;

import com.solrafen.snappii.network.transferobjects.CommunityResponse;

import java.util.List;

/**
 * Responses to a community question: each row shows the response and when it was given.
 */
public class ResponseArrayAdapter extends TwoLineArrayAdapter<CommunityResponse> {

    public ResponseArrayAdapter(Context context, List<CommunityResponse> responses) {
        // The adapter works on this list itself, so its add or remove changes the caller's list.
        super(context, responses);
    }

    @Override
    protected CharSequence getFirstLine(CommunityResponse response) {
        return response.getText();
    }

    @Override
    protected CharSequence getSecondLine(CommunityResponse response) {
        // The date is shown as the response holds it.
        return response.getDate();
    }
}
