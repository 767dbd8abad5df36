// Stand-in for Auth0's result.Credentials (Auth0's web sign-in needs a browser and can't run
// here): the tokens the local server's token endpoint issues and when they expire.
package com.auth0.android.result;

import java.util.Date;

public class Credentials {
    private final String idToken;
    private final String accessToken;
    private final String type;
    private final String refreshToken;
    private final Date expiresAt;

    public Credentials(String idToken, String accessToken, String type, String refreshToken, Date expiresAt) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.type = type;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getType() {
        return type;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }
}
