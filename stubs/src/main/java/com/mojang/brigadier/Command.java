// Stand-in for Brigadier's Command (com.mojang:brigadier, which no registry here serves).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
