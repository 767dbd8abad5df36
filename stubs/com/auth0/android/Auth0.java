// Stand-in for Auth0's Auth0 account (Auth0's web sign-in needs a browser and can't run here):
// the client id and domain read from the string resources com_auth0_client_id and com_auth0_domain.
package com.auth0.android;

import android.content.Context;

public class Auth0 {
    private final String clientId;
    private final String domain;

    public Auth0(Context context) {
        clientId = string(context, "com_auth0_client_id");
        domain = string(context, "com_auth0_domain");
    }

    private static String string(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    public String getClientId() {
        return clientId;
    }

    public String getDomain() {
        return domain;
    }
}
