// Stand-in for Auth0's callback.Callback (Auth0's web sign-in needs a browser and can't run here).
package com.auth0.android.callback;

public interface Callback<T, U> {
    void onSuccess(T result);

    void onFailure(U error);
}
