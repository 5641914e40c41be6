/*
 * Tests OneDriveActivity and OneDriveProvider under Robolectric against GraphStandIn, which serves
 * a temporary drive holding a folder, a DXF, a PDF and a text file. Views are found by tag through
 * a depth-first walk of the decor view. await polls a condition while idling the main looper so
 * that posted callbacks run. Calls the app makes off the main thread, such as provider reads and
 * uploads, go through one background executor while the main looper keeps turning. Each test signs
 * in through the page's own button before browsing, saving or signing out.
 */
package bg.zaldalix.viewer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.graph.GraphStandIn;

/** OneDrive: sign in and out, browse and open from OneDrive, save into it (Graph stand-in). */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {
    /**
     * An empty ENTITIES section and EOF, compared byte for byte after download and upload.
     */
    private static final byte[] DXF = "0\nSECTION\n2\nENTITIES\n0\nENDSEC\n0\nEOF\n".getBytes(StandardCharsets.US_ASCII);
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File drive;
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before public void startGraph() throws Exception {
        drive = temp.newFolder("drive");
        new File(drive, "Plans").mkdir();
        Files.write(new File(drive, "site.dxf").toPath(), DXF);
        Files.write(new File(drive, "notes.pdf").toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(drive, "todo.txt").toPath(), new byte[] { 1 });
        GraphStandIn.start(drive);
        // Each test is a new app process: MicrosoftSignIn's static application would keep the last test's context.
        java.lang.reflect.Field application = MicrosoftSignIn.class.getDeclaredField("application");
        application.setAccessible(true);
        application.set(null, null);
    }

    /**
     * shutdownNow keeps a job that is still running from outliving the test.
     */
    @After public void stopGraph() { GraphStandIn.stop(); background.shutdownNow(); }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, about ten
     * seconds in all, and fails with "timed out" if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Off the main thread, as the app's OneDrive calls must be, while the main looper runs. */
    private <T> T off(Callable<T> job) throws Exception {
        // The single-thread executor runs jobs one at a time. await keeps the main looper running
        // so that callbacks the job posts there complete, and get rethrows a job's failure wrapped
        // in ExecutionException.
        Future<T> result = background.submit(job);
        await(result::isDone);
        return result.get();
    }

    /**
     * Collects every view whose tag equals the given one, parent before children.
     */
    private static List<View> tagged(View view, String tag, List<View> found) {
        if (tag.equals(view.getTag())) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            tagged(((ViewGroup) view).getChildAt(i), tag, found);
        return found;
    }

    private static View one(Activity activity, String tag) {
        // Returns the first match; with no match, get(0) throws IndexOutOfBoundsException.
        return tagged(activity.getWindow().getDecorView(), tag, new ArrayList<>()).get(0);
    }

    /**
     * Joins the text of every TextView beneath the view, depth first, one per line, so assertions
     * can compare positions in the listing.
     */
    private static String text(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            all.append(text(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** Starts OneDriveActivity with the extras, signs in through "Sign in" and waits for the listing. */
    private Activity signedIn(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(OneDriveActivity.class, intent).setup().get();
        await(() -> one(activity, "onedrive.signin").isEnabled());
        one(activity, "onedrive.signin").performClick();
        // The account label begins "Not" until sign-in finishes, so a label that no longer starts
        // that way marks the end.
        await(() -> !((TextView) one(activity, "microsoft.account.name")).getText().toString().startsWith("Not"));
        return activity;
    }

    @Test public void signInShowsTheAccountAndSignOutRemovesItAfterConfirming() throws Exception {
        Activity activity = signedIn(new Intent().putExtra("accounts_only", true));
        TextView name = (TextView) one(activity, "microsoft.account.name");
        assertTrue(name.getText().toString(), name.getText().toString().matches("user\\d+@example\\.com"));
        assertEquals("Connected", ((TextView) one(activity, "microsoft.account.status")).getText().toString());

        // Sign-out opens a confirmation dialog and changes nothing until its positive button is
        // pressed.
        one(activity, "onedrive.signout").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Signed in until confirmed", name.getText().toString(), MicrosoftSignIn.accountLabel(activity));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming clears the active account id along with the label.
        await(() -> name.getText().toString().equals("Not signed in"));
        assertEquals("", new MicrosoftSignIn(activity).activeId());
        // A lone remaining account would be adopted by a new page: none is.
        Activity again = Robolectric.buildActivity(OneDriveActivity.class, new Intent().putExtra("accounts_only", true)).setup().get();
        await(() -> one(again, "onedrive.signin").isEnabled());
        assertEquals("Not signed in", ((TextView) one(again, "microsoft.account.name")).getText().toString());
    }

    @Test public void browseListsDrawingsAndOpensTheDxfAsItsBytes() throws Exception {
        Activity activity = signedIn(new Intent());
        await(() -> tagged(activity.getWindow().getDecorView(), "onedrive.file", new ArrayList<>()).size() == 2);
        String listed = text(activity.getWindow().getDecorView());
        // Plans appears above notes.pdf, putting the folder ahead of files.
        assertTrue(listed, listed.indexOf("Plans") < listed.indexOf("notes.pdf") && listed.contains("site.dxf"));
        assertTrue(listed, !listed.contains("todo.txt"));
        // Opening the folder row shows the path "OneDrive / Plans", and up returns to the root,
        // whose listing again holds site.dxf.
        one(activity, "onedrive.folder").performClick();
        TextView location = (TextView) one(activity, "onedrive.location");
        await(() -> location.getText().toString().equals("OneDrive / Plans"));
        one(activity, "onedrive.up").performClick();
        await(() -> location.getText().toString().equals("OneDrive") && text(activity.getWindow().getDecorView()).contains("site.dxf"));

        View dxf = tagged(activity.getWindow().getDecorView(), "onedrive.file", new ArrayList<>()).stream()
                .filter(row -> text(row).contains("site.dxf")).findFirst().get();
        // Clicking the DXF row finishes the page with RESULT_OK and a content URI under the
        // provider's authority.
        dxf.performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = result.getData();
        assertTrue(uri.toString(), uri.toString().startsWith("content://bg.zaldalix.viewer.onedrive/item/"));
        // Registering the provider lets the resolver open the returned URI; the read goes through
        // off() so that it happens off the main thread.
        Robolectric.setupContentProvider(OneDriveProvider.class, OneDriveProvider.AUTHORITY);
        byte[] bytes = off(() -> { try (InputStream in = activity.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); } });
        assertArrayEquals(DXF, bytes);
    }

    @Test public void saveHereUploadsANewFileAndReplacesOnlyAfterAsking() throws Exception {
        // Save mode with a file name not yet in the drive, so the save button finishes the page
        // without asking.
        Activity activity = signedIn(new Intent().putExtra("save", true).putExtra("filename", "new.dxf").putExtra("extension", "dxf"));
        await(() -> one(activity, "onedrive.save").isEnabled());
        one(activity, "onedrive.save").performClick();
        await(() -> shadowOf(activity).getResultIntent() != null);
        Uri uri = shadowOf(activity).getResultIntent().getData();
        File local = temp.newFile("local.dxf");
        Files.write(local.toPath(), DXF);
        // The returned URI names the destination; upload sends the local file there and returns
        // the created item.
        OneDriveClient.Item saved = off(() -> OneDriveProvider.upload(activity, uri, local, null));
        assertEquals("new.dxf", saved.name);
        assertArrayEquals(DXF, Files.readAllBytes(new File(drive, "new.dxf").toPath()));

        // Still signed in: the new page adopts the one account.
        Activity replace = Robolectric.buildActivity(OneDriveActivity.class,
                new Intent().putExtra("save", true).putExtra("filename", "site.dxf")).setup().get();
        await(() -> one(replace, "onedrive.save").isEnabled());
        one(replace, "onedrive.save").performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Asks before replacing", null, shadowOf(replace).getResultIntent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(replace).getResultIntent() != null);
        Uri target = shadowOf(replace).getResultIntent().getData();
        Files.write(local.toPath(), "0\nEOF\n".getBytes(StandardCharsets.US_ASCII));
        // Uploading to the confirmed target overwrites site.dxf with the new bytes.
        off(() -> OneDriveProvider.upload(replace, target, local, null));
        assertEquals("0\nEOF\n", new String(Files.readAllBytes(new File(drive, "site.dxf").toPath()), StandardCharsets.US_ASCII));
    }
}
