// Stands in for MSAL (com.microsoft.identity.client), which is not in this build: only what the app calls.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult result);
    void onError(MsalException exception);
    void onCancel();
}
