/*
 * Translates user-interface text at runtime and chooses the app language from a stored preference,
 * the device locale or a country guess. English strings are looked up in asset files: bundle loads
 * the English-to-id aliases, builds placeholder templates and reads the language list once per
 * AssetManager, and catalog lazily loads one properties file per language. t sends text through
 * translate, which tries an exact match and then falls back to trimmed, template, multi-line,
 * separator and label-prefix forms. localize walks a view tree and keeps per-view state so that
 * repeated passes always translate from the stored English original. recommend maps a network,
 * locale or timezone country to a language.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

final class I18n {
    private static final String PREFERENCES = "zaldalix-ui";
    private static final String KEY = "app.language";
    /**
     * Only these exact, case-sensitive codes pass normalize and supported; any other code, apart
     * from "system", is turned into "en".
     */
    private static final String[] SUPPORTED = {
            "en","bg","de","fr","es","it","pt","ru","uk","tr","el","ro","sr","hr","bs","mk",
            "sl","sk","cs","pl","hu","nl","da","sv","nb","fi","et","lv","lt","ar","he","fa",
            "ur","hi","bn","ta","te","zh-Hans","zh-Hant","ja","ko","vi","id","ms","th","fil",
            "sw","af","ca","eu"
    };
    /**
     * Maps an upper-case two-letter country to a comma-separated list of candidate languages;
     * recommend returns the first entry unless the locale's own language is also listed.
     */
    private static final Map<String, String> COUNTRIES = new HashMap<>();

    static {
        // Each ";" entry is split at its first colon, so every entry must contain one or class
        // initialisation fails with a substring exception.
        for (String entry : ("BG:bg;US:en,es;GB:en;IE:en;AU:en;NZ:en;CA:en,fr;DE:de;AT:de;LI:de;CH:de,fr,it;FR:fr;BE:nl,fr,de;"
                + "LU:fr,de;ES:es,ca,eu;IT:it;PT:pt;BR:pt;RU:ru;BY:ru;UA:uk;TR:tr;CY:el,tr;GR:el;RO:ro;MD:ro;RS:sr;ME:sr;HR:hr;"
                + "BA:bs,hr,sr;MK:mk;SI:sl;SK:sk;CZ:cs;PL:pl;HU:hu;NL:nl;DK:da;SE:sv;NO:nb;FI:fi,sv;EE:et;LV:lv;LT:lt;"
                + "SA:ar;AE:ar;EG:ar;JO:ar;LB:ar;SY:ar;IQ:ar;MA:ar,fr;DZ:ar,fr;TN:ar,fr;IL:he,ar;IR:fa;PK:ur,en;IN:hi,en,bn,ta,te;"
                + "BD:bn;LK:ta,en;CN:zh-Hans;TW:zh-Hant;HK:zh-Hant,en;MO:zh-Hant,pt;JP:ja;KR:ko;VN:vi;ID:id;MY:ms,en;SG:en,zh-Hans,ms,ta;"
                + "TH:th;PH:fil,en;KE:sw,en;TZ:sw,en;ZA:en,af;MX:es;AR:es;CL:es;CO:es;PE:es;VE:es;EC:es;UY:es;PY:es;BO:es;CR:es;"
                + "PA:es;GT:es;SV:es;HN:es;NI:es;DO:es;CU:es;NG:en;GH:en").split(";")) {
            int split = entry.indexOf(':');
            COUNTRIES.put(entry.substring(0, split), entry.substring(split + 1));
        }
    }

    /**
     * Holds one row of languages.tsv: the code, the name shown in the picker and the English name.
     */
    static final class Language {
        final String code;
        final String name;
        final String englishName;

        Language(String code, String name, String englishName) {
            this.code = code;
            this.name = name;
            this.englishName = englishName;
        }
    }

    /**
     * Built once per AssetManager. aliases maps English text to a catalog id, catalogs caches one
     * Properties per language code, and templates keeps the placeholder entries, longest regex
     * first.
     */
    private static final class Bundle {
        final Properties aliases = new Properties();
        final Map<String, Properties> catalogs = new HashMap<>();
        final ArrayList<Template> templates = new ArrayList<>();
        final ArrayList<Language> languages = new ArrayList<>();
    }

    private static final class Template {
        final Pattern pattern;
        final int[] order;
        final String id;

        Template(String english, String id) {
            this.id = id;
            // Count templates only accept digits in their placeholder.
            boolean numeric = english.matches("\\{\\d+\\} (?:segments|texts|unsupported/unresolved)");
            // Builds an anchored regex in which the literal parts are quoted and each {n} becomes
            // a capture group, while order records which parameter each group fills. For "{1} of
            // {0}", order becomes [1, 0], so group 1 fills parameter 1 and group 2 fills parameter
            // 0.
            StringBuilder pattern = new StringBuilder("^");
            ArrayList<Integer> order = new ArrayList<>();
            Matcher matcher = Pattern.compile("\\{(\\d+)\\}").matcher(english);
            int last = 0;
            while (matcher.find()) {
                pattern.append(Pattern.quote(english.substring(last, matcher.start())))
                        .append(numeric ? "([0-9]+)" : "([\\s\\S]*?)");
                order.add(Integer.parseInt(matcher.group(1)));
                last = matcher.end();
            }
            pattern.append(Pattern.quote(english.substring(last))).append('$');
            this.pattern = Pattern.compile(pattern.toString());
            this.order = new int[order.size()];
            for (int index = 0; index < order.size(); index++) this.order[index] = order.get(index);
        }
    }

    /**
     * A view's current value that differs from last (or lastHint, lastDescription) was set by the
     * app itself, so it becomes the new original; keep excludes the view and its whole subtree.
     */
    private static final class State {
        String original;
        String last;
        String hint;
        String lastHint;
        String description;
        String lastDescription;
        boolean keep;
    }

    /**
     * Weak keys drop a cached bundle once its AssetManager is collected; every access goes through
     * the synchronized bundle method.
     */
    private static final WeakHashMap<AssetManager, Bundle> BUNDLES = new WeakHashMap<>();
    private static final WeakHashMap<View, State> STATES = new WeakHashMap<>();

    private I18n() {}

    /**
     * An unknown stored code is normalised to "en", and a non-string value under the key makes
     * getString throw ClassCastException, which also falls back to "en".
     */
    static String code(Context context) {
        try {
            return normalize(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, "en"));
        } catch (ClassCastException ignored) {
            return "en";
        }
    }

    /**
     * The code is normalised before saving, so an unsupported code is stored as "en" while
     * "system" is kept; apply writes asynchronously.
     */
    static void setCode(Context context, String code) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY, normalize(code)).apply();
    }

    private static String normalize(String code) {
        if (code == null || code.isEmpty()) return "en";
        if (code.equals("system")) return code;
        for (String candidate : SUPPORTED) if (candidate.equals(code)) return code;
        return "en";
    }

    /**
     * Returns a copy so callers cannot change the supported list.
     */
    static String[] codes() { return SUPPORTED.clone(); }

    private static boolean supported(String code) {
        for (String candidate : SUPPORTED) if (candidate.equals(code)) return true;
        return false;
    }

    /**
     * Reads the configuration from the system Resources rather than from a context, so the
     * override applied by wrap does not feed back into it; an empty locale list gives English.
     */
    static Locale systemLocale() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        return configuration.getLocales().isEmpty() ? Locale.ENGLISH : configuration.getLocales().get(0);
    }

    /**
     * Maps the legacy codes Java can report (iw, in, no, tl) to the codes in SUPPORTED. Chinese is
     * split by script or region, so zh-Hant or zh-HK gives "zh-Hant" and zh-CN or zh-SG gives
     * "zh-Hans"; any unsupported language gives "en".
     */
    static String languageOf(Locale locale) {
        String language = locale.getLanguage();
        if (language.equals("iw")) language = "he";
        if (language.equals("in")) language = "id";
        if (language.equals("no")) language = "nb";
        if (language.equals("tl")) language = "fil";
        if (language.equals("zh")) {
            String country = locale.getCountry();
            language = (locale.getScript().equalsIgnoreCase("Hant") || country.equalsIgnoreCase("TW")
                    || country.equalsIgnoreCase("HK") || country.equalsIgnoreCase("MO"))
                    ? "zh-Hant" : "zh-Hans";
        }
        return supported(language) ? language : "en";
    }

    /**
     * "system" is resolved through the device locale each time, so it follows later changes to the
     * device language.
     */
    static String effectiveCode(Context context) {
        String selected = code(context);
        return selected.equals("system") ? languageOf(systemLocale()) : selected;
    }

    /**
     * Returns a wrapper whose override configuration sets the locale, locale list and layout
     * direction; a zero fontScale in an override leaves the base font scale in place.
     * Locale.setDefault also changes the process-wide default locale used by other formatting.
     */
    @SuppressWarnings("deprecation")
    static Context wrap(Context base) {
        Locale locale = Locale.forLanguageTag(effectiveCode(base));
        Configuration configuration = new Configuration();
        configuration.fontScale = 0.0f;
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        configuration.setLayoutDirection(locale);
        Locale.setDefault(locale);
        ContextThemeWrapper wrapped = new ContextThemeWrapper(base, 0);
        // The override must be applied before anything asks the wrapper for resources, which is
        // why it follows construction directly.
        wrapped.applyOverrideConfiguration(configuration);
        return wrapped;
    }

    /**
     * Only Arabic, Hebrew, Persian and Urdu count as right-to-left.
     */
    static boolean isRtl(Context context) {
        String language = effectiveCode(context);
        return language.equals("ar") || language.equals("he") || language.equals("fa") || language.equals("ur");
    }

    /**
     * Runs under the class lock, so the assets are parsed once per AssetManager.
     */
    private static synchronized Bundle bundle(Context context) {
        AssetManager assets = context.getAssets();
        Bundle cached = BUNDLES.get(assets);
        if (cached != null) return cached;
        Bundle created = new Bundle();
        load(assets, "i18n/source.properties", created.aliases);
        for (String english : created.aliases.stringPropertyNames()) {
            // Only alias keys with a {n} placeholder become templates; the alias value is the
            // catalog id.
            if (english.matches("(?s).*\\{\\d+\\}.*")) {
                created.templates.add(new Template(english, created.aliases.getProperty(english)));
            }
        }
        // Sorting by descending regex length tries the more specific templates first, so "{0}
        // segments" is tried before a bare "{0}" would catch everything.
        created.templates.sort((left, right) -> Integer.compare(right.pattern.pattern().length(),
                left.pattern.pattern().length()));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open("i18n/languages.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps empty trailing fields, so a row with an empty third column
                // still counts as three fields.
                String[] fields = line.split("\t", -1);
                if (fields.length == 3 && supported(fields[0]))
                    created.languages.add(new Language(fields[0], fields[1], fields[2]));
            }
        } catch (IOException ignored) {}
        // If the file is missing or no row is valid, the picker still offers English and
        // Bulgarian.
        if (created.languages.isEmpty()) {
            created.languages.add(new Language("en", "English", "English"));
            created.languages.add(new Language("bg", "Български", "Bulgarian"));
        }
        BUNDLES.put(assets, created);
        return created;
    }

    /**
     * A missing asset or a malformed escape (IllegalArgumentException from Properties.load) is
     * ignored and leaves the properties empty or only partly filled.
     */
    private static void load(AssetManager assets, String path, Properties properties) {
        try (Reader reader = new InputStreamReader(assets.open(path), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException ignored) {}
    }

    /**
     * A missing language file is cached as an empty Properties, so it is not retried and every
     * lookup falls back to the English text.
     */
    private static Properties catalog(Context context, Bundle bundle, String code) {
        synchronized (bundle) {
            Properties found = bundle.catalogs.get(code);
            if (found != null) return found;
            found = new Properties();
            load(context.getAssets(), "i18n/" + code + ".properties", found);
            bundle.catalogs.put(code, found);
            return found;
        }
    }

    /**
     * Returns a read-only view of the cached list.
     */
    static List<Language> languages(Context context) {
        return Collections.unmodifiableList(bundle(context).languages);
    }

    /**
     * "system" gets its translated label, and a code missing from the list is shown as "English".
     */
    static String languageName(Context context, String code) {
        if (code.equals("system")) return t(context, "System language");
        for (Language language : languages(context)) if (language.code.equals(code)) return language.name;
        return "English";
    }

    static String selectedName(Context context) { return languageName(context, code(context)); }

    /**
     * Null and empty strings are returned unchanged.
     */
    static String t(Context context, String text) {
        if (text == null || text.isEmpty()) return text;
        return translate(context, bundle(context), text, 0);
    }

    // Tries an exact match first, then trimmed text, templates, lines, separators and a "label:" prefix.
    private static String translate(Context context, Bundle bundle, String text, int depth) {
        // The depth cap bounds the recursion through trimming, lines and separators, and text
        // longer than 131072 characters is left as it is.
        if (depth > 5 || text.length() > 131072) return text;
        Properties catalog = catalog(context, bundle, effectiveCode(context));
        String id = bundle.aliases.getProperty(text);
        // An alias whose id is missing from the current catalog yields the English text.
        if (id != null) return catalog.getProperty(id, text);

        // Translates the trimmed core and splices the original whitespace back in, so "  Open "
        // becomes "  " + translation + " ". The first indexOf hit is the core, because it starts
        // with a non-whitespace character.
        String trimmed = text.trim();
        if (!trimmed.equals(text)) {
            String translated = translate(context, bundle, trimmed, depth + 1);
            if (!translated.equals(trimmed)) {
                int begin = text.indexOf(trimmed);
                return text.substring(0, begin) + translated + text.substring(begin + trimmed.length());
            }
        }
        for (Template template : bundle.templates) {
            Matcher matcher = template.pattern.matcher(text);
            if (!matcher.matches()) continue;
            // The array is sized to the highest placeholder index plus one; for order [1, 0] it
            // has length 2, and any index no group fills stays null, so interpolate leaves that
            // {n} as it is.
            Object[] parameters = new Object[IntStream.of(template.order).map(value -> value + 1).max().orElse(0)];
            for (int index = 0; index < template.order.length; index++) {
                parameters[template.order[index]] = matcher.group(index + 1);
            }
            // The captured pieces are inserted as they stand, without being translated.
            return interpolate(catalog.getProperty(template.id, text), parameters);
        }
        if (text.indexOf('\n') >= 0) {
            // A limit of -1 keeps empty lines and a trailing newline, so joining restores the
            // original line structure.
            String[] parts = text.split("\n", -1);
            for (int index = 0; index < parts.length; index++)
                parts[index] = translate(context, bundle, parts[index], depth + 1);
            return TextUtils.join("\n", parts);
        }
        // Only the first separator found is used, and each part is then translated on its own.
        for (String separator : new String[]{" | ", " · "}) if (text.contains(separator)) {
            String[] parts = text.split(Pattern.quote(separator), -1);
            for (int index = 0; index < parts.length; index++)
                parts[index] = translate(context, bundle, parts[index], depth + 1);
            return TextUtils.join(separator, parts);
        }
        // Translates only the label before the first colon and keeps the rest verbatim: "Size: 12"
        // becomes the translated "Size" + ": 12". A colon at index 0 is ignored.
        int colon = text.indexOf(':');
        if (colon > 0) {
            String prefix = text.substring(0, colon);
            String prefixId = bundle.aliases.getProperty(prefix);
            if (prefixId != null) return catalog.getProperty(prefixId, prefix) + text.substring(colon);
        }
        return text;
    }

    /**
     * Replaces each {n} with parameters[n]; an index out of range or a null value leaves the
     * placeholder literal, and quoteReplacement keeps "$" and "\" in values from being read as
     * group references.
     */
    private static String interpolate(String text, Object[] parameters) {
        Matcher matcher = Pattern.compile("\\{(\\d+)\\}").matcher(text);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            String replacement = index < parameters.length && parameters[index] != null
                    ? String.valueOf(parameters[index]) : matcher.group();
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * The id is English source text: it is translated first and then filled with the positional
     * parameters.
     */
    static String format(Context context, String id, Object... parameters) {
        return interpolate(t(context, id), parameters);
    }

    /**
     * Marks the view so that localizeChildren skips it and all its descendants; returns the same
     * view for chaining.
     */
    static <T extends View> T keep(T view) {
        state(view).keep = true;
        return view;
    }

    /**
     * Creates state lazily, so the first pass over a view records its text as the original.
     */
    private static State state(View view) {
        State state = STATES.get(view);
        if (state == null) {
            state = new State();
            STATES.put(view, state);
        }
        return state;
    }

    static void localize(View root) {
        if (root == null) return;
        // Layout direction is set only on the root, from the effective language.
        root.setLayoutDirection(isRtl(root.getContext()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        localizeChildren(root);
        ButtonFeedback.watch(root);
    }

    private static void localizeChildren(View view) {
        State state = state(view);
        // Returning here also skips the children, so a kept view or one tagged "cad.source"
        // shields its whole subtree.
        if (state.keep || "cad.source".equals(view.getTag())) return;
        Context context = view.getContext();
        if (!state.keep) {
            // EditText content is never translated, but its hint still is, because the hint block
            // below checks only for TextView.
            if (view instanceof TextView && !(view instanceof EditText)) {
                TextView textView = (TextView) view;
                String current = textView.getText() == null ? "" : textView.getText().toString();
                // When the text still equals what this code last wrote, the stored original is
                // reused. After "Open" is shown as Bulgarian and the language is switched to
                // German, the lookup therefore starts again from "Open" and not from the Bulgarian
                // text.
                if (state.last == null || !current.equals(state.last)) state.original = current;
                String translated = t(context, state.original);
                // The text is set only when the translation differs from what is on screen.
                if (!translated.equals(current)) textView.setText(translated);
                state.last = translated;
            }
            CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
            if (view instanceof TextView && hint != null) {
                TextView textView = (TextView) view;
                String current = hint.toString();
                if (state.lastHint == null || !current.equals(state.lastHint)) state.hint = current;
                String translated = t(context, state.hint);
                if (!translated.equals(current)) textView.setHint(translated);
                state.lastHint = translated;
            }
            // Content descriptions are handled for every view type, with the same original/last
            // tracking as text and hints.
            CharSequence description = view.getContentDescription();
            if (description != null) {
                String current = description.toString();
                if (state.lastDescription == null || !current.equals(state.lastDescription)) {
                    state.description = current;
                }
                String translated = t(context, state.description);
                if (!translated.equals(current)) view.setContentDescription(translated);
                state.lastDescription = translated;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                localizeChildren(group.getChildAt(index));
        }
    }

    /**
     * If telephony is unavailable or the call throws, the network country stays empty and the
     * locale and timezone decide.
     */
    static String recommended(Context context) {
        String network = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) network = manager.getNetworkCountryIso();
        } catch (RuntimeException ignored) {}
        return recommend(network, systemLocale(), TimeZone.getDefault().getID());
    }

    /**
     * Country priority is a valid two-letter network code, then the locale's country, then the
     * timezone. With network "ch", country CH gives candidates de, fr, it: a French locale gets
     * "fr" and a Japanese locale gets "de". A country missing from the table returns the locale's
     * own language.
     */
    static String recommend(String network, Locale locale, String timezone) {
        String country = network == null ? "" : network.trim().toUpperCase(Locale.ROOT);
        if (!country.matches("[A-Z]{2}")) country = locale.getCountry().toUpperCase(Locale.ROOT);
        // The timezone is used only when the locale has no country; a non-empty but unlisted
        // locale country skips it.
        if (country.isEmpty()) country = timezoneCountry(timezone);
        String language = languageOf(locale);
        String candidates = COUNTRIES.get(country);
        if (candidates == null) return language;
        String[] choices = candidates.split(",");
        for (String choice : choices) if (choice.equals(language)) return choice;
        return choices[0];
    }

    /**
     * Matches the exact timezone ID, including old aliases such as Europe/Kiev and Asia/Calcutta;
     * an unmatched ID gives "", which COUNTRIES does not contain.
     */
    private static String timezoneCountry(String timezone) {
        if (timezone == null) return "";
        String[][] zones = {
            {"Europe/Sofia","BG"},{"Europe/Berlin","DE"},{"Europe/Vienna","AT"},{"Europe/Zurich","CH"},
            {"Europe/Paris","FR"},{"Europe/Brussels","BE"},{"Europe/Madrid","ES"},{"Europe/Rome","IT"},
            {"Europe/Lisbon","PT"},{"Europe/London","GB"},{"Europe/Dublin","IE"},{"Europe/Amsterdam","NL"},
            {"Europe/Copenhagen","DK"},{"Europe/Oslo","NO"},{"Europe/Stockholm","SE"},{"Europe/Helsinki","FI"},
            {"Europe/Warsaw","PL"},{"Europe/Prague","CZ"},{"Europe/Bratislava","SK"},{"Europe/Budapest","HU"},
            {"Europe/Bucharest","RO"},{"Europe/Athens","GR"},{"Europe/Istanbul","TR"},{"Europe/Moscow","RU"},
            {"Europe/Kyiv","UA"},{"Europe/Kiev","UA"},{"Europe/Skopje","MK"},{"Europe/Belgrade","RS"},
            {"Europe/Zagreb","HR"},{"Europe/Sarajevo","BA"},{"Europe/Ljubljana","SI"},{"Europe/Tallinn","EE"},
            {"Europe/Riga","LV"},{"Europe/Vilnius","LT"},{"Asia/Tokyo","JP"},{"Asia/Seoul","KR"},
            {"Asia/Shanghai","CN"},{"Asia/Hong_Kong","HK"},{"Asia/Taipei","TW"},{"Asia/Ho_Chi_Minh","VN"},
            {"Asia/Jakarta","ID"},{"Asia/Kuala_Lumpur","MY"},{"Asia/Bangkok","TH"},{"Asia/Manila","PH"},
            {"Asia/Jerusalem","IL"},{"Asia/Riyadh","SA"},{"Asia/Dubai","AE"},{"Asia/Kolkata","IN"},
            {"Asia/Calcutta","IN"},{"Asia/Dhaka","BD"},{"Asia/Karachi","PK"},{"Asia/Tehran","IR"},
            {"America/New_York","US"},{"America/Los_Angeles","US"},{"America/Chicago","US"},{"America/Toronto","CA"},
            {"America/Montreal","CA"},{"America/Mexico_City","MX"},{"America/Sao_Paulo","BR"},{"America/Argentina/Buenos_Aires","AR"},
            {"Africa/Cairo","EG"},{"Africa/Casablanca","MA"},{"Africa/Tunis","TN"},{"Africa/Nairobi","KE"},
            {"Africa/Johannesburg","ZA"}
        };
        for (String[] zone : zones) if (zone[0].equals(timezone)) return zone[1];
        return "";
    }
}
