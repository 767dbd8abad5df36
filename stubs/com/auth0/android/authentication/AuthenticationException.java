// Stand-in for Auth0's AuthenticationException (Auth0's web sign-in needs a browser and can't run
// here): the error code and description a refused sign-in gives.
package com.auth0.android.authentication;

public class AuthenticationException extends RuntimeException {
    private final String code;
    private final String description;

    public AuthenticationException(String code, String description) {
        super(code + ": " + description);
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
