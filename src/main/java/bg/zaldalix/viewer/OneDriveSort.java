/*
 * Sorts OneDrive listings by one of eight stored choices and supplies their labels. The choice
 * index is saved in shared preferences and matches the label order: 0 and 1 name ascending and
 * descending, 2 and 3 newest and oldest, 4 and 5 largest and smallest, 6 and 7 file type ascending
 * and descending. sorted returns a new list and leaves the source untouched.
 */
package bg.zaldalix.viewer;

import android.content.Context;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class OneDriveSort {
    final int choice;

    OneDriveSort(int choice) {
        // Any out-of-range stored value, e.g. 9 or -1, falls back to 0, so labels(context)[choice]
        // never goes out of bounds.
        this.choice = choice < 0 || choice >= 8 ? 0 : choice;
    }

    static OneDriveSort read(Context context) {
        return new OneDriveSort(context.getSharedPreferences("onedrive-browser", Context.MODE_PRIVATE)
                .getInt("sort", 0));
    }

    void save(Context context) {
        context.getSharedPreferences("onedrive-browser", Context.MODE_PRIVATE).edit()
                .putInt("sort", choice).apply();
    }

    static String[] labels(Context context) {
        String name = I18n.t(context, "Name"), modified = I18n.t(context, "Last modified"),
                size = I18n.t(context, "Size"), type = I18n.t(context, "File type");
        return new String[]{name + " · ↑", name + " · ↓", modified + " · " + I18n.t(context, "Newest first"),
                modified + " · " + I18n.t(context, "Oldest first"), size + " · " + I18n.t(context, "Largest first"),
                size + " · " + I18n.t(context, "Smallest first"), type + " · ↑", type + " · ↓"};
    }

    String label(Context context) {
        return labels(context)[choice];
    }

    List<OneDriveClient.Item> sorted(List<OneDriveClient.Item> source, Locale locale) {
        List<OneDriveClient.Item> out = new ArrayList<>(source);
        Collator collator = Collator.getInstance(locale);
        // SECONDARY strength ignores case but still separates accented letters, e.g. "Apple" and
        // "apple" tie here.
        collator.setStrength(Collator.SECONDARY);
        out.sort((a, b) -> {
            // Folders always come before files, whichever direction is chosen.
            if (a.folder != b.folder) return a.folder ? -1 : 1;
            int order;
            if (choice == 2 || choice == 3) {
                // Items with no modified time (Long.MIN_VALUE) go last in both newest-first and
                // oldest-first order.
                if (a.modifiedAt == Long.MIN_VALUE && b.modifiedAt != Long.MIN_VALUE) return 1;
                if (b.modifiedAt == Long.MIN_VALUE && a.modifiedAt != Long.MIN_VALUE) return -1;
                order = Long.compare(a.modifiedAt, b.modifiedAt);
                if (choice == 2) order = -order;
            } else if (choice == 4 || choice == 5) {
                order = Long.compare(a.size, b.size);
                if (choice == 4) order = -order;
            } else if (choice == 6 || choice == 7) {
                order = collator.compare(extension(a), extension(b));
                if (choice == 7) order = -order;
            } else {
                order = collator.compare(a.name, b.name);
                if (choice == 1) order = -order;
            }
            // Ties fall back to the collated name, then the exact name, then id, so the order is
            // repeatable for equal keys.
            if (order != 0) return order;
            order = collator.compare(a.name, b.name);
            if (order != 0) return order;
            order = a.name.compareTo(b.name);
            return order != 0 ? order : a.id.compareTo(b.id);
        });
        return out;
    }

    private static String extension(OneDriveClient.Item item) {
        if (item.folder) return "";
        int dot = item.name.lastIndexOf('.');
        // With no dot, lastIndexOf gives -1 and the whole name is used, e.g. "README" gives
        // "readme", while "a.PDF" gives "pdf".
        return item.name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
