/*
 * Rewrites JavaScript source so that private methods written as #name become plain identifiers
 * prefixed with _ps83_, in two passes of one small lexer. The first pass collects each #ident that
 * has no dot before it and is followed by optional whitespace and an opening parenthesis. The
 * second pass replaces every #ident whose name is in that set, including uses such as this.#name.
 * Only the HashHit callback differs between the passes. The lexer tracks comments, strings,
 * templates and regex literals, so a hash inside any of them is copied unchanged.
 */
package com.belvobex.pos;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/** Renames JS private methods ({@code #name(...)}) to plain identifiers prefixed with {@code _ps83_}. */
final class Chrome83JsRewrite {
    private static final int CODE = 0;
    private static final int LINE = 1;
    private static final int BLOCK = 2;
    private static final int SQ = 3;
    private static final int DQ = 4;
    private static final int TPL = 5;
    private static final int RE = 6;
    private static final Set<String> BEFORE_REGEX = Set.of("return", "typeof", "instanceof", "in", "of",
            "new", "delete", "void", "throw", "case", "do", "else", "yield", "await");

    private Chrome83JsRewrite() {
    }

    static String rewritePrivateMethods(String source) {
        // With no hash anywhere, the input is returned as is and neither pass runs.
        if (source == null || source.indexOf('#') < 0) return source;
        Set<String> methods = new HashSet<>();
        scan(source, new HashHit() {
            @Override public String onHash(String name, char before, int from) {
                // A dot before the hash marks a use such as this.#tick(), not a declaration, so
                // only a form like #tick() { adds "tick".
                if (before == '.') return null;
                int n = source.length(), j = from;
                while (j < n && (source.charAt(j) == ' ' || source.charAt(j) == '\t'
                        || source.charAt(j) == '\n' || source.charAt(j) == '\r')) j++;
                if (j < n && source.charAt(j) == '(') methods.add(name);
                return null;
            }
        });
        // With no method names, the second pass could not change anything.
        if (methods.isEmpty()) return source;
        return scan(source, new HashHit() {
            @Override public String onHash(String name, char before, int from) {
                // The hash is dropped along with the name, so this.#tick() becomes
                // this._ps83_tick().
                return methods.contains(name) ? "_ps83_" + name : null;
            }
        });
    }

    private interface HashHit {
        /**
         * from is the index just past the name; returning null copies the original characters.
         */
        String onHash(String name, char before, int from);
    }

    private static String scan(String source, HashHit hit) {
        StringBuilder out = new StringBuilder(source.length() + 32);
        // stack holds the brace depth saved at each enclosing ${; depth counts braces open inside
        // the current ${...}, and 0 means the scan is not inside one.
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        int i = 0, n = source.length(), mode = CODE, depth = 0;
        // Inside a regex character class, a slash does not end the regex.
        boolean inClass = false;
        while (i < n) {
            char c = source.charAt(i), next = i + 1 < n ? source.charAt(i + 1) : 0;
            if (mode == LINE) { out.append(c); if (c == '\n') mode = CODE; i++; continue; }
            if (mode == BLOCK) { out.append(c); if (c == '*' && next == '/') { out.append(next); i += 2; mode = CODE; } else i++; continue; }
            if (mode == SQ || mode == DQ || mode == TPL) {
                // The escaped character is copied with its backslash, so an escaped quote does not
                // close the literal.
                out.append(c); if (c == '\\' && i + 1 < n) { out.append(next); i += 2; continue; }
                if ((mode == SQ && c == '\'') || (mode == DQ && c == '"') || (mode == TPL && c == '`')) mode = CODE;
                else if (mode == TPL && c == '$' && next == '{') { out.append(next); stack.push(depth); mode = CODE; depth = 1; i += 2; continue; }
                i++; continue;
            }
            if (mode == RE) {
                out.append(c); if (c == '\\' && i + 1 < n) { out.append(next); i += 2; continue; }
                if (c == '[') inClass = true; else if (c == ']') inClass = false; else if (c == '/' && !inClass) mode = CODE;
                i++; continue;
            }
            // Only the first slash is appended here; the second one is copied in LINE mode on the
            // next step.
            if (c == '/' && next == '/') { out.append(c); mode = LINE; i++; continue; }
            if (c == '/' && next == '*') { out.append(c); mode = BLOCK; i++; continue; }
            // The decision looks at text already written, so earlier replacements count as
            // identifiers.
            if (c == '/' && regexMayStart(out)) { out.append(c); mode = RE; i++; continue; }
            if (c == '\'') { out.append(c); mode = SQ; i++; continue; }
            if (c == '"') { out.append(c); mode = DQ; i++; continue; }
            if (c == '`') { out.append(c); mode = TPL; i++; continue; }
            // For a${ {x:1} }b: the ${ sets depth to 1, { raises it to 2, the first } lowers it to
            // 1, and the second } reaches 0, restores the saved depth and resumes template mode.
            if (depth > 0) { if (c == '{') depth++; else if (c == '}' && --depth == 0 && !stack.isEmpty()) { depth = stack.pop(); mode = TPL; } }
            if (c == '#' && i + 1 < n && isIdentStart(next)) {
                int j = i + 1; while (j < n && isIdentPart(source.charAt(j))) j++;
                String name = source.substring(i + 1, j); char before = i > 0 ? source.charAt(i - 1) : 0;
                String replacement = hit.onHash(name, before, j);
                if (replacement != null) { out.append(replacement); i = j; continue; }
            }
            out.append(c); i++;
        }
        return out.toString();
    }

    /** A slash after nothing, an operator, an opening bracket or a keyword starts a regular expression. */
    private static boolean regexMayStart(StringBuilder out) {
        int k = out.length() - 1;
        while (k >= 0 && Character.isWhitespace(out.charAt(k))) k--;
        // A closing parenthesis is not in this list, so in (x) / 2 the slash is treated as
        // division.
        if (k < 0 || "(,=:[!&|?{};+-*%<>~^".indexOf(out.charAt(k)) >= 0) return true;
        int end = k + 1;
        while (k >= 0 && isIdentPart(out.charAt(k))) k--;
        // The word ending just before the slash decides: return /x/ starts a regex, while a / b
        // does not, because "a" is not in the list.
        return BEFORE_REGEX.contains(out.substring(k + 1, end));
    }

    private static boolean isIdentPart(char c) { return isIdentStart(c) || c >= '0' && c <= '9'; }
    private static boolean isIdentStart(char c) { return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '$'; }
}
