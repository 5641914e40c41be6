/*
 * Classifies where a drawing came from, with a stable id and a display title. Ids can be looked
 * up, and a source can be guessed from a content provider's authority, package and display name.
 */
package bg.zaldalix.viewer;

import java.util.Locale;

enum DrawingSource {
    ONEDRIVE("onedrive", "OneDrive"),
    GOOGLE("google", "Google Drive"),
    DEVICE("device", "Устройство"),
    OTHER("other", "Файлове");

    final String id;
    final String title;

    DrawingSource(String id, String title) {
        this.id = id;
        this.title = title;
    }

    static DrawingSource id(String id) {
        // A null or unknown id falls back to OTHER.
        for (DrawingSource source : values()) if (source.id.equals(id)) return source;
        return OTHER;
    }

    static DrawingSource provider(String authority, String packageName, String name) {
        String value = (authority + " " + packageName + " " + name).toLowerCase(Locale.ROOT);
        if (value.contains("onedrive") || value.contains("skydrive")) return ONEDRIVE;
        // && binds tighter than ||, so Google matches on "google drive" alone, or on "com.google."
        // together with ".docs". OneDrive is tested first.
        if (value.contains("google drive") || value.contains("com.google.") &&
                value.contains(".docs")) return GOOGLE;
        if (value.contains("externalstorage") || value.contains("downloads.documents")) {
            return DEVICE;
        }
        return OTHER;
    }
}
