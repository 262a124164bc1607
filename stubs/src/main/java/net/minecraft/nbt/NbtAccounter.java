// Stand-in for Minecraft's NbtAccounter (net.minecraft.nbt), which cannot be had here: the size limit of a
// read; the stand-in NbtIo reads small text files and sets none.
package net.minecraft.nbt;

public class NbtAccounter {

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
