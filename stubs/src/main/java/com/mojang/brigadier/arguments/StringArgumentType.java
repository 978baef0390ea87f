// Stand-in for Brigadier's StringArgumentType: a single word, a word or quoted phrase, or the rest.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(Kind.QUOTABLE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) {
        if (kind == Kind.GREEDY) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getCursor() + rest.length());
            return rest;
        }
        if (kind == Kind.QUOTABLE && reader.canRead() && reader.peek() == '"')
            return reader.readQuotedString();
        String word = reader.readUnquotedString();
        // An empty word fails here, while Brigadier's parse returns an empty string for word() and
        // string().
        if (word.isEmpty())
            throw new IllegalArgumentException("Expected a word");
        return word;
    }
}
