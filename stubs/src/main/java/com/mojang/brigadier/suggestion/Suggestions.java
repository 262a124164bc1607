// Stand-in for Brigadier's Suggestions (com.mojang:brigadier, which no registry here serves).
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }
}
