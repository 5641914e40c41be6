/*
 * Finds documents providers whose authorities DrawingSource.provider classifies as the requested
 * source, and maps a document URI back to its source. find walks each provider answering the
 * documents provider interface and marks the source installed on a match. Only when queryRoots is
 * true does it read each matching authority's roots into document URIs. sourceOf classifies a
 * single URI the same way, from its authority and the package that resolves it.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Installed documents providers and the roots they expose. */
final class DocumentSources {
    static final class Root {
        final String title;
        final Uri document;
        Root(String title, Uri document) {
            this.title = title;
            this.document = document;
        }
    }

    static final class Locations {
        final List<Root> roots = new ArrayList<>();
        boolean installed;
    }

    static Locations find(Context context, DrawingSource source, boolean queryRoots) {
        Locations out = new Locations();
        PackageManager pm = context.getPackageManager();
        Set<String> authorities = new HashSet<>();
        for (ResolveInfo resolved : pm.queryIntentContentProviders(
                new Intent(DocumentsContract.PROVIDER_INTERFACE), 0)) {
            ProviderInfo info = resolved.providerInfo;
            if (info == null || info.authority == null) continue;
            // One provider can declare several authorities separated by semicolons. The set makes
            // each authority count once, even if several resolved entries list it.
            for (String authority : info.authority.split(";")) {
                if (!authorities.add(authority)) continue;
                if (DrawingSource.provider(authority, info.packageName,
                        String.valueOf(info.loadLabel(pm))) != source) continue;
                out.installed = true;
                // installed is set before this check, so callers can learn whether the source is
                // present without paying for root queries.
                if (!queryRoots) continue;
                // The projection fixes column 0 as the title and column 1 as the document id.
                // Roots without an id are skipped, and a missing title falls back to the source's
                // own title; a provider that throws loses only its own roots.
                try (Cursor cursor = context.getContentResolver().query(
                        DocumentsContract.buildRootsUri(authority),
                        new String[]{DocumentsContract.Root.COLUMN_TITLE,
                                DocumentsContract.Root.COLUMN_DOCUMENT_ID},
                        null, null, null)) {
                    if (cursor == null) continue;
                    while (cursor.moveToNext()) {
                        String documentId = cursor.getString(1);
                        if (documentId == null || documentId.isEmpty()) continue;
                        String title = cursor.getString(0);
                        out.roots.add(new Root(title == null ? source.title : title,
                                DocumentsContract.buildDocumentUri(authority, documentId)));
                    }
                } catch (RuntimeException ignored) {
                    // Roots of this provider could not be read; skip them.
                }
            }
        }
        return out;
    }

    static DrawingSource sourceOf(Context context, Uri uri) {
        // OneDrive URIs are recognized before any provider lookup. An authority that cannot be
        // resolved is still classified, with an empty package and label.
        if (OneDriveProvider.is(uri)) return DrawingSource.ONEDRIVE;
        String authority = uri.getAuthority();
        if (authority == null) return DrawingSource.OTHER;
        try {
            ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
            return DrawingSource.provider(authority, info == null ? "" : info.packageName,
                    info == null ? "" : String.valueOf(info.loadLabel(context.getPackageManager())));
        } catch (RuntimeException unavailable) {
            return DrawingSource.provider(authority, "", "");
        }
    }
}
