// Stand-in for Brigadier's ArgumentType (com.mojang:brigadier, which no registry here serves).
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String word);
}
