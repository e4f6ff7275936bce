// Stand-in of the game for calnevel: the command tree, and the parser that runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashMap;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs a line such as "music gap 5": literals are matched first, then arguments. */
    public int execute(String line, S source) throws CommandSyntaxException {
        ArgumentBuilder<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        // Each argument is one whitespace-separated word here, where Brigadier's argument types
        // read from a StringReader and can take quoted or multi-word text.
        for (String word : line.trim().split("\\s+")) {
            ArgumentBuilder<S> next = null;
            CommandSyntaxException refused = new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
            for (ArgumentBuilder<S> child : node.children) {
                if (child.type == null && child.name.equals(word) && child.requirement.test(source)) {
                    next = child;
                    break;
                }
            }
            for (ArgumentBuilder<S> child : node.children) {
                if (next == null && child.type != null && child.requirement.test(source)) {
                    try {
                        arguments.put(child.name, child.type.parse(word));
                        next = child;
                    } catch (CommandSyntaxException e) {
                        refused = e;
                    }
                }
            }
            if (next == null) {
                throw refused;
            }
            node = next;
        }
        if (node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: '" + line + "'");
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
