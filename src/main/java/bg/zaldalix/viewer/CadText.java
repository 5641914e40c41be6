package bg.zaldalix.viewer;

import java.util.ArrayDeque;
import java.util.ArrayList;

/** Представяне и разбор на CAD форматни кодове от MTEXT и еднозначните вложени кодове в TEXT. */
final class CadText {
    private CadText() {}
    /**
     * Immutable slice of visible text with the formatting in effect when it was flushed.
     */
    static final class Run {
        /** Видим текст след декодирането на форматните кодове. */ final String text;
        /** Име на шрифт или празно за наследяване. */ final String font;
        /** Битове: 1 получер, 2 курсив, 8 подчертаване, 16 надчертаване, 32 зачертаване. */ final int style;
        /** Цвят 0xRRGGBB, вече разрешен чрез ACI/BYLAYER/BYBLOCK при разбора. */ final int color;
        /** Коефициент към базовата височина; 1 е без промяна. */ final float height;
        /** Коефициент към базовата ширина. */ final float width;
        /** Наклон, изразен като делта по ос X върху единица ос Y. */ final float shear;
        /** Коефициент на разредката между символите; 1 е без промяна. */ final float tracking;
        /** Подравняване на параграфа; -1 означава наследяване, 0 ляво, 1 център, 2 дясно. */ final int paragraph;
        /** True, когато цветът трябва да се съобрази с фона (ACI 7 или наследен адаптивен цвят). */ final boolean adaptive;

        /**
         * Copies every field out of the state, because the parser keeps changing the same State
         * object after the run is emitted.
         */
        Run(String text, State state) {
            this.text = text; this.font = state.font; this.style = state.style; this.color = state.color;
            height = state.height; width = state.width; shear = state.shear;
            tracking = state.tracking; paragraph = state.paragraph; adaptive = state.adaptive;
        }
    }

    /** Връща видимия текст без форматните кодове. */
    static String display(String raw, boolean mtext) {
        // Only the text of the runs is used, so the font, flags and colors passed here have no
        // effect on the result.
        StringBuilder out = new StringBuilder();
        for (Run run : parse(raw, mtext, "", 0, 0xFFFFFF, 0xFFFFFF, 1f)) out.append(run.text);
        return out.toString();
    }

    /**
     * Разбира кодовете
     * {@code %%d %%p %%c %%% %%u %%o %%k}, {@code \P \X \~}, {@code \L \l \O \o \K \k}, вложения,
     * {@code \f},
     * {@code \C/\c}, {@code \H/\h}, {@code \W/\w}, {@code \Q/\q}, {@code \T/\t}, {@code \A/\a} и
     * {@code \p}; екранирани обратна наклонена черта и скоби; {@code \S} x/y с '#' или '^'.
     * Стойностите на {@code \C} са индексни по ACI; 0 е BYBLOCK, 256 е BYLAYER; {@code \c} е RGB цвят.
     */
    static Run[] parse(String raw, boolean mtext, String dxfFont, int flags,
                       int color, int basePaperColor, float baseHeight) {
        // The dimension color defaults to the entity color, and all three adaptive flags start
        // false.
        return parse(raw, mtext, dxfFont, flags, color, basePaperColor, baseHeight,
                false, color, false, false);
    }

    static Run[] parse(String raw, boolean mtext, String dxfFont, int flags,
                       int color, int basePaperColor, float baseHeight,
                       boolean adaptive, int dimensionColor, boolean dimensionAdaptive,
                       boolean dimensionTextUnsafe) {
        // A base width of 1 leaves MTEXT width factors unscaled.
        return parse(raw, mtext, dxfFont, flags, color, basePaperColor, baseHeight,
                adaptive, dimensionColor, dimensionAdaptive, dimensionTextUnsafe, 1f);
    }

    static Run[] parse(String raw, boolean mtext, String dxfFont, int flags,
                       int color, int basePaperColor, float baseHeight,
                       boolean adaptive, int dimensionColor, boolean dimensionAdaptive,
                       boolean dimensionTextUnsafe, float baseWidth) {
        // Null yields no runs. An empty string also yields none, because flush skips an empty
        // buffer.
        if (raw == null) return new Run[0];
        State current = new State();
        current.font = dxfFont == null ? "" : dxfFont;
        // Only the bold and italic bits of flags are taken, so decoration bits start cleared.
        current.style = flags & 3;
        current.color = color;
        current.adaptive = adaptive;
        // Базовата ширина важи само за MTEXT и само в разумни граници.
        if (!mtext || !Float.isFinite(baseWidth) || baseWidth <= 0f || baseWidth > 1_000f) baseWidth = 1f;
        current.width = baseWidth;
        // Holds the state saved at each '{' so the matching '}' can restore it.
        ArrayDeque<State> saved = new ArrayDeque<>();
        ArrayList<Run> runs = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        int overflowDepth = 0;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // The %% codes apply to TEXT and MTEXT alike. An incomplete %% at the end of the
            // string stays literal.
            if (c == '%' && i + 2 < raw.length() && raw.charAt(i + 1) == '%') {
                char code = Character.toLowerCase(raw.charAt(i + 2));
                if (code == 'd' || code == 'p' || code == 'c' || code == '%') {
                    buffer.append(code == 'd' ? '°' : code == 'p' ? '±' : code == 'c' ? '⌀' : '%');
                    i += 2; continue;
                }
                if (code == 'u' || code == 'o' || code == 'k') {
                    // Text collected so far is flushed first, so it keeps the style it was written
                    // in.
                    flush(runs, buffer, current);
                    int decoration = code == 'u' ? 8 : code == 'o' ? 16 : 32;
                    // %%u, %%o and %%k toggle their bit, so a second occurrence turns the
                    // decoration off. \L, \O and \K set or clear it instead.
                    current.style ^= decoration;
                    i += 2; continue;
                }
            }
            if (mtext && c == '{') {
                flush(runs, buffer, current);
                // Запазват се до 128 вложени групи; по-дълбоките само се броят, за да се затворят правилно.
                if (saved.size() < 128) saved.push(current.copy());
                else ++overflowDepth;
                continue;
            }
            if (mtext && c == '}') {
                flush(runs, buffer, current);
                if (overflowDepth > 0) { --overflowDepth; continue; }
                // A '}' without a matching '{' is ignored and the current state stays.
                if (!saved.isEmpty()) current = saved.pop();
                continue;
            }
            // TEXT takes every other character literally. A backslash as the last character is
            // also kept.
            if (!mtext || c != '\\' || i + 1 >= raw.length()) { buffer.append(c); continue; }

            char code = raw.charAt(++i);
            // Escaped backslash and braces become plain characters and do not open or close a
            // group.
            if (code == '\\' || code == '{' || code == '}') { buffer.append(code); continue; }
            if (code == 'P') { buffer.append('\n'); continue; }
            if (code == 'X') { buffer.append('\n'); continue; }
            if (code == '~') { buffer.append('\u00A0'); continue; }

            int decoration = code == 'l' || code == 'L' ? 8 : code == 'o' || code == 'O' ? 16 :
                    code == 'k' || code == 'K' ? 32 : 0;
            if (decoration != 0) {
                flush(runs, buffer, current);
                // Uppercase sets the bit and lowercase clears it, so repeating \L has no further
                // effect.
                if (Character.isUpperCase(code)) current.style |= decoration; else current.style &= ~decoration;
                continue;
            }

            if (code == 'C' || code == 'c') {
                int start = ++i, end = start;
                while (end < raw.length() && raw.charAt(end) >= '0' && raw.charAt(end) <= '9') ++end;
                // Without digits the code is kept literally and i is rewound, so the character
                // after the code letter is read again.
                if (end == start) { buffer.append('\\').append(code); i = start - 1; continue; }
                flush(runs, buffer, current);
                try {
                    // A digit string too long for a long throws here and leaves the color
                    // unchanged, but the digits are still skipped.
                    long value = Long.parseLong(raw.substring(start, end));
                    // \C values above 256 are parsed but leave the color unchanged.
                    if (code == 'C') {
                        if (value >= 1 && value <= 255) {
                            current.color = aci((int) value);
                            current.adaptive = value == 7;
                        } else if (value == 0) {
                            // BYBLOCK takes basePaperColor, and its adaptivity follows
                            // dimensionTextUnsafe.
                            current.color = basePaperColor;
                            current.adaptive = dimensionTextUnsafe;
                        } else if (value == 256) {
                            current.color = dimensionColor;
                            current.adaptive = dimensionAdaptive;
                        }
                    } else {
                        value &= 0xFFFFFF;
                        // The low byte becomes red and the high byte blue: \c255 gives 0xFF0000,
                        // and \c16711680 gives 0x0000FF.
                        current.color = ((int) value & 0xFF0000) >> 16 | ((int) value & 0x00FF00)
                                | ((int) value & 0x0000FF) << 16;
                        current.adaptive = false;
                    }
                } catch (NumberFormatException ignored) {}
                // A ';' after the digits is optional and is consumed when present.
                if (end < raw.length() && raw.charAt(end) == ';') i = end; else i = end - 1;
                continue;
            }
            if (code == 'S') {
                // Стековият текст a#b или a^b до ';' се показва линейно като a/b.
                int barrier = raw.indexOf(';', i + 1);
                // Without a closing ';' only \S stays literal, and the following text is read as
                // usual.
                if (barrier < 0) { buffer.append('\\').append(code); continue; }
                // Stacked text stays in the current run, so \S1#2; shows as 1/2.
                buffer.append(raw.substring(i + 1, barrier).replace('#', '/').replace('^', '/'));
                i = barrier; continue;
            }
            // Unknown codes are kept with their backslash. \A and \a are consumed up to ';'
            // without changing the state.
            if ("FfHhWwTtQqAaPp".indexOf(code) < 0) { buffer.append('\\').append(code); continue; }
            int start = ++i, end = raw.indexOf(';', start);
            // Without ';' the code stays literal, and scanning resumes right after the code
            // letter.
            if (end < 0) { buffer.append('\\').append(code); i = start - 1; continue; }
            String argument = raw.substring(start, end);
            // The run is split even when the argument then fails to parse.
            flush(runs, buffer, current);
            try {
                if (code == 'f' || code == 'F') {
                    // The pipe is escaped because split takes a regular expression. An empty font
                    // name keeps the current font.
                    String[] parts = argument.split("\\|");
                    if (parts.length > 0 && !parts[0].isEmpty()) current.font = parts[0];
                    // Флагове |b0/b1/i0/i1 са част от едно DXF f argument, не вложени имена на шрифт.
                    for (int optionIndex = 1; optionIndex < parts.length; ++optionIndex) {
                        if (parts[optionIndex].equals("b1")) current.style |= 1;
                        else if (parts[optionIndex].equals("b0")) current.style &= ~1;
                        else if (parts[optionIndex].equals("i1")) current.style |= 2;
                        else if (parts[optionIndex].equals("i0")) current.style &= ~2;
                    }
                } else if (code == 'H' || code == 'h') {  // Число без x е абсолютна височина, x е множител.
                    boolean factor = argument.endsWith("x");
                    if (factor) argument = argument.substring(0, argument.length() - 1);
                    float value = Float.parseFloat(argument);
                    // Absolute heights are stored relative to baseHeight: with baseHeight 2.5,
                    // \H5; gives 2. The 1e-6 floor avoids division by zero.
                    float scaled = factor ? current.height * value : value / Math.max(1e-6f, baseHeight);
                    // Values that are not finite or lie outside (0, 1000] are dropped, and the
                    // height stays.
                    if (Float.isFinite(scaled) && scaled > 0 && scaled <= 1_000) current.height = scaled;
                } else if (code == 'W' || code == 'w') {
                    // Число без x е абсолютен коефициент на ширина, x умножава базовата ширина.
                    boolean factor = argument.endsWith("x");
                    if (factor) argument = argument.substring(0, argument.length() - 1);
                    float value = Float.parseFloat(argument);
                    // The x form scales the base width, not the current one: with base 0.8, \W2x;
                    // gives 1.6.
                    if (factor) value *= baseWidth;
                    if (Float.isFinite(value) && value > 0 && value <= 1_000) current.width = value;
                } else if (code == 'Q' || code == 'q') {
                    // Ъгълът в градуси става скосяване (tan); ъгли от 85° нагоре се пренебрегват.
                    float degrees = Float.parseFloat(argument);
                    // For example, 15° gives a shear of about 0.268. NaN fails the finiteness test
                    // and is ignored.
                    if (Float.isFinite(degrees) && Math.abs(degrees) < 85f) current.shear = (float) Math.tan(Math.toRadians(degrees));
                } else if (code == 'T' || code == 't') {
                    // Разредката се приема между 0.1 и 10; x умножава текущата стойност.
                    boolean factor = argument.endsWith("x");
                    if (factor) argument = argument.substring(0, argument.length() - 1);
                    float tracking = Float.parseFloat(argument);
                    // The x form compounds: \T2x; applied twice from 1 gives 4.
                    if (factor) tracking *= current.tracking;
                    if (Float.isFinite(tracking) && tracking >= 0.1f && tracking <= 10f) {
                        current.tracking = tracking;
                    }
                } else if (code == 'p') {
                    // qc is checked before qr and ql. An argument with none of them keeps the
                    // current alignment.
                    int align = argument.contains("qc") ? 1 : argument.contains("qr") ? 2 : argument.contains("ql") ? 0 : -1;
                    if (align >= 0) current.paragraph = align;
                }
            } catch (NumberFormatException ignored) {}
            // The ';' is consumed here even when the argument failed to parse.
            i = end;
        }
        flush(runs, buffer, current);
        return runs.toArray(new Run[0]);
    }

    private static void flush(ArrayList<Run> runs, StringBuilder buffer, State state) {
        // An empty buffer creates no run, so consecutive codes never yield empty runs.
        if (buffer.length() == 0) return;
        runs.add(new Run(buffer.toString(), state));
        buffer.setLength(0);
    }

    /**
     * Example: MTEXT 0x105 is point 5, which is column 1 and row 1, giving {-width/2,
     * -(ascent+descent)/2}.
     */
    static float[] offsets(int attachment, float width, float ascent, float descent) {
        // С бит 0x100: MTEXT точка на закрепване 1..9 (ред и колона). Иначе TEXT: долните 4 бита са
        // хоризонталното подравняване, следващите 4 бита вертикалното.
        if ((attachment & 0x100) != 0) {
            // Points outside 1..9 are clamped, so 0 acts as 1 and 10..15 act as 9.
            int point = Math.max(1, Math.min(9, attachment & 0xF)) - 1;
            int column = point % 3, row = point / 3;
            return new float[]{-width * column / 2f, row == 0 ? -ascent : row == 1 ? -(ascent + descent) / 2f : -descent};
        }
        int horizontal = attachment & 0xF, vertical = (attachment >> 4) & 0xF;
        // Horizontal 4 centers on both axes unless vertical is 3. Other unlisted values give a
        // zero shift.
        return new float[]{horizontal == 2 ? -width : (horizontal == 1 || horizontal == 4 ? -width / 2f : 0f),
                vertical == 3 ? -ascent : (vertical == 2 || horizontal == 4 ? -(ascent + descent) / 2f : (vertical == 1 ? -descent : 0f))};
    }

    /**
     * Negative indices use their absolute value, and indices above 255 give 0xFFFFFF.
     */
    static int aci(int value) {
        int[] base = {0xFFFFFF, 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF,
                0xFF00FF, 0xFFFFFF, 0x808080, 0xC0C0C0};
        if (value < 0) value = -value;
        if (value < 10) return base[value];
        if (value > 255) return 0xFFFFFF;
        // Indices 250..255 form a six-step grey scale: 250 gives 0x333333.
        if (value >= 250) {
            int grey = new int[]{51, 80, 105, 130, 190, 255}[value - 250];
            return grey * 0x010101;
        }
        // Each group of ten indices advances the hue by a quarter sector, so indices 10..249 cover
        // hue 0 to 5.75.
        double hue = ((value - 10) / 10) / 4.0;
        // Odd indices use half saturation, and the component table dims each successive pair.
        double saturation = value % 2 == 1 ? 0.5 : 1.0;
        int maxComponent = new int[]{255, 255, 165, 165, 127, 127, 76, 76, 38, 38}[(value - 10) % 10];
        double factor = hue - Math.floor(hue);
        double small = maxComponent * (1 - saturation);
        double falling = maxComponent * (1 - saturation * factor);
        double rising = maxComponent * (1 - saturation * (1 - factor));
        int sector = (int) hue % 6;
        // Example: index 10 gives sector 0, factor 0 and 0xFF0000, while index 11 gives 0xFF7F7F.
        double red = sector == 1 ? falling : sector == 2 ? small : sector == 3 ? small :
                sector == 4 ? rising : sector == 5 ? maxComponent : maxComponent;
        double green = sector == 0 ? rising : sector == 1 ? maxComponent : sector == 2 ? maxComponent :
                sector == 3 ? falling : sector == 4 ? small : small;
        double blue = sector == 0 ? small : sector == 1 ? small : sector == 2 ? rising :
                sector == 3 ? maxComponent : sector == 4 ? maxComponent : falling;
        return ((int) red << 16) | ((int) green << 8) | (int) blue;
    }

    private static final class State {
        /**
         * The defaults mean no change: height, width and tracking factors of 1, no shear, and an
         * inherited paragraph alignment.
         */
        String font; int style, color; float height = 1f, width = 1f, shear, tracking = 1f; int paragraph = -1;
        boolean adaptive;
        /**
         * Pushing a copy keeps saved states from changing while current is mutated inside the
         * group.
         */
        State copy() {
            State copy = new State(); copy.font = font; copy.style = style; copy.color = color;
            copy.height = height; copy.width = width; copy.shear = shear;
            copy.tracking = tracking; copy.paragraph = paragraph; copy.adaptive = adaptive; return copy;
        }
    }
}
