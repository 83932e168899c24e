/*
 * Decides for each text whether it needs an embedding and which marks go around it. unicodeWrap
 * asks a heuristic whether the text is RTL, and wraps it in LRE or RLE and PDF when that differs
 * from the context direction in f. It then adds marks chosen by b(CharSequence, ...) before the
 * text and a(CharSequence, ...) after it. Those two read the text's entry and exit direction from
 * a DirectionalityEstimator, which scans from either end while counting explicit embedding levels.
 * Instances never change after construction, and the Builder hands out one of two shared instances
 * chosen by the context direction.
 */
package android.support.v4.text;

import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;

import java.util.Locale;

/**
 * Wraps text in Unicode direction marks and embeddings so that it keeps its own
 * direction (LTR or RTL) when shown inside text of the other direction.
 */
public final class BidiFormatter {
    /**
     * Default heuristic, FIRSTSTRONG_LTR: the first strong character decides, and LTR is assumed
     * when there is none. Builder.build compares against this exact object by reference.
     */
    private static TextDirectionHeuristicCompat a = TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;
    // LRM and RLM marks
    private static final String b = Character.toString('\u200e');
    private static final String c = Character.toString('\u200f');
    /**
     * One shared instance per context direction, both with flags 2 and the default heuristic, so
     * the builder can return them instead of allocating.
     */
    private static final BidiFormatter d = new BidiFormatter(false, 2, BidiFormatter.a);
    /**
     * Static fields are set in declaration order, so a already holds the heuristic when d and e
     * are built here; declared after them, it would still be null.
     */
    private static final BidiFormatter e = new BidiFormatter(true, 2, BidiFormatter.a);
    /**
     * Context direction: true when the surrounding text is RTL.
     */
    private final boolean f;
    /**
     * Flag bits; only bit 2 is read, by getStereoReset.
     */
    private final int g;
    /**
     * Heuristic used by the one-argument unicodeWrap.
     */
    private final TextDirectionHeuristicCompat h;

    /**
     * isRtl is the direction of the surrounding context; bit 2 of flags turns on the leading mark
     * in unicodeWrap(CharSequence, TextDirectionHeuristicCompat, boolean).
     */
    private BidiFormatter(boolean isRtl, int flags, TextDirectionHeuristicCompat heuristic) {
        this.f = isRtl;
        this.g = flags;
        this.h = heuristic;
    }

    /**
     * Builds from the default locale and, with the builder's defaults, gets back d or e rather
     * than a new object.
     */
    public static BidiFormatter getInstance() {
        return new Builder().build();
    }

    // Mark placed after the text, chosen from its exit direction.
    private String a(CharSequence str, TextDirectionHeuristicCompat heuristic) {
        // unicodeWrap passes the fixed RTL or LTR heuristic here, so isRtl repeats the direction
        // it already chose for the whole text.
        boolean isRtl = heuristic.isRtl(str, 0, str.length());
        // In an LTR context an LRM follows text that is RTL overall or that ends in an RTL run, so
        // LTR text after it is not drawn into that run. Example: LTR-overall text whose last
        // strong char is Hebrew gives b(str) == 1 and an LRM.
        if (!this.f && (isRtl || b(str) == 1)) {
            return b;
        }
        if (this.f && (!isRtl || b(str) == -1)) {
            return c;
        }
        // No mark when the text already leaves in the context's direction.
        return "";
    }

    /**
     * Exit direction with HTML skipping off: -1 LTR, 1 RTL, 0 none found.
     */
    private static int b(CharSequence str) {
        // A new estimator on each call, with HTML skipping off, so tags and entities count as
        // ordinary characters.
        return (new DirectionalityEstimator(str, false)).b();
    }

    // Mark placed before the text, chosen from its entry direction.
    private String b(CharSequence str, TextDirectionHeuristicCompat heuristic) {
        boolean isRtl = heuristic.isRtl(str, 0, str.length());
        // Same test as a(CharSequence, ...) but on the entry direction, so the mark shields the
        // text from what comes before it.
        if (!this.f && (isRtl || c(str) == 1)) {
            return b;
        }
        if (this.f && (!isRtl || c(str) == -1)) {
            return c;
        }
        return "";
    }

    /**
     * True when the locale's layout direction is RTL; the Builder uses it for the context
     * direction.
     */
    private static boolean b(Locale locale) {
        return TextUtilsCompat.getLayoutDirectionFromLocale(locale) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Entry direction with HTML skipping off: -1 LTR, 1 RTL, 0 none found.
     */
    private static int c(CharSequence str) {
        return (new DirectionalityEstimator(str, false)).a();
    }

    public CharSequence unicodeWrap(CharSequence str) {
        return unicodeWrap(str, this.h, true);
    }

    /**
     * Null in gives null out. Text whose direction differs from the context is wrapped in LRE
     * (U+202A) or RLE (U+202B) and closed with PDF (U+202C). With isolate, the trailing mark is
     * always considered, and the leading one only when flag bit 2 is set. Example: Hebrew text in
     * an LTR context gives an optional LRM, then RLE, the text, PDF, then LRM.
     */
    public CharSequence unicodeWrap(CharSequence str, TextDirectionHeuristicCompat heuristic, boolean isolate) {
        if (str == null) {
            return null;
        } else {
            // The direction is decided once here; the marks below reuse it through the fixed RTL
            // or LTR heuristic instead of running the caller's heuristic again.
            boolean isRtl = heuristic.isRtl(str, 0, str.length());
            // Appending a Spanned input keeps its spans in the result.
            SpannableStringBuilder result = new SpannableStringBuilder();
            if (this.getStereoReset() && isolate) {
                result.append(this.b(str, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
            }

            // Only text against the context gets an embedding. Example: RTL text with f false
            // gives RLE, text, PDF, while LTR text in the same context goes in bare.
            if (isRtl != this.f) {
                result.append(isRtl ? '\u202b' : '\u202a');
                result.append(str);
                result.append('\u202c');
            } else {
                result.append(str);
            }

            // The trailing mark keeps what follows from joining the text's last run.
            if (isolate) {
                result.append(this.a(str, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
            }
            return result;
        }
    }

    /**
     * The shared instances and the builder always set flags to 2, so this is true for every
     * instance they produce.
     */
    public boolean getStereoReset() {
        // Bit test on g; with flags 2 the leading mark in unicodeWrap is enabled.
        return (this.g & 2) != 0;
    }

    /**
     * Scans a text for its strong directionality, optionally skipping HTML tags and entities.
     */
    private static class DirectionalityEstimator {
        /**
         * Cached directionality for chars below U+0700 (1792), so common scripts skip
         * Character.getDirectionality.
         */
        private static final byte[] a = new byte[1792];
        /**
         * Scan position: the index of the next char when reading forward, or one past the next
         * char when reading backward. c() and the forward skips raise it; d() and the backward
         * skips lower it.
         */
        private int e;
        /**
         * Last char read; a failed skip resets it to the char that started the skip.
         */
        private char f;
        private final CharSequence b;
        /**
         * When true, c() and d() treat tags and entities as whitespace.
         */
        private final boolean c;
        private final int d;

        static {
            // Filled once at class load, covering every char that a(char) looks up in the table.
            for (int i = 0; i < 1792; ++i) {
                a[i] = Character.getDirectionality(i);
            }
        }

        DirectionalityEstimator(CharSequence text, boolean isHtml) {
            this.b = text;
            this.c = isHtml;
            this.d = text.length();
        }

        /**
         * Table lookup below U+0700 and the library call above it; both give the same
         * Character.DIRECTIONALITY_* byte.
         */
        private static byte a(char ch) {
            if (ch < '\u0700') {
                return a[ch];
            }
            return Character.getDirectionality(ch);
        }

        /**
         * Called just after '<' is read. It skips to the closing '>', ignoring any '>' inside
         * quotes, and reports the tag as whitespace (12). With no closing '>', the position is
         * restored and the '<' counts as a plain neutral (13).
         */
        private byte e() {
            int initialPos = this.e;

            while (this.e < this.d) {
                this.f = this.b.charAt(this.e++);
                if (this.f == '>') {
                    return 12;
                }

                // A quote opens a quoted run, and the inner loop consumes up to the matching quote
                // so a '>' inside it is skipped. Example: <a title='x>y'> ends at the last '>',
                // not the one after x. An unclosed quote runs to the end of the text, and the tag
                // fails.
                if (this.f != '"' && this.f != '\'') {
                    continue;
                }
                char quoteChar = this.f;

                while (this.e < this.d && (this.f = this.b.charAt(this.e++)) != quoteChar) {
                }
            }

            // Back to just after the '<', so scanning resumes at the next char as if no tag had
            // been seen.
            this.e = initialPos;
            this.f = '<';
            return 13;
        }

        /**
         * Backward form of the tag skip. A '>' met before any '<' means the first '>' was not the
         * end of a tag, so the scan gives up and restores the position.
         */
        private byte f() {
            int initialPos = this.e;

            // Mirror of e(): reading leftward, a '<' closes the tag, and quotes are skipped as
            // pairs.
            while (this.e > 0) {
                this.f = this.b.charAt(--this.e);
                if (this.f == '<') {
                    return 12;
                }

                if (this.f == '>') {
                    break;
                }

                if (this.f != '"' && this.f != '\'') {
                    continue;
                }
                char quoteChar = this.f;

                while (this.e > 0 && (this.f = this.b.charAt(--this.e)) != quoteChar) {
                }
            }

            this.e = initialPos;
            this.f = '>';
            return 13;
        }

        /**
         * Entity skip to ';'. Always reports whitespace, so an '&' with no ';' consumes the rest
         * of the text.
         */
        private byte g() {
            // Consumes up to and including the ';', leaving e just after it.
            while (this.e < this.d && (this.f = this.b.charAt(this.e++)) != ';') {
            }

            return 12;
        }

        /**
         * Backward entity skip. It only counts as an entity if '&' comes before another ';';
         * otherwise the ';' is a plain neutral.
         */
        private byte h() {
            int initialPos = this.e;

            // Example: in 'a;b', reading left from ';' reaches the start with no '&', so the ';'
            // stays a neutral; in '&amp;' the scan reaches '&', and the entity counts as
            // whitespace.
            while (this.e > 0) {
                this.f = this.b.charAt(--this.e);
                if (this.f == '&') {
                    return 12;
                }

                if (this.f == ';') {
                    break;
                }
            }

            this.e = initialPos;
            this.f = ';';
            return 13;
        }

        // Direction of the text's first strong character: -1 LTR, 1 RTL, 0 unknown.
        int a() {
            // The position is reset so the same estimator can be scanned again; the backward walk
            // below starts from where this forward scan stopped.
            this.e = 0;
            int firstNonEmptyLevel = 0;
            int embeddingDirection = 0;
            int embeddingLevel = 0;

            // The scan stops at the first strong or neutral char that sits inside an embedding;
            // its level is kept in firstNonEmptyLevel.
            while (this.e < this.d && firstNonEmptyLevel == 0) {
                switch (this.c()) {
                    case 0:
                        // An LTR char (0) outside any embedding settles the answer at once.
                        if (embeddingLevel == 0) {
                            return -1;
                        }
                        break;
                    case 1:
                    case 2:
                        // An RTL or Arabic-letter char (1 or 2) outside any embedding settles it
                        // as RTL.
                        if (embeddingLevel == 0) {
                            return 1;
                        }
                        break;
                    // Boundary neutrals are skipped without ending the scan.
                    case 9:
                        continue;
                    // LRE or LRO (14, 15) opens an LTR level; RLE or RLO (16, 17) opens an RTL
                    // one.
                    case 14:
                    case 15:
                        ++embeddingLevel;
                        embeddingDirection = -1;
                        continue;
                    case 16:
                    case 17:
                        ++embeddingLevel;
                        embeddingDirection = 1;
                        continue;
                    // PDF (18) closes a level and clears the direction, because the enclosing
                    // level's direction is not tracked, which is why the backward walk may be
                    // needed.
                    case 18:
                        --embeddingLevel;
                        embeddingDirection = 0;
                        continue;
                    default:
                        break;
                }
                firstNonEmptyLevel = embeddingLevel;
            }

            if (firstNonEmptyLevel == 0) {
                return 0;
            }
            // The innermost embedding still open at that char gives the direction, unless a PDF
            // reset it.
            if (embeddingDirection != 0) {
                // Example: RLE, then an LTR 'x'. RLE sets level 1 and direction 1, 'x' stops the
                // scan at level 1, and the answer is RTL although 'x' is LTR.
                return embeddingDirection;
            }

            // Walk back to the embedding start that opened the recorded level; each PDF passed
            // raises the count by one so that nested pairs cancel.
            while (this.e > 0) {
                // Example: LRE, RLE, PDF, 'x'. Going forward, the scan ends at 'x' with level 1
                // and a direction cleared by the PDF. Going back, 'x' is skipped, PDF raises the
                // count to 2, RLE does not match and lowers it to 1, and LRE matches, giving -1.
                switch (this.d()) {
                    case 14:
                    case 15:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return -1;
                        }
                        break;
                    case 16:
                    case 17:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return 1;
                        }
                        break;
                    case 18:
                        ++embeddingLevel;
                        continue;
                    default:
                        continue;
                }
                --embeddingLevel;
            }

            // Reached only when no matching embedding start is found.
            return 0;
        }

        // Direction of the text's last strong character: -1 LTR, 1 RTL, 0 unknown.
        int b() {
            // Starts at the end and reads backward with d().
            this.e = this.d;
            int lastNonEmptyLevel = 0;
            int embeddingLevel = 0;

            while (this.e > 0) {
                switch (this.d()) {
                    case 0:
                        if (embeddingLevel == 0) {
                            return -1;
                        }
                        // Inside an embedding, only the first strong char met from the end records
                        // its level; after that, strong chars are passed over until an embedding
                        // start at that level decides.
                        if (lastNonEmptyLevel == 0) {
                            break;
                        }
                        continue;
                    case 1:
                    case 2:
                        if (embeddingLevel == 0) {
                            return 1;
                        }
                        if (lastNonEmptyLevel == 0) {
                            break;
                        }
                        continue;
                    case 9:
                        continue;
                    // Read backward, an embedding start closes a level, and when that level is the
                    // recorded one its direction is the answer. Example: LTR 'x', RLE, 'y', PDF.
                    // PDF gives level 1, 'y' records 1, and RLE matches, so the exit direction is
                    // RTL.
                    case 14:
                    case 15:
                        if (lastNonEmptyLevel == embeddingLevel) {
                            return -1;
                        }
                        --embeddingLevel;
                        continue;
                    case 16:
                    case 17:
                        if (lastNonEmptyLevel == embeddingLevel) {
                            return 1;
                        }
                        --embeddingLevel;
                        continue;
                    case 18:
                        ++embeddingLevel;
                        continue;
                    // A neutral inside an embedding records its level just as a strong char does,
                    // while nothing is recorded yet.
                    default:
                        if (lastNonEmptyLevel == 0) {
                            break;
                        }
                        continue;
                }
                lastNonEmptyLevel = embeddingLevel;
            }

            // No strong char outside embeddings and no matching embedding start.
            return 0;
        }

        /**
         * Reads one code point forward. A surrogate pair is read as one code point and never takes
         * part in HTML skipping.
         */
        byte c() {
            // A high surrogate at the last index has no partner; codePointAt then yields the
            // surrogate itself, and the position moves by one.
            this.f = this.b.charAt(this.e);
            if (Character.isHighSurrogate(this.f)) {
                int codePoint = Character.codePointAt(this.b, this.e);
                this.e += Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }
            ++this.e;
            byte result = a(this.f);
            if (this.c) {
                if (this.f == '<') {
                    // The tag skip's result is returned as is: 12 for a tag, 13 for a lone '<'.
                    return this.e();
                }

                if (this.f == '&') {
                    result = this.g();
                }
            }
            return result;
        }

        /**
         * Reads one code point backward, mirroring c(); with HTML on, '>' and ';' start a backward
         * tag or entity skip.
         */
        byte d() {
            // Reads the char before e, so e must be above 0; a() and b() check that before each
            // call.
            this.f = this.b.charAt(this.e - 1);
            if (Character.isLowSurrogate(this.f)) {
                int codePoint = Character.codePointBefore(this.b, this.e);
                this.e -= Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }
            --this.e;
            byte result = a(this.f);
            if (this.c) {
                if (this.f == '>') {
                    return this.f();
                }

                if (this.f == ';') {
                    result = this.h();
                }
            }

            return result;
        }
    }

    /**
     * Starts from the default locale's direction, flags 2 and the default heuristic.
     */
    public static final class Builder {
        /**
         * Context direction for the built formatter.
         */
        private boolean a;
        /**
         * Flags and heuristic, set only by a(boolean), to 2 and BidiFormatter.a.
         */
        private int b;
        private TextDirectionHeuristicCompat c;

        public Builder() {
            this.a(BidiFormatter.b(Locale.getDefault()));
        }

        /**
         * Resets all three fields; the constructor calls it with the default locale's direction.
         */
        private void a(boolean isRtl) {
            this.a = isRtl;
            this.c = BidiFormatter.a;
            this.b = 2;
        }

        private static BidiFormatter b(boolean isRtl) {
            // e for an RTL context, d for an LTR one.
            return isRtl ? BidiFormatter.e : BidiFormatter.d;
        }

        /**
         * The heuristic is compared by reference. With the values a(boolean) sets, the test holds
         * and the result is a shared instance.
         */
        public BidiFormatter build() {
            // Returns a shared instance when nothing differs from the defaults.
            return this.b == 2 && this.c == BidiFormatter.a ? b(this.a) : new BidiFormatter(this.a, this.b, this.c);
        }
    }
}
