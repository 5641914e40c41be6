/*
 * Keeps one shared Microsoft sign-in client for the whole process and remembers the chosen
 * account's id and username in the "onedrive-account" preferences. The client is created lazily on
 * the main thread and held in a shared future. accounts, signIn and signOut obtain it through
 * withApplication, which posts back to the main looper and reports problems as user-facing strings
 * through Result. token is the blocking path for background threads. It checks that the expected
 * account is the active one, waits for the client and its account list, acquires a token silently,
 * and checks the active account again before returning it.
 */
package bg.zaldalix.viewer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.Prompt;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Shared, account-switcher Microsoft sign-in. */
final class MicrosoftSignIn {
    /**
     * The same scopes are used for interactive sign-in and silent acquisition, so a silent token
     * covers what the user consented to at sign-in.
     */
    static final List<String> SCOPES = Collections.unmodifiableList(
            Arrays.asList("User.Read", "Files.ReadWrite"));

    /**
     * Completion callback for the asynchronous operations; each operation ends in exactly one of
     * success or failure, except signIn on a finishing activity.
     */
    interface Result<T> {
        void success(T value);
        void failure(String message);
    }

    /**
     * Subclass of IOException so callers of token can tell "the user must pick or sign in to an
     * account" apart from other I/O failures.
     */
    static final class AccessRequired extends IOException {
        AccessRequired(String message) { super(message); }
    }

    /**
     * Shared by all instances; it stays null until first use and is set back to null after a
     * failed creation so that a later call retries.
     */
    private static CompletableFuture<IMultipleAccountPublicClientApplication> application;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the application context so that an instance never keeps an Activity alive.
     */
    private final Context context;

    MicrosoftSignIn(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns "" when no account is selected, and token treats that as no usable account.
     */
    String activeId() {
        return context.getSharedPreferences("onedrive-account", Context.MODE_PRIVATE)
                .getString("active", "");
    }

    /**
     * Static so code without an instance can show the signed-in username; it is "" when none is
     * stored.
     */
    static String accountLabel(Context context) {
        return context.getSharedPreferences("onedrive-account", Context.MODE_PRIVATE)
                .getString("label", "");
    }

    /**
     * apply writes to disk asynchronously, but later reads through SharedPreferences see the new
     * values at once.
     */
    void select(IAccount account) {
        context.getSharedPreferences("onedrive-account", Context.MODE_PRIVATE).edit()
                .putString("active", account.getId())
                .putString("label", account.getUsername())
                .apply();
    }

    /**
     * Synchronized, and the future is stored before creation starts, so concurrent or repeated
     * calls during creation all receive the same pending future instead of creating a second
     * client.
     */
    private static synchronized CompletableFuture<IMultipleAccountPublicClientApplication>
            application(Context context) {
        if (application != null) return application;
        CompletableFuture<IMultipleAccountPublicClientApplication> pending = new CompletableFuture<>();
        application = pending;
        // Creation runs on the main looper, so anything that blocks the main thread while waiting
        // on this future would never see it complete.
        main.post(() -> {
            try {
                // The configuration is looked up by name at runtime; 0 means the raw resource is
                // absent, and the resulting exception falls into the catch below.
                int id = context.getResources().getIdentifier(
                        "msal_auth_config", "raw", context.getPackageName());
                if (id == 0) throw new IllegalStateException("Microsoft configuration is missing.");
                PublicClientApplication.createMultipleAccountPublicClientApplication(context, id,
                        new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                    @Override public void onCreated(IMultipleAccountPublicClientApplication created) {
                        pending.complete(created);
                    }
                    @Override public void onError(MsalException exception) {
                        pending.completeExceptionally(exception);
                        // Clears the shared future only if it is still this one, so a newer
                        // attempt started after the failure is not discarded.
                        resetFailed(pending);
                    }
                });
            } catch (RuntimeException exception) {
                pending.completeExceptionally(exception);
                resetFailed(pending);
            }
        });
        return pending;
    }

    private static synchronized void resetFailed(
            CompletableFuture<?> pending) {
        if (application == pending) application = null;
    }

    private void withApplication(Result<IMultipleAccountPublicClientApplication> result) {
        // whenComplete can run on any thread, so the result is re-posted to make Result callbacks
        // run on the main looper; the original error is replaced by a generic message.
        application(context).whenComplete((app, error) -> main.post(() -> {
            if (error != null) result.failure("Microsoft sign-in could not be initialized. Please try again.");
            else result.success(app);
        }));
    }

    void accounts(Result<List<IAccount>> callback) {
        withApplication(new Result<IMultipleAccountPublicClientApplication>() {
            @Override public void success(IMultipleAccountPublicClientApplication app) {
                app.getAccounts(new IPublicClientApplication.LoadAccountsCallback() {
                    @Override public void onTaskCompleted(List<IAccount> accounts) {
                        // A null list is normalised to empty, so callers can iterate without a
                        // null check.
                        callback.success(accounts == null ? Collections.emptyList() : accounts);
                    }
                    @Override public void onError(MsalException exception) {
                        callback.failure(describe(exception));
                    }
                });
            }
            @Override public void failure(String message) { callback.failure(message); }
        });
    }

    void signIn(Activity activity, Result<IAccount> callback) {
        withApplication(new Result<IMultipleAccountPublicClientApplication>() {
            @Override public void success(IMultipleAccountPublicClientApplication app) {
                // If the activity is finishing or destroyed, this returns without calling callback
                // at all.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // SELECT_ACCOUNT makes the user choose an account each time, which is how a
                // different account can be added or switched to.
                AcquireTokenParameters request = new AcquireTokenParameters.Builder()
                        .startAuthorizationFromActivity(activity)
                        .withScopes(SCOPES)
                        .withPrompt(Prompt.SELECT_ACCOUNT)
                        .withCallback(new AuthenticationCallback() {
                    @Override public void onSuccess(IAuthenticationResult result) {
                        IAccount account = result.getAccount();
                        // The account is stored before callback runs, so activeId already returns
                        // the new id inside the callback.
                        select(account);
                        callback.success(account);
                    }
                    @Override public void onError(MsalException exception) {
                        callback.failure(describe(exception));
                    }
                    @Override public void onCancel() {
                        callback.failure("Microsoft sign-in was cancelled.");
                    }
                }).build();
                // A runtime exception while launching the interactive flow becomes a failure
                // message rather than propagating.
                try { app.acquireToken(request); }
                catch (RuntimeException exception) {
                    callback.failure("Microsoft sign-in could not be opened. Please try again.");
                }
            }
            @Override public void failure(String message) { callback.failure(message); }
        });
    }

    void signOut(IAccount account, Result<Boolean> callback) {
        withApplication(new Result<IMultipleAccountPublicClientApplication>() {
            @Override public void success(IMultipleAccountPublicClientApplication app) {
                app.removeAccount(account, new IMultipleAccountPublicClientApplication.RemoveAccountCallback() {
                    @Override public void onRemoved() {
                        // The stored selection is cleared only when the removed account is the
                        // active one; removing another account leaves the current choice intact.
                        MicrosoftProfilePhoto.forget(context, account.getId());
                        if (account.getId().equals(activeId())) {
                            context.getSharedPreferences("onedrive-account", Context.MODE_PRIVATE).edit()
                                    .remove("active").remove("label").apply();
                        }
                        callback.success(true);
                    }
                    @Override public void onError(MsalException exception) {
                        callback.failure(describe(exception));
                    }
                });
            }
            @Override public void failure(String message) { callback.failure(message); }
        });
    }

    /**
     * Blocking; it may be called only off the main thread, and it throws AccessRequired when the
     * user has to act before a token is possible.
     */
    String token(String expectedAccountId) throws IOException {
        // Waiting on the application future from the main thread would block the looper that
        // completes it, so such calls are rejected outright.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("OneDrive requests must run in the background.");
        }
        // The drawing's account must be the selected one; for example, if the drawing was saved
        // under account A while B is active, the user is asked to switch first.
        if (expectedAccountId == null || expectedAccountId.isEmpty()
                || !expectedAccountId.equals(activeId())) {
            throw new AccessRequired("Select the Microsoft account used for this drawing in OneDrive, then try again.");
        }
        try {
            // Each wait is limited to 45 seconds separately, so the two waits together can take up
            // to about 90 seconds before the silent acquisition even starts.
            IMultipleAccountPublicClientApplication app = application(context)
                    .get(45, TimeUnit.SECONDS);
            CompletableFuture<List<IAccount>> accounts = new CompletableFuture<>();
            app.getAccounts(new IPublicClientApplication.LoadAccountsCallback() {
                @Override public void onTaskCompleted(List<IAccount> result) {
                    accounts.complete(result == null ? Collections.emptyList() : result);
                }
                @Override public void onError(MsalException exception) {
                    accounts.completeExceptionally(exception);
                }
            });
            IAccount account = null;
            for (IAccount candidate : accounts.get(45, TimeUnit.SECONDS)) {
                if (expectedAccountId.equals(candidate.getId())) {
                    account = candidate;
                    break;
                }
            }
            if (account == null) {
                throw new AccessRequired("Sign in to your Microsoft account in OneDrive, then try again.");
            }
            // Uses the account's own authority so the silent request targets the tenant that
            // account signed in with.
            AcquireTokenSilentParameters request = new AcquireTokenSilentParameters.Builder()
                    .withScopes(SCOPES)
                    .forAccount(account)
                    .fromAuthority(account.getAuthority())
                    .build();
            // This synchronous overload blocks the current thread until a token is returned or an
            // exception is thrown.
            IAuthenticationResult result = app.acquireTokenSilent(request);
            // The user may have switched accounts while this thread waited, so a token for an
            // account that is no longer active is not returned.
            if (!expectedAccountId.equals(activeId())) {
                throw new IOException("The Microsoft account changed. Try again after selecting the drawing's account.");
            }
            return result.getAccessToken();
        } catch (MsalUiRequiredException exception) {
            throw new AccessRequired("Microsoft needs you to sign in again. Open OneDrive and choose Sign in.");
        } catch (MsalException exception) {
            throw new IOException(describe(exception));
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that get cleared, so callers further up can still see
            // the cancellation.
            Thread.currentThread().interrupt();
            throw new IOException("OneDrive operation cancelled.");
        } catch (ExecutionException | TimeoutException exception) {
            throw new IOException("Microsoft sign-in is unavailable. Open OneDrive and try signing in again.");
        }
    }

    static String describe(MsalException exception) {
        if (exception instanceof MsalUiRequiredException) {
            return "Microsoft needs you to sign in again. Your organization may require administrator approval for OneDrive access.";
        }
        String code = exception.getErrorCode();
        // The error code is shown only if it is 1 to 80 characters of letters, digits, underscore,
        // dot or hyphen. For example, "invalid_grant" is kept, while null or a code containing
        // spaces becomes "sign_in_failed".
        if (code == null || !code.matches("[a-zA-Z0-9_.-]{1,80}")) code = "sign_in_failed";
        return "Microsoft sign-in failed (" + code + "). Check your connection and account. "
                + "Work or school accounts may require administrator approval.";
    }
}
