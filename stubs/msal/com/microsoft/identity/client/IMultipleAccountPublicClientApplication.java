// Stands in for MSAL (com.microsoft.identity.client), which is not in this build: only what the app calls.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    interface RemoveAccountCallback {
        void onRemoved();
        void onError(MsalException exception);
    }

    void getAccounts(LoadAccountsCallback callback);
    void acquireToken(AcquireTokenParameters parameters);
    IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters)
            throws MsalException, InterruptedException;
    void removeAccount(IAccount account, RemoveAccountCallback callback);
}
