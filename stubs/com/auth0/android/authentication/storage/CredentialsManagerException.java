// Stand-in for Auth0's CredentialsManagerException (Auth0's secure storage needs the
// AndroidKeyStore and can't run here).
package com.auth0.android.authentication.storage;

public class CredentialsManagerException extends RuntimeException {
    public CredentialsManagerException(String message) {
        super(message);
    }
}
