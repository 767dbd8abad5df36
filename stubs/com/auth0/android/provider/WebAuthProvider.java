// Stand-in for Auth0's WebAuthProvider (its sign-in runs in a browser, which can't run here):
// login(...).start(...) POSTs {"client_id", "audience", "scope", "grant_type": "password"} as JSON
// to http://{domain}/oauth/token (the local server, which stands for the account a user would type
// on the sign-in page) on a background thread, and calls back on the main thread with the
// Credentials it issues, or with an AuthenticationException(error, error_description) when it
// refuses. The scheme and extra parameters only matter to a browser redirect and are not sent.
package com.auth0.android.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

public class WebAuthProvider {
    private WebAuthProvider() {
    }

    public static Builder login(Auth0 account) {
        return new Builder(account);
    }

    public static class Builder {
        private final Auth0 account;
        private String audience;
        private String scope = "openid profile email";

        Builder(Auth0 account) {
            this.account = account;
        }

        public Builder withScheme(String scheme) {
            return this;
        }

        public Builder withParameters(Map<String, ?> parameters) {
            return this;
        }

        public Builder withAudience(String audience) {
            this.audience = audience;
            return this;
        }

        public Builder withScope(String scope) {
            this.scope = scope;
            return this;
        }

        /**
         * The context is never used. Auth0's version opens the browser with it and verifies the
         * returned ID token; this stub accepts whatever tokens the server sends, with no check.
         */
        public void start(Context context, Callback<Credentials, AuthenticationException> callback) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    JSONObject body = new JSONObject()
                            .put("client_id", account.getClientId())
                            .put("audience", audience)
                            .put("scope", scope)
                            .put("grant_type", "password");
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://" + account.getDomain() + "/oauth/token").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    JSONObject answer = new JSONObject(read(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
                    if (status / 100 == 2) {
                        Credentials credentials = new Credentials(answer.optString("id_token", null), answer.optString("access_token", null),
                                answer.optString("token_type", null), answer.optString("refresh_token", null),
                                new Date(System.currentTimeMillis() + answer.optLong("expires_in") * 1000));
                        main.post(() -> callback.onSuccess(credentials));
                    } else {
                        AuthenticationException error = new AuthenticationException(answer.optString("error", "a0.invalid_response"),
                                answer.optString("error_description", "HTTP " + status));
                        main.post(() -> callback.onFailure(error));
                    }
                } catch (IOException | JSONException e) {
                    AuthenticationException error = new AuthenticationException("a0.network_error", String.valueOf(e.getMessage()));
                    main.post(() -> callback.onFailure(error));
                }
            }).start();
        }

        private static String read(InputStream in) throws IOException {
            if (in == null) {
                return "{}";
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        }
    }
}
