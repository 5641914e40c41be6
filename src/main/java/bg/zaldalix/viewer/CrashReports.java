/*
 * Records uncaught Java exceptions in a single report file in the app's files directory, and on a
 * later launch shows that report in a dialog from which it can be copied. install chains a default
 * handler that calls record, which writes the text built by describe. stage is a shared label that
 * other code sets, and each report includes its current value. read and showPending form the
 * reading side, and the file is removed once that dialog is dismissed.
 */
package bg.zaldalix.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Записва необработените Java изключения във файл и предлага отчета при следващото стартиране.
 */
final class CrashReports {
    /**
     * The cap counts characters in describe but bytes in read.
     */
    private static final int LIMIT = 64 * 1024;
    private static boolean installed;
    /**
     * Volatile because any thread may set it, while the crash handler reads it on whichever thread
     * failed.
     */
    private static volatile String stage = "Стартиране";

    private CrashReports() {}

    static void stage(String value) { stage = value; }

    /**
     * The synchronized check of installed means repeated calls install only once, so the handler
     * is never chained onto itself.
     */
    static synchronized void install(Context context) {
        if (installed) return;
        // The application context is kept so that the handler does not hold on to the calling
        // activity.
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            record(app, thread.getName(), error);
            // After recording, the earlier handler still runs so normal crash handling continues;
            // if there is none, the process is killed with exit status 10.
            if (previous != null) previous.uncaughtException(thread, error);
            else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
        installed = true;
    }

    static String describe(Context context, String thread, Throwable error) {
        StringWriter text = new StringWriter();
        // printStackTrace also writes the cause chain.
        error.printStackTrace(new PrintWriter(text));
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) { version = "?"; }
        long pageSize = -1;
        // The page size stays -1 if sysconf throws.
        try { pageSize = Os.sysconf(OsConstants._SC_PAGESIZE); } catch (Exception ignored) {}
        String report = "ZaldaLix " + version + "\n" +
                "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n" +
                Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                "ABI: " + TextUtils.join(", ", Build.SUPPORTED_ABIS) + "\n" +
                "Memory page: " + pageSize + "\n" +
                "Stage: " + stage + "\n" + "Thread: " + thread + "\n\n" + text;
        // Отчетът се ограничава до LIMIT символа.
        return report.length() > LIMIT ? report.substring(0, LIMIT) : report;
    }

    static synchronized void record(Context context, String thread, Throwable error) {
        // Презаписва предишния отчет.
        try (FileOutputStream output = new FileOutputStream(new File(context.getFilesDir(), "last-crash.txt"))) {
            // describe runs inside the try, so a failure while building the report is swallowed
            // and the crash handler itself does not throw.
            output.write(describe(context, thread, error).getBytes(StandardCharsets.UTF_8));
            output.flush();
        } catch (Exception ignored) {}
    }

    static String read(Context context) {
        File file = new File(context.getFilesDir(), "last-crash.txt");
        if (!file.isFile()) return "";
        // Чете най-много LIMIT байта.
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            // Reading stops once total reaches LIMIT; for example, with total 63488 and 4096 bytes
            // read, only 2048 are kept.
            for (int read; (read = input.read(buffer)) != -1 && total < LIMIT; ) {
                int chunk = Math.min(read, LIMIT - total);
                out.write(buffer, 0, chunk);
                total += chunk;
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ignored) { return ""; }
    }

    static void copy(Context context, String report) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // If there is no clipboard service, nothing is copied and no toast is shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("ZaldaLix crash report", report));
            android.widget.Toast.makeText(context,
                    I18n.t(context, "Отчетът е копиран."), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    static void showPending(Activity activity) {
        String report = read(activity);
        if (report.isEmpty()) return;
        // Skipping the dialog here leaves the file in place for the next launch.
        if (activity.isFinishing()) return;
        AlertDialog dialog = new UiDialogs(activity)
                .setTitle("Отчет от предишното затваряне")
                .setMessage(report).setPositiveButton("Копирай отчета",
                        (ignored, which) -> copy(activity, report))
                .setNegativeButton("Затвори", null).create();
        // След затваряне отчетът се изтрива, за да не се показва отново.
        dialog.setOnDismissListener(ignored ->
                new File(activity.getFilesDir(), "last-crash.txt").delete());
        // The file is deleted only on dismiss, so a crash before then keeps the report.
        dialog.show();
    }
}
