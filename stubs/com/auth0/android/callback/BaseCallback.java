// Stand-in for Auth0's callback.BaseCallback (Auth0's web sign-in needs a browser and can't run
// here): the same callback under its older name, so code written against either compiles.
package com.auth0.android.callback;

public interface BaseCallback<T, U> extends Callback<T, U> {
}
