/*
 * Keeps a newest-first list of recently opened drawings, capped at LIMIT entries, and round-trips
 * it through java.util.Properties text. Each entry is written under numbered keys such as "0.uri"
 * and "0.name". decode rebuilds the list from those keys and ends up with an empty list when the
 * text is null or unreadable.
 */
package bg.zaldalix.viewer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/** Bounded list of the three most recently opened drawings. */
final class RecentDrawings {
  static final int LIMIT = 3;
  private final List<Entry> items = new ArrayList<>();

  List<Entry> entries() {
    // Returns a read-only snapshot, so callers cannot change the internal list.
    return Collections.unmodifiableList(new ArrayList<>(items));
  }

  void opened(Entry entry) {
    // Removing the URI first moves a reopened drawing to the front instead of duplicating it. For
    // example, opening B in [A,B,C] gives [B,A,C].
    remove(entry.uri);
    items.add(0, entry);
    // For example, opening D in [A,B,C] gives [D,A,B,C], and then index 3 is dropped.
    if (items.size() > LIMIT) items.remove(LIMIT);
  }

  void remove(String uri) {
    items.removeIf(item -> item.uri.equals(uri));
  }

  String encode() {
    Properties values = new Properties();
    for (int i = 0; i < items.size(); i++) {
      Entry item = items.get(i);
      values.setProperty(i + ".uri", item.uri);
      values.setProperty(i + ".name", item.name);
      // A null tree is written as "", which the Entry constructor turns back into null when the
      // text is decoded.
      values.setProperty(i + ".tree", item.tree == null ? "" : item.tree);
      values.setProperty(i + ".source", item.source.id);
    }
    try {
      StringWriter writer = new StringWriter();
      values.store(writer, "ZaldaLix recent drawings");
      return writer.toString();
    } catch (IOException error) {
      throw new IllegalStateException(error);
    }
  }

  static RecentDrawings decode(String text) {
    RecentDrawings result = new RecentDrawings();
    if (text == null) return result;
    Properties values = new Properties();
    try {
      values.load(new StringReader(text));
    } catch (IOException | IllegalArgumentException ignored) {
      return result;
    }
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < LIMIT; i++) {
      String uri = values.getProperty(i + ".uri", "");
      // Indices with an empty URI, or with a URI already seen, are skipped, and only indices below
      // LIMIT are read.
      if (!uri.isEmpty() && seen.add(uri))
        result.items.add(
            new Entry(
                uri,
                values.getProperty(i + ".name"),
                values.getProperty(i + ".tree"),
                DrawingSource.id(values.getProperty(i + ".source"))));
    }
    return result;
  }

  /** Non-secret metadata; no token, headers, user name, or photo are stored. */
  static final class Entry {
    final String uri;
    final String name;
    final String tree;
    final DrawingSource source;

    Entry(String uri, String name, String tree, DrawingSource source) {
      if (uri == null || uri.isEmpty()) throw new IllegalArgumentException("Missing drawing URI");
      this.uri = uri;
      // A missing name falls back to the default drawing title, a missing tree to null, and a
      // missing source to OTHER.
      this.name = name == null || name.isEmpty() ? "Чертеж" : name;
      this.tree = tree == null || tree.isEmpty() ? null : tree;
      this.source = source == null ? DrawingSource.OTHER : source;
    }
  }
}
