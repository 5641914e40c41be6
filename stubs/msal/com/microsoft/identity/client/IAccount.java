// Stands in for MSAL (com.microsoft.identity.client), which is not in this build: only what the app calls.
package com.microsoft.identity.client;

public interface IAccount {
    String getId();
    String getUsername();
    String getAuthority();
}
