// Stand-in for Auth0's AuthenticationAPIClient (Auth0's sign-in needs a browser and can't run
// here): the stand-in credentials manager never renews tokens, so the client makes no calls.
package com.auth0.android.authentication;

import com.auth0.android.Auth0;

public class AuthenticationAPIClient {
    public AuthenticationAPIClient(Auth0 auth0) {
    }
}
