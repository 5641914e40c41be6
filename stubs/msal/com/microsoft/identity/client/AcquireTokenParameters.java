// Stands in for MSAL (com.microsoft.identity.client), which is not in this build: only what the app calls.
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

/** The stand-in signs in without a screen, so it keeps only the callback. */
public class AcquireTokenParameters {
    final AuthenticationCallback callback;

    private AcquireTokenParameters(Builder builder) {
        callback = builder.callback;
    }

    public static class Builder {
        private AuthenticationCallback callback;

        public Builder startAuthorizationFromActivity(Activity activity) { return this; }
        public Builder withScopes(List<String> scopes) { return this; }
        public Builder withPrompt(Prompt prompt) { return this; }
        public Builder withCallback(AuthenticationCallback callback) { this.callback = callback; return this; }
        public AcquireTokenParameters build() { return new AcquireTokenParameters(this); }
    }
}
