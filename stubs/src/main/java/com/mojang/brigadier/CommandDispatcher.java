// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs typed commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Brigadier's register returns the built command node, but here it returns nothing.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs the command typed without its slash; throws IllegalArgumentException when no command fits. */
    public int execute(String input, S source) {
        Integer result = execute(roots, new StringReader(input), new HashMap<>(), source);
        // Brigadier throws its checked CommandSyntaxException for unknown input, while this stub
        // throws the unchecked IllegalArgumentException.
        if (result == null)
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        return result;
    }

    private Integer execute(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, Map<String, Object> arguments, S source) {
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> node : nodes) {
            reader.setCursor(start);
            Map<String, Object> parsed = new HashMap<>(arguments);
            if (!node.parse(reader, parsed))
                continue;
            if (!reader.canRead()) {
                if (node.getCommand() != null)
                    return node.getCommand().run(new CommandContext<>(source, parsed));
            } else if (reader.peek() == ' ') {
                reader.skip();
                Integer result = execute(node.getArguments(), reader, parsed, source);
                if (result != null)
                    return result;
            }
        }
        return null;
    }
}
