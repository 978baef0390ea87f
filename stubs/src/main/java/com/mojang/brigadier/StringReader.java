// Stand-in for Brigadier's StringReader: a cursor over a typed command.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek()))
            cursor++;
        return string.substring(start, cursor);
    }

    /** Reads "text", where a backslash escapes a quote or a backslash. */
    public String readQuotedString() {
        // Only a double quote opens a string here, while Brigadier also accepts a single quote.
        if (!canRead() || peek() != '"')
            throw new IllegalArgumentException("Expected quote to start a string");
        StringBuilder result = new StringBuilder();
        for (skip(); canRead(); skip()) {
            char c = peek();
            // Any character after a backslash is kept here, whereas Brigadier rejects escapes
            // other than the quote or a backslash.
            if (c == '\\' && cursor + 1 < string.length()) {
                skip();
                result.append(peek());
            } else if (c == '"') {
                skip();
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw new IllegalArgumentException("Unclosed quoted string");
    }
}
