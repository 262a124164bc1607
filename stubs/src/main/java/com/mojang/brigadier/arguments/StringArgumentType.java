// Stand-in for Brigadier's StringArgumentType (com.mojang:brigadier, which no registry here serves): single words.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    /** Throws IllegalArgumentException when the command line did not give that argument. */
    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) {
        // Accepts any characters, unlike Brigadier's word().
        return word;
    }
}
