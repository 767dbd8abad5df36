// Stand-in for Auth0's credentials Storage (Auth0's secure storage needs the AndroidKeyStore and
// can't run here).
package com.auth0.android.authentication.storage;

public interface Storage {
    void store(String name, String value);

    String retrieveString(String name);

    void remove(String name);
}
