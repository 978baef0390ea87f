// Stand-in for Brigadier's ArgumentType: reads one argument's value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

/**
 * Brigadier's parse throws CommandSyntaxException instead.
 */
public interface ArgumentType<T> {
    /** Throws IllegalArgumentException when the input is not a value of this type. */
    T parse(StringReader reader);
}
