// Stands in for MSAL (com.microsoft.identity.client), which is not in this build: only what the app calls.
// A local sign-in: acquireToken signs a new account in at once (user<n>@example.com, a new id each
// time); accounts are kept in the app's SharedPreferences until removeAccount. Every access token
// handed out is recorded as the system property "msal.stand-in.token.<token>" = account id, which
// the Graph stand-in (stubs/host/stubs/graph/GraphStandIn) checks; removing the account drops them.
package com.microsoft.identity.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the signed-in accounts as a JSON array under "accounts" in one SharedPreferences file,
 * read afresh by accounts() and rewritten by save() on each change, so every instance over the
 * same context sees the same accounts.
 */
public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    static final String TOKEN = "msal.stand-in.token.";
    private static final SecureRandom random = new SecureRandom();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences store;
    private final String authority;

    private PublicClientApplication(Context context, String authority) {
        store = context.getSharedPreferences("msal-stand-in", Context.MODE_PRIVATE);
        this.authority = authority;
    }

    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
            IMultipleAccountApplicationCreatedListener listener) {
        JSONObject config;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception exception) {
            listener.onError(new MsalException("invalid_parameter", "Cannot read the configuration: " + exception));
            return;
        }
        if (!"MULTIPLE".equals(config.optString("account_mode"))) {
            listener.onError(new MsalException("invalid_parameter", "account_mode must be MULTIPLE."));
            return;
        }
        JSONObject audience = config.optJSONArray("authorities") == null ? null
                : config.optJSONArray("authorities").optJSONObject(0).optJSONObject("audience");
        String tenant = audience == null ? "common" : audience.optString("tenant_id", "common");
        listener.onCreated(new PublicClientApplication(context.getApplicationContext(),
                "https://login.microsoftonline.com/" + tenant));
    }

    @Override public void getAccounts(LoadAccountsCallback callback) {
        callback.onTaskCompleted(accounts());
    }

    /**
     * Shows no screen and never fails or cancels: onSuccess always follows on the main looper with
     * a brand-new account, where MSAL runs an interactive sign-in.
     */
    @Override public void acquireToken(AcquireTokenParameters parameters) {
        int count = store.getInt("signed", 0) + 1;
        Account account = new Account(UUID.randomUUID().toString(), "user" + count + "@example.com", authority);
        List<IAccount> accounts = accounts();
        accounts.add(account);
        save(accounts, store.edit().putInt("signed", count));
        IAuthenticationResult result = result(account);
        main.post(() -> parameters.callback.onSuccess(result));
    }

    @Override public IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters)
            throws MsalException {
        for (IAccount account : accounts()) {
            if (account.getId().equals(parameters.account.getId())) return result(account);
        }
        throw new MsalUiRequiredException("no_account_found", "The account is not signed in.");
    }

    @Override public void removeAccount(IAccount account, RemoveAccountCallback callback) {
        List<IAccount> accounts = accounts();
        accounts.removeIf(kept -> kept.getId().equals(account.getId()));
        save(accounts, store.edit());
        System.getProperties().entrySet().removeIf(entry -> entry.getKey().toString().startsWith(TOKEN)
                && entry.getValue().equals(account.getId()));
        callback.onRemoved();
    }

    private List<IAccount> accounts() {
        List<IAccount> accounts = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(store.getString("accounts", "[]"));
            for (int index = 0; index < stored.length(); index++) {
                JSONObject account = stored.getJSONObject(index);
                accounts.add(new Account(account.getString("id"), account.getString("username"), authority));
            }
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
        return accounts;
    }

    private static void save(List<IAccount> accounts, SharedPreferences.Editor editor) {
        JSONArray stored = new JSONArray();
        for (IAccount account : accounts) {
            stored.put(new JSONObject(Map.of("id", account.getId(), "username", account.getUsername())));
        }
        editor.putString("accounts", stored.toString()).commit();
    }

    private static IAuthenticationResult result(IAccount account) {
        // Each token is 64 hex characters from 32 random bytes, not a signed token.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte value : bytes) token.append(String.format("%02x", value));
        System.setProperty(TOKEN + token, account.getId());
        return new IAuthenticationResult() {
            @Override public String getAccessToken() { return token.toString(); }
            @Override public IAccount getAccount() { return account; }
        };
    }

    private static final class Account implements IAccount {
        private final String id, username, authority;

        Account(String id, String username, String authority) {
            this.id = id;
            this.username = username;
            this.authority = authority;
        }

        @Override public String getId() { return id; }
        @Override public String getUsername() { return username; }
        @Override public String getAuthority() { return authority; }
    }
}
