// Stand-in for Brigadier's CommandDispatcher (com.mojang:brigadier, which no registry here serves):
// holds the registered command trees and executes a typed line of space-separated words.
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

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Runs the command the line names, as the source; throws IllegalArgumentException when the line
     * matches no command the source may use.
     */
    public int execute(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> choices = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = find(choices, word, source);
            if (node == null) {
                throw new IllegalArgumentException("Unknown or incomplete command, error at '" + word + "': " + input);
            }
            node.parse(word, arguments);
            choices = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    // A literal that spells the word wins over an argument, as in Brigadier
    private ArgumentBuilder<S, ?> find(List<ArgumentBuilder<S, ?>> choices, String word, S source) {
        ArgumentBuilder<S, ?> argument = null;
        for (ArgumentBuilder<S, ?> choice : choices) {
            if (!choice.getRequirement().test(source)) {
                continue;
            }
            if (choice instanceof LiteralArgumentBuilder<?> literal) {
                if (literal.getLiteral().equals(word)) {
                    return choice;
                }
            } else if (argument == null) {
                argument = choice;
            }
        }
        return argument;
    }
}
