// Stands in for MSAL (com.microsoft.identity.client), which is not in this build: only what the app calls.
package com.microsoft.identity.client;

import java.util.List;

/** The stand-in's tokens serve every scope of the account's one authority, so it keeps only the account. */
public class AcquireTokenSilentParameters {
    final IAccount account;

    private AcquireTokenSilentParameters(Builder builder) {
        account = builder.account;
    }

    public static class Builder {
        private IAccount account;

        public Builder withScopes(List<String> scopes) { return this; }
        public Builder forAccount(IAccount account) { this.account = account; return this; }
        public Builder fromAuthority(String authority) { return this; }
        public AcquireTokenSilentParameters build() { return new AcquireTokenSilentParameters(this); }
    }
}
