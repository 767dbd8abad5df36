// Stand-in for Auth0's SecureCredentialsManager (it encrypts with the AndroidKeyStore and renews
// tokens through Auth0, neither of which can run here): keeps the credentials unencrypted in its
// Storage and answers from them; credentials past their expiry are not valid and are not renewed.
// getCredentials calls back at once on the calling thread.
package com.auth0.android.authentication.storage;

import android.content.Context;

import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

import java.util.Date;

public class SecureCredentialsManager {
    private static final String ID_TOKEN = "com.auth0.id_token";
    private static final String ACCESS_TOKEN = "com.auth0.access_token";
    private static final String TOKEN_TYPE = "com.auth0.token_type";
    private static final String REFRESH_TOKEN = "com.auth0.refresh_token";
    private static final String EXPIRES_AT = "com.auth0.expires_at";

    private final Storage storage;

    public SecureCredentialsManager(Context context, AuthenticationAPIClient apiClient, Storage storage) {
        this.storage = storage;
    }

    /**
     * Each field is stored as is, with no check; Auth0's manager refuses credentials that have
     * neither an access token nor an ID token.
     */
    public void saveCredentials(Credentials credentials) {
        storage.store(ID_TOKEN, credentials.getIdToken());
        storage.store(ACCESS_TOKEN, credentials.getAccessToken());
        storage.store(TOKEN_TYPE, credentials.getType());
        storage.store(REFRESH_TOKEN, credentials.getRefreshToken());
        storage.store(EXPIRES_AT, credentials.getExpiresAt() != null ? String.valueOf(credentials.getExpiresAt().getTime()) : null);
    }

    /**
     * Auth0's manager still counts expired credentials as valid when a refresh token is stored,
     * because it can renew them; this stub answers false once expires_at has passed, whether or
     * not a refresh token is stored.
     */
    public boolean hasValidCredentials() {
        String expiresAt = storage.retrieveString(EXPIRES_AT);
        return (storage.retrieveString(ID_TOKEN) != null || storage.retrieveString(ACCESS_TOKEN) != null)
                && expiresAt != null && Long.parseLong(expiresAt) > System.currentTimeMillis();
    }

    public void getCredentials(Callback<Credentials, CredentialsManagerException> callback) {
        if (storage.retrieveString(ID_TOKEN) == null && storage.retrieveString(ACCESS_TOKEN) == null) {
            callback.onFailure(new CredentialsManagerException("No Credentials were previously set."));
        } else if (!hasValidCredentials()) {
            callback.onFailure(new CredentialsManagerException("The stored credentials have expired."));
        } else {
            callback.onSuccess(new Credentials(storage.retrieveString(ID_TOKEN), storage.retrieveString(ACCESS_TOKEN),
                    storage.retrieveString(TOKEN_TYPE), storage.retrieveString(REFRESH_TOKEN),
                    new Date(Long.parseLong(storage.retrieveString(EXPIRES_AT)))));
        }
    }

    public void clearCredentials() {
        for (String key : new String[]{ID_TOKEN, ACCESS_TOKEN, TOKEN_TYPE, REFRESH_TOKEN, EXPIRES_AT}) {
            storage.remove(key);
        }
    }
}
