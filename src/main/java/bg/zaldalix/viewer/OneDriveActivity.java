/*
 * Runs in one of two modes, chosen by the boolean intent extra "accounts_only": a Microsoft
 * account page with sign-in, switching, adding, connection check and sign-out, or a OneDrive
 * browser that picks a drawing to open or, with the "save" extra, a folder and name to save into.
 * Network work runs on a single background thread, and each result is posted back with
 * runOnUiThread. A result is applied only if the activity is still alive and the shared generation
 * counter still equals the value captured when the request started. The folders list is the path
 * from the root to the current folder, and visibleItems keeps the last rendered listing so the
 * page can be rebuilt without refetching. The caller gets RESULT_OK with a data Uri when an item
 * is chosen, or RESULT_FIRST_USER when the OneDrive app option is picked.
 */
package bg.zaldalix.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.microsoft.identity.client.IAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Browses OneDrive to open and save drawings, and manages the Microsoft accounts used for it. */
public final class OneDriveActivity extends Activity {
    /**
     * Runs background calls one at a time in submission order; onDestroy shuts it down with
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Path stack: index 0 is the root folder and the last entry is the folder on screen. Empty
     * means no listing has loaded yet; a size above 1 means the user is below the root.
     */
    private final ArrayList<OneDriveClient.Item> folders = new ArrayList<>();
    /**
     * Cleared in onDestroy; every async callback checks it before touching views.
     */
    private boolean alive = true;
    private MicrosoftSignIn auth;
    private OneDriveClient cloud;
    private IAccount account;
    private LinearLayout rows;
    private TextView accountLabel;
    private TextView location;
    private TextView accountStatus;
    private TextView message;
    private EditText filename;
    private Button signIn;
    private Button accounts;
    private Button signOut;
    private Button save;
    private ImageButton up;
    private ImageButton refresh;
    private Button sortButton;
    private Button addAccount;
    private Button checkConnection;
    private OneDriveSort sort;
    /**
     * The sorted items that render last showed, kept so a rebuild or a new sort order can redraw
     * without a network call.
     */
    private final ArrayList<OneDriveClient.Item> visibleItems = new ArrayList<>();
    private ProgressBar progress;
    /**
     * Bumped whenever a request starts or the account changes. Each callback compares its captured
     * copy with it, so results from superseded requests are dropped.
     */
    private int generation;
    private boolean busy;
    /**
     * True from the start of signIn until its callback; it keeps sign-in, account switching and
     * sort disabled even while busy is false.
     */
    private boolean authenticating;
    /**
     * Stays false through the first onResume, which follows onCreate's own loadAccounts, so that
     * first resume does not load the accounts a second time.
     */
    private boolean resumed;
    private SettingsStyle style;
    private AppTheme.Palette palette;
    private LinearLayout body;

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(I18n.wrap(base)); }

    /**
     * buildPage must run before loadAccounts, because loadAccounts calls busy(), which
     * dereferences the progress bar and buttons that buildPage creates.
     */
    @Override public void onCreate(Bundle state) {
        AppTheme.apply(this);
        super.onCreate(state);
        auth = new MicrosoftSignIn(this);
        buildPage();
        loadAccounts();
    }

    /**
     * Recreates the whole view tree from scratch. It is called from onCreate and again from
     * onConfigurationChanged, so every view field is reassigned here.
     */
    private void buildPage() {
        palette = AppTheme.current(this);
        style = new SettingsStyle(this);
        getWindow().setStatusBarColor(style.page);
        getWindow().setNavigationBarColor(style.page);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // These views exist in only one of the two page variants. Nulling them first makes the
        // null checks in busy() and elsewhere reflect the layout being built, not views left over
        // from an earlier build.
        filename = null; save = null; accountStatus = null; addAccount = null; checkConnection = null;
        body = style.vertical();
        body.setFitsSystemWindows(true);
        body.setTag(accountOnly() ? "microsoft.account.page" : "onedrive.browser");
        body.setBackgroundColor(style.page);
        LinearLayout header = new LinearLayout(this);
        ImageButton close = ViewerMenus.icon(this, "close", I18n.t(this, "Back"));
        close.setOnClickListener(view -> finish());
        style.toolbar(header, accountOnly() ? "Microsoft account" : "OneDrive", close);
        body.addView(header);
        // An indeterminate horizontal bar 3dp tall, hidden until busy(true) shows it.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        body.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        rows = style.vertical();
        location = style.literal("OneDrive", 14, false);
        up = ViewerMenus.icon(this, "up", I18n.t(this, "Up"));
        up.setTag("onedrive.up");
        up.setBackground(style.shape(style.card, 11, true));
        up.setOnClickListener(view -> up());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) up.setTooltipText(I18n.t(this, "Up"));
        refresh = ViewerMenus.icon(this, "refresh", I18n.t(this, "Refresh"));
        refresh.setTag("onedrive.refresh");
        refresh.setBackground(style.shape(style.card, 11, true));
        refresh.setOnClickListener(view -> refresh());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            refresh.setTooltipText(I18n.t(this, "Refresh"));
        }
        // The sort order is read from storage only once; later rebuilds keep the in-memory choice,
        // which chooseSort updates and saves.
        if (sort == null) sort = OneDriveSort.read(this);
        sortButton = button("Sort", this::chooseSort);
        sortButton.setTag("onedrive.sort");
        sortButton.setTextSize(12f);
        sortButton.setContentDescription(I18n.t(this, "Sort") + ": " + sort.label(this));
        signIn = style.action("Sign in", "onedrive.signin", true, this::signIn);
        accounts = style.action("Switch account", "onedrive.accounts", false, this::chooseAccount);
        signOut = style.action("Sign out", "onedrive.signout", false, this::signOut);
        // A polite live region, so screen readers announce each status text that info() sets.
        message = label("Sign in with your personal or work/school Microsoft account to open and save drawings in OneDrive.", 13);
        message.setTextColor(palette.muted);
        message.setPadding(0, dp(10), 0, dp(10));
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        message.setTag("onedrive.status");
        // The views shared by both variants are created above; accountPage and browserPage only
        // place them.
        if (accountOnly()) accountPage(); else browserPage();
        setContentView(body);
        ButtonFeedback.watch(body);
    }

    /**
     * Rebuilds the layout with the new configuration's resources and carries over the user-visible
     * state: the filename draft and cursor, the status text, the rendered listing and the busy
     * state.
     */
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        String draftFilename = filename == null ? null : filename.getText().toString();
        String status = message.getText().toString();
        // getSelectionStart can return -1 when there is no selection, so it is floored at 0 before
        // being restored.
        int draftCursor = filename == null ? 0 : Math.max(0, filename.getSelectionStart());
        buildPage();
        // profileCard recreated accountLabel showing "Not signed in", so the current account has
        // to be written back.
        accountLabel.setText(account == null ? I18n.t(this, "Not signed in") : account.getUsername());
        signIn.setText(I18n.t(this, account == null ? "Sign in" : "Sign in again"));
        message.setText(status);
        if (!accountOnly()) {
            // A copy is passed because render clears visibleItems before refilling it; passing
            // visibleItems itself would empty the input, and the list would come back blank.
            render(new ArrayList<>(visibleItems));
            updateLocation();
            if (filename != null && draftFilename != null) {
                filename.setText(draftFilename);
                filename.setSelection(Math.min(draftCursor, draftFilename.length()));
            }
        }
        // Reapplies the enabled, alpha and visibility states to the freshly built controls.
        busy(busy);
    }

    /**
     * The parameter shadows the account field. When true (account page), it uses a larger 92dp row
     * and 68dp photo and adds a status badge row. When false (browser), it uses a 68dp row and
     * 48dp photo, and the whole row opens the account page.
     */
    private LinearLayout profileCard(boolean account) {
        LinearLayout card = style.card("microsoft.profile.card");
        LinearLayout profileRow = style.row();
        profileRow.setMinimumHeight(dp(account ? 92 : 68));
        MicrosoftAccountButton photo = new MicrosoftAccountButton(this);
        photo.setBackgroundColor(Color.TRANSPARENT);
        photo.setTag("microsoft.profile.photo");
        photo.setContentDescription(I18n.t(this, "Microsoft account"));
        // On the account page the photo opens the account chooser; in the browser it opens a
        // separate account-only instance of this activity.
        photo.setOnClickListener(view -> { if (accountOnly()) chooseAccount(); else openAccounts(); });
        profileRow.addView(photo, new LinearLayout.LayoutParams(dp(account ? 68 : 48), dp(account ? 68 : 48)));
        LinearLayout text = style.vertical();
        text.setPadding(dp(12), 0, 0, 0);
        accountLabel = style.literal(I18n.t(this, "Not signed in"), account ? 18 : 14, false);
        accountLabel.setTag("microsoft.account.name");
        accountLabel.setMaxLines(3);
        text.addView(accountLabel);
        TextView brand = style.text("Microsoft account", 12, true);
        brand.setPadding(0, dp(4), 0, 0);
        text.addView(brand);
        profileRow.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageView microsoft = new ImageView(this);
        microsoft.setImageDrawable(new UiIcon("microsoft", palette.ink));
        microsoft.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams mark = new LinearLayout.LayoutParams(dp(24), dp(24));
        mark.setMarginStart(dp(10));
        profileRow.addView(microsoft, mark);
        card.addView(profileRow);
        if (account) {
            style.line(card);
            LinearLayout status = style.row();
            status.addView(style.text("Account status", 14, true),
                    new LinearLayout.LayoutParams(0, -2, 1f));
            accountStatus = style.badge("Not signed in");
            accountStatus.setTag("microsoft.account.status");
            status.addView(accountStatus);
            card.addView(status);
        } else style.clickable(profileRow, this::openAccounts);
        return card;
    }

    /** Builds the standalone Microsoft account page with its account actions. */
    private void accountPage() {
        ScrollView page = new ScrollView(this);
        page.setFillViewport(true);
        page.setClipToPadding(false);
        page.setTag("microsoft.account.scroll");
        LinearLayout content = style.vertical();
        content.setPadding(dp(16), dp(4), dp(16), dp(24));
        page.addView(content);
        // Height 0 with weight 1 lets the scroll view take all the space left under the header and
        // the progress bar.
        body.addView(page, new LinearLayout.LayoutParams(-1, 0, 1f));
        content.addView(profileCard(true));
        style.heading(content, "Account actions", "account");
        LinearLayout actions = style.card("microsoft.account.actions");
        actions.setPadding(dp(12), dp(6), dp(12), dp(12));
        style.add(actions, signIn, 6);
        style.add(actions, accounts, 8);
        // Adding an account goes through the same signIn flow as the main sign-in button.
        addAccount = style.action("Add Microsoft account", "onedrive.add.account", false, this::signIn);
        style.add(actions, addAccount, 8);
        checkConnection = style.action("Check connection", "onedrive.check.connection", false,
                this::checkConnection);
        style.add(actions, checkConnection, 8);
        style.add(actions, signOut, 8);
        style.add(content, actions, 10);
        style.add(content, message, 12);
    }

    /** Builds the OneDrive browser with path navigation and the open/save dock. */
    private void browserPage() {
        // Below 500dp of screen height, the profile, navigation and file list share one scroll
        // view. Otherwise only the file list scrolls and the controls above it stay fixed. The
        // dock sits outside the scrolling area in both cases.
        boolean compactHeight = getResources().getConfiguration().screenHeightDp < 500;
        // content is either a new column inside the compact scroll view or body itself.
        LinearLayout content = compactHeight ? style.vertical() : body;
        if (compactHeight) {
            ScrollView page = new ScrollView(this);
            page.setTag("onedrive.compact.scroll");
            page.setClipToPadding(false);
            page.addView(content);
            body.addView(page, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        LinearLayout profile = profileCard(false);
        LinearLayout.LayoutParams profileParams = new LinearLayout.LayoutParams(-1, -2);
        profileParams.setMargins(dp(16), 0, dp(16), dp(10));
        content.addView(profile, profileParams);
        LinearLayout signInRow = new LinearLayout(this);
        signInRow.setPadding(dp(16), 0, dp(16), 0);
        signInRow.addView(signIn, new LinearLayout.LayoutParams(-1, -2));
        content.addView(signInRow);
        LinearLayout navigation = style.row();
        navigation.setTag("onedrive.navigation");
        navigation.setPadding(dp(16), dp(8), dp(16), 0);
        navigation.addView(up, new LinearLayout.LayoutParams(dp(48), dp(48)));
        location.setSingleLine(true);
        // Removing the ellipsis lets the full single-line path scroll sideways in pathScroll
        // instead of being cut off.
        location.setEllipsize(null);
        location.setPadding(dp(8), dp(12), dp(8), dp(12));
        location.setTag("onedrive.location");
        // The path is always laid out left to right, so "OneDrive / A / B" keeps its order in
        // right-to-left locales.
        location.setTextDirection(View.TEXT_DIRECTION_LTR);
        HorizontalScrollView pathScroll = new HorizontalScrollView(this);
        pathScroll.setTag("onedrive.path.scroll");
        pathScroll.setFillViewport(true);
        pathScroll.setHorizontalScrollBarEnabled(false);
        pathScroll.setHorizontalFadingEdgeEnabled(true);
        pathScroll.setFadingEdgeLength(dp(16));
        pathScroll.addView(location, new android.widget.FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        navigation.addView(pathScroll, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sortParams.setMarginEnd(dp(8));
        navigation.addView(sortButton, sortParams);
        navigation.addView(refresh, new LinearLayout.LayoutParams(dp(44), dp(48)));
        updateLocation();
        content.addView(navigation);
        message.setPadding(dp(18), dp(4), dp(18), dp(8));
        content.addView(message);
        if (compactHeight) {
            rows.setPadding(dp(16), 0, dp(16), dp(20));
            content.addView(rows);
        } else {
            ScrollView fileScroll = new ScrollView(this);
            fileScroll.setTag("onedrive.files.scroll");
            fileScroll.setClipToPadding(false);
            fileScroll.setPadding(dp(16), 0, dp(16), dp(20));
            fileScroll.addView(rows);
            body.addView(fileScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        // Added to body after the list, so it stays pinned at the bottom below the scrolling area.
        LinearLayout dock = style.vertical();
        dock.setPadding(dp(16), dp(8), dp(16), dp(16));
        dock.setBackgroundColor(style.page);
        body.addView(dock);
        if (isSave()) {
            dock.addView(style.text("Filename", 12, true));
            filename = new EditText(this);
            filename.setTag("onedrive.filename");
            filename.setSingleLine(true);
            // Prefilled from the intent's "filename" extra; a missing extra leaves the field
            // empty.
            filename.setText(getIntent().getStringExtra("filename"));
            filename.setTextColor(palette.ink);
            filename.setBackgroundTintList(ColorStateList.valueOf(palette.accent));
            I18n.keep(filename);
            dock.addView(filename, new LinearLayout.LayoutParams(-1, dp(52)));
            save = style.action("Save here", "onedrive.save", true, this::saveHere);
            style.add(dock, save, 8);
        } else {
            dock.addView(style.action("Open using the OneDrive app", "onedrive.external", false, () -> {
                // RESULT_FIRST_USER, so the caller can tell this choice apart from RESULT_OK and
                // RESULT_CANCELED.
                setResult(RESULT_FIRST_USER);
                finish();
            }));
        }
    }

    /**
     * Starts a second instance in account-only mode; onResume here notices if that page changed
     * the active account.
     */
    private void openAccounts() { startActivity(new Intent(this, OneDriveActivity.class).putExtra("accounts_only", true)); }

    /**
     * Ignored while busy or signing in. Picking an order saves it and redraws the current items
     * locally, without reloading.
     */
    private void chooseSort() {
        if (busy || authenticating) return;
        new UiDialogs(this).setTitle("Sort").setSingleChoiceItems(OneDriveSort.labels(this),
                sort.choice, (dialog, choice) -> {
                    // The dialog can outlive the activity, so the choice is dropped once it is
                    // destroyed.
                    if (!alive) return;
                    sort = new OneDriveSort(choice);
                    sort.save(this);
                    sortButton.setContentDescription(I18n.t(this, "Sort") + ": " + sort.label(this));
                    render(new ArrayList<>(visibleItems));
                    dialog.dismiss();
                }).setNegativeButton("Cancel", null).show().getListView()
                .setTag("onedrive.sort.choices");
    }

    /** Verifies the OneDrive connection without opening a drawing. */
    private void checkConnection() {
        if (busy || authenticating || cloud == null) return;
        // Taking a new generation drops any listing still in flight, and this check's own result
        // is dropped if something newer starts first.
        int check = ++generation;
        // Captured so the worker keeps using the client chosen at the start, even if use()
        // replaces cloud meanwhile.
        OneDriveClient client = cloud;
        busy(true);
        info("Checking OneDrive connection…");
        worker.execute(() -> {
            try {
                client.root();
                runOnUiThread(() -> {
                    if (!alive || check != generation) return;
                    busy(false);
                    info("OneDrive connection verified.");
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!alive || check != generation) return;
                    busy(false);
                    info(OneDriveHttp.message(this, exception));
                });
            }
        });
    }

    /** Resynchronizes the browser when the standalone account page changes the active account. */
    @Override protected void onResume() {
        super.onResume();
        // Reloads only when the stored active id differs from the displayed account's id, with ""
        // standing for no account. The account page itself, a sign-in in progress and the first
        // resume are skipped.
        if (resumed && !accountOnly() && !authenticating && auth != null
                && !auth.activeId().equals(account == null ? "" : account.getId())) {
            // Stale callbacks return before calling busy(false), so busy is cleared here;
            // otherwise load() would refuse to start for the new account.
            generation++;
            busy(false);
            loadAccounts();
        }
        resumed = true;
    }

    private boolean accountOnly() { return getIntent().getBooleanExtra("accounts_only", false); }
    private boolean isSave() { return getIntent().getBooleanExtra("save", false); }
    /**
     * Creates an action button with no view tag.
     */
    private Button button(String text, Runnable action) {
        return style.action(text, null, false, action);
    }
    private TextView label(String text, int size) {
        TextView label = new TextView(this);
        label.setText(I18n.t(this, text));
        label.setTextColor(palette.ink);
        label.setTextSize(size);
        return label;
    }

    private int dp(int value) { return ViewerMenus.dp(this, value); }

    /**
     * The single place that derives every control's state from busy, authenticating, account,
     * cloud and folders; call it after changing any of them. Up needs a folder below the root,
     * save needs a loaded folder, and refresh needs an account.
     */
    private void busy(boolean active) {
        busy = active;
        progress.setVisibility(active ? View.VISIBLE : View.GONE);
        signIn.setEnabled(!active && !authenticating); accounts.setEnabled(!active && !authenticating);
        signOut.setEnabled(!active && !authenticating && account != null);
        refresh.setEnabled(!active && account != null);
        refresh.setAlpha(refresh.isEnabled() ? 1f : 0.35f);
        up.setEnabled(!active && folders.size() > 1);
        up.setAlpha(up.isEnabled() ? 1f : 0.35f);
        if (save != null) save.setEnabled(!active && !folders.isEmpty());
        sortButton.setEnabled(!active && !authenticating);
        if (addAccount != null) addAccount.setEnabled(!active && !authenticating);
        if (checkConnection != null) checkConnection.setEnabled(!active && !authenticating && cloud != null);
        // In the browser the sign-in button is hidden once an account is active; the account page
        // always shows it, relabelled as "Sign in again".
        if (!accountOnly()) signIn.setVisibility(account == null ? View.VISIBLE : View.GONE);
        if (accountStatus != null) accountStatus.setText(I18n.t(this,
                account == null ? "Not signed in" : "Connected"));
    }

    /**
     * All status text goes through I18n.t, including error details passed in from callbacks.
     */
    private void info(String text) { message.setText(I18n.t(this, text)); }

    /**
     * Chooses the account to show. A listed account whose id matches auth.activeId() wins. Failing
     * that, a lone account is selected and stored. Several unmatched accounts open the chooser,
     * and an empty list resets to signed out. For example, two accounts with no stored match open
     * a dialog with three entries.
     */
    private void loadAccounts() {
        busy(true);
        auth.accounts(new MicrosoftSignIn.Result<List<IAccount>>() {
            @Override public void success(List<IAccount> result) {
                if (!alive) return;
                busy(false);
                IAccount chosen = null;
                // The loop has no break, so if ids repeated, the last match would win.
                for (IAccount candidate : result) if (candidate.getId().equals(auth.activeId())) chosen = candidate;
                if (chosen == null && result.size() == 1) { chosen = result.get(0); auth.select(chosen); }
                if (chosen != null) use(chosen);
                else if (!result.isEmpty()) choose(result);
                else signedOut();
            }
            @Override public void failure(String details) { if (alive) { busy(false); info(details); } }
        });
    }

    /**
     * Returns the page to its signed-out state and drops in-flight results by bumping the
     * generation.
     */
    private void signedOut() {
        generation++;
        // Read before the stored active entries are removed, so that account's cached profile
        // photo can still be forgotten.
        String signedOutId = auth.activeId();
        getSharedPreferences("onedrive-account", MODE_PRIVATE).edit()
                .remove("active").remove("label").apply();
        // An empty id means no account was active, so no cached photo is cleared.
        if (!signedOutId.isEmpty()) MicrosoftProfilePhoto.forget(this, signedOutId);
        account = null; cloud = null; folders.clear(); visibleItems.clear(); rows.removeAllViews();
        accountLabel.setText(I18n.t(this, "Not signed in")); updateLocation();
        signIn.setText(I18n.t(this, "Sign in"));
        busy(false);
    }

    private void signIn() {
        if (busy || authenticating) return;
        // authenticating is set before busy(true), so busy() also disables the sign-in, switch,
        // add and sort controls.
        authenticating = true; busy(true);
        info("Complete Microsoft sign-in in your browser or Microsoft Authenticator.");
        auth.signIn(this, new MicrosoftSignIn.Result<IAccount>() {
            @Override public void success(IAccount signedIn) {
                if (!alive) return;
                // Both outcomes clear authenticating before busy(false), so the controls are
                // enabled again; only success switches to the signed-in account.
                authenticating = false; busy(false); use(signedIn);
            }
            @Override public void failure(String details) {
                if (!alive) return;
                authenticating = false; busy(false); info(details);
            }
        });
    }

    private void chooseAccount() {
        if (busy || authenticating) return;
        busy(true);
        auth.accounts(new MicrosoftSignIn.Result<List<IAccount>>() {
            @Override public void success(List<IAccount> available) {
                if (!alive) return;
                busy(false); choose(available);
            }
            @Override public void failure(String details) { if (alive) { busy(false); info(details); } }
        });
    }

    /**
     * Adds one extra entry after the accounts for adding an account. With two accounts the labels
     * are [first, second, "Add Microsoft account"], and index 2 starts signIn.
     */
    private void choose(List<IAccount> choices) {
        String[] labels = new String[choices.size() + 1];
        for (int index = 0; index < choices.size(); index++) labels[index] = choices.get(index).getUsername();
        labels[choices.size()] = I18n.t(this, "Add Microsoft account");
        new UiDialogs(this).setTitle("Microsoft accounts").setItems(labels, (dialog, choice) -> {
            if (choice == choices.size()) signIn();
            else use(choices.get(choice));
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Asks for confirmation first; busy is set only after the user confirms.
     */
    private void signOut() {
        if (busy || account == null) return;
        new UiDialogs(this).setTitle("Sign out")
                .setMessage("Sign out of this Microsoft account in ZaldaLix? Your OneDrive files will remain in OneDrive.")
                .setPositiveButton("Sign out", (dialog, choice) -> {
            busy(true);
            auth.signOut(account, new MicrosoftSignIn.Result<Boolean>() {
                @Override public void success(Boolean ignored) {
                    if (!alive) return;
                    // signedOut clears busy and the listing before the confirmation text is shown.
                    signedOut();
                    info("Signed out of Microsoft in ZaldaLix.");
                }
                @Override public void failure(String details) { if (alive) { busy(false); info(details); } }
            });
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Makes the account current, stores it as active through auth.select, creates a client bound
     * to its id and clears the path. The account page stops at a status message, while the browser
     * loads the root. load() returns early while busy, so every caller clears busy before calling
     * this.
     */
    private void use(IAccount selected) {
        generation++;
        account = selected; auth.select(selected);
        cloud = new OneDriveClient(this, selected.getId());
        folders.clear(); accountLabel.setText(selected.getUsername());
        signIn.setText(I18n.t(this, "Sign in again"));
        if (accountOnly()) {
            busy(false);
            info("Microsoft account connected to ZaldaLix.");
        } else load(null);
    }

    /**
     * A null folder means the root. The root item itself is fetched on the worker, and the path
     * stack is updated only when the result is applied.
     */
    private void load(OneDriveClient.Item folder) {
        if (busy || cloud == null) return;
        OneDriveClient client = cloud;
        int request = ++generation;
        // Old rows are cleared right away so stale items cannot be tapped while the new listing
        // loads.
        busy(true); info("Loading OneDrive…"); visibleItems.clear(); rows.removeAllViews();
        // For the root, an empty listing is drawn at once; render still shows the pending-uploads
        // section while folders has at most one entry.
        if (folder == null) render(java.util.Collections.emptyList());
        worker.execute(() -> {
            try {
                OneDriveClient.Item target = folder == null ? client.root() : folder;
                List<OneDriveClient.Item> loaded = client.children(target);
                // Saving lists only folders and drawings the viewer can open.
                if (isSave()) loaded.removeIf(item -> !item.folder && !OneDriveClient.cadFile(item.name));
                runOnUiThread(() -> {
                    if (!alive || request != generation) return;
                    // Returning to a folder already on the path cuts the path back to it; any
                    // other folder is pushed. For example, [root, A, B] loading A gives [root, A],
                    // refreshing B leaves it unchanged, and opening child C gives [root, A, B, C].
                    if (folder != null) {
                        int existing = -1;
                        for (int index = 0; index < folders.size(); index++)
                            if (folders.get(index).id.equals(target.id)) { existing = index; break; }
                        if (existing >= 0) while (folders.size() > existing + 1) folders.remove(folders.size() - 1);
                        else folders.add(target);
                    } else {
                        folders.clear(); folders.add(target);
                    }
                    updateLocation(); render(loaded); busy(false);
                    info(loaded.isEmpty() ? "No drawings in this folder." : "Choose a folder or drawing.");
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!alive || request != generation) return;
                    busy(false);
                    // Falls back to a generic text when the exception has no message.
                    info(exception.getMessage() == null
                            ? "OneDrive could not be loaded." : exception.getMessage());
                });
            }
        });
    }

    /**
     * Sorts by the first configured locale, stores the result as visibleItems and rebuilds every
     * row.
     */
    private void render(List<OneDriveClient.Item> items) {
        items = sort.sorted(items, getResources().getConfiguration().getLocales().get(0));
        visibleItems.clear();
        visibleItems.addAll(items);
        rows.removeAllViews();
        OneDriveDates.Display dates = new OneDriveDates.Display(this);
        // Pending uploads appear only in open mode, at the root, with an account selected.
        if (!isSave() && folders.size() <= 1 && account != null) {
            List<Uri> recovery = OneDriveProvider.pending(this, account.getId());
            if (!recovery.isEmpty()) {
                style.heading(rows, "Pending OneDrive uploads", "save");
                // Each pending Uri is read separately; one that throws IOException is skipped
                // without hiding the others.
                for (Uri uri : recovery) try {
                    OneDriveClient.Item item = OneDriveProvider.item(this, uri);
                    Button pending = style.action(item.name, "onedrive.recovery", false, () -> {
                        // Choosing a pending upload returns its Uri directly, without going
                        // through open().
                        setResult(RESULT_OK, new Intent().setData(uri));
                        finish();
                    });
                    I18n.keep(pending);
                    style.add(rows, pending, 8);
                } catch (IOException ignored) {}
            }
        }
        for (OneDriveClient.Item item : items) {
            LinearLayout row = style.row();
            row.setTag(item.folder ? "onedrive.folder" : "onedrive.file");
            row.setMinimumHeight(dp(76)); row.setPadding(dp(12), dp(10), dp(10), dp(10));
            row.setBackground(style.shape(style.card, 14, true));
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(new UiIcon(item.folder ? "open" : "file", palette.accent));
            icon.setPadding(dp(8), dp(8), dp(8), dp(8));
            icon.setBackground(style.shape(palette.pale, 10, false));
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
            LinearLayout text = style.vertical(); text.setPadding(dp(12), 0, dp(8), 0);
            LinearLayout primaryLine = new LinearLayout(this);
            primaryLine.setGravity(Gravity.TOP);
            TextView name = style.literal(item.name, 15, false);
            name.setMaxLines(3); name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                name.setTooltipText(item.name);
            primaryLine.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
            // When modifiedAt is Long.MIN_VALUE, only the date text is shown, with no time line.
            TextView modified = style.literal(dates.date(item.modifiedAt)
                    + (item.modifiedAt == Long.MIN_VALUE ? "" : "\n" + dates.time(item.modifiedAt)), 12, true);
            modified.setTag("onedrive.modified." + item.id);
            modified.setGravity(Gravity.END); modified.setMaxWidth(dp(104)); modified.setMaxLines(3);
            modified.setContentDescription(I18n.t(this, "Last modified") + ": " + dates.full(item.modifiedAt));
            LinearLayout.LayoutParams modifiedParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            modifiedParams.setMarginStart(dp(8));
            primaryLine.addView(modified, modifiedParams);
            text.addView(primaryLine);
            // Files show the text after the last dot in upper case, so "plan.dwg" gives "DWG".
            // With no dot, lastIndexOf returns -1, +1 gives 0, and the whole name is used, so
            // "README" gives "README".
            String type = item.folder ? I18n.t(this, "Folder")
                    : item.name.substring(Math.max(0, item.name.lastIndexOf('.') + 1)).toUpperCase(java.util.Locale.ROOT);
            if (!item.folder) type += " · " + android.text.format.Formatter.formatShortFileSize(this, item.size);
            TextView detail = style.literal(type, 12, true);
            detail.setPadding(0, dp(4), 0, 0);
            text.addView(detail);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
            style.arrow(row);
            row.setContentDescription(item.name + ", " + I18n.t(this, "Last modified")
                    + ": " + dates.full(item.modifiedAt));
            // Taps are ignored while busy. A folder navigates into it; in save mode a file only
            // copies its name into the filename field; in open mode a file is opened.
            style.clickable(row, () -> {
                if (busy) return;
                if (item.folder) load(item);
                else if (isSave()) filename.setText(item.name);
                else open(item);
            });
            style.add(rows, row, 10);
        }
    }

    /**
     * Maps the item to a Uri through OneDriveProvider. In save mode, or when no local changes are
     * pending, it returns that Uri at once, first updating the stored item in save mode. Otherwise
     * it lets the user keep the local copy or discard it and take the cloud copy. Failures are
     * shown as status text.
     */
    private void open(OneDriveClient.Item item) {
        try {
            Uri uri = OneDriveProvider.remember(this, item);
            if (isSave() || !OneDriveProvider.hasPending(this, uri)) {
                if (isSave()) OneDriveProvider.update(this, uri, item);
                result(uri);
                return;
            }
            new UiDialogs(this).setTitle("Unsaved OneDrive changes")
                    .setMessage("A local copy has changes that have not reached OneDrive.")
                    .setPositiveButton("Continue local copy", (dialog, choice) -> result(uri))
                    .setNeutralButton("Use cloud copy", (dialog, choice) -> {
                try { OneDriveProvider.discardPending(this, uri); OneDriveProvider.update(this, uri, item);
                    result(uri); } catch (IOException exception) { info(OneDriveHttp.message(this, exception)); }
            }).setNegativeButton("Cancel", null).show();
        } catch (Exception exception) { info(OneDriveHttp.message(this, exception)); }
    }

    /**
     * Returns the chosen Uri to the caller and closes.
     */
    private void result(Uri uri) { setResult(RESULT_OK, new Intent().setData(uri)); finish(); }

    /**
     * Index 0 is the root and is shown as "OneDrive", so [root, A, B] displays "OneDrive / A / B".
     */
    private void updateLocation() {
        StringBuilder path = new StringBuilder("OneDrive");
        for (int index = 1; index < folders.size(); index++) path.append(" / ").append(folders.get(index).name);
        String text = path.toString();
        location.setText(text);
        location.setContentDescription(text);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            location.setTooltipText(text);
        }
    }
    /**
     * Loads the parent, the second-to-last path entry; load() then trims the path back to it.
     */
    private void up() { if (!busy && folders.size() >= 2) load(folders.get(folders.size() - 2)); }
    /**
     * Reloads the current folder, or the root when nothing has loaded yet.
     */
    private void refresh() { if (!busy && cloud != null) load(folders.isEmpty() ? null : folders.get(folders.size() - 1)); }

    /**
     * Saves into the folder on screen. The name must keep the requested extension, checked
     * case-insensitively on the name. Then the worker resolves the destination: an existing folder
     * is refused, a target with an empty id is treated as a new file and opened directly, and an
     * existing file asks before replacing.
     */
    private void saveHere() {
        if (busy || cloud == null || folders.isEmpty()) return;
        String requestedName = filename.getText().toString();
        String extension = getIntent().getStringExtra("extension");
        // With extension "dwg", "Plan.DWG" lowercases to "plan.dwg" and passes, while "plan.dxf"
        // is rejected with a message.
        if (extension != null && !requestedName.toLowerCase(java.util.Locale.ROOT)
                .endsWith("." + extension)) {
            info("Keep the selected file extension: ." + extension);
            return;
        }
        OneDriveClient client = cloud;
        OneDriveClient.Item parent = folders.get(folders.size() - 1);
        int request = ++generation;
        busy(true);
        worker.execute(() -> {
            try {
                OneDriveClient.Item target = client.destination(parent, requestedName);
                runOnUiThread(() -> {
                    if (!alive || request != generation) return;
                    busy(false);
                    if (target.folder) info("A folder with this name already exists.");
                    else if (target.id.isEmpty()) open(target);
                    else new UiDialogs(this).setTitle("Replace OneDrive file?").setMessage(target.name)
                            .setPositiveButton("Replace", (dialog, choice) -> open(target))
                            .setNegativeButton("Cancel", null).show();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> { if (alive && request == generation) { busy(false); info(OneDriveHttp.message(this, exception)); } });
            }
        });
    }

    /**
     * Back climbs one folder while below the root, and leaves the activity only from the root or
     * while busy.
     */
    @Override public void onBackPressed() { if (!busy && folders.size() > 1) up(); else super.onBackPressed(); }
    /**
     * Only the save dock has a filename field, so only that draft is kept across recreation.
     */
    @Override public void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); if (filename != null) state.putString("filename", filename.getText().toString()); }
    @Override public void onRestoreInstanceState(Bundle state) { super.onRestoreInstanceState(state); if (filename != null && state.containsKey("filename")) filename.setText(state.getString("filename")); }
    /**
     * alive is cleared and the generation bumped before shutdownNow, so any callback already
     * posted to the main thread discards its result.
     */
    @Override protected void onDestroy() { alive = false; generation++; worker.shutdownNow(); super.onDestroy(); }
}
