/*
 * Supplies a Cognito identity id and token fetched from the app's backend. refresh records the
 * device id as this provider's login and asks the requestor for a token response. It then reads
 * identityId and token from the response's JSON result object and stores both in the base
 * provider.
 */
package com.solrafen.snappii.network.amazon;

import android.util.Log;
import android.util.Pair;

import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.regions.Regions;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class SnappiiIdentityProvider extends AWSAbstractCognitoIdentityProvider {

    private static final String TAG = SnappiiIdentityProvider.class.getSimpleName();

    private NewSnappiiRequestor requestor;

    public SnappiiIdentityProvider(String accountId, String identityPoolId,
                                   NewSnappiiRequestor requestor, Regions region) {
        super(accountId, identityPoolId, region);
        this.requestor = requestor;
    }

    @Override
    public String getProviderName() {
        // Key under which refresh stores the device id in the logins map.
        return "login.snappii.";
    }

    @Override
    public String refresh() {
        Log.d(TAG, "refresh()");
        String amazonToken = "";
        String identityId = "";
        loginsMap.put(getProviderName(), Utils.getDeviceId());
        try {
            // A failed request or malformed JSON is only logged. Both values then stay empty
            // strings and are still stored and returned below.
            String tokenResponse = requestor.getAmazonCognitoToken();
            Pair<String, String> info = parseAmazonToken(tokenResponse);
            identityId = info.first;
            amazonToken = info.second;
            Log.d(TAG, "refresh() " + identityId);
        } catch (IOException | JSONException e) {
            Log.d(TAG, "on getAmazonToken", e);
        }
        setIdentityId(identityId);
        setToken(amazonToken);
        update(identityId, amazonToken);
        return amazonToken;
    }

    private static Pair<String, String> parseAmazonToken(String rawResponse) throws JSONException {
        // Reads identityId and token from the top-level result object. A missing object or key
        // throws JSONException, which refresh catches.
        JSONObject response = new JSONObject(rawResponse).getJSONObject("result");
        String identityId = response.getString("identityId");
        String token = response.getString("token");
        return new Pair<>(identityId, token);
    }

}
