// Stand-in for Minecraft's NbtIo (net.minecraft.nbt), which cannot be had here: a CompoundTag is kept in a
// gzip-compressed .dat file, as player data is, but as Java properties text, not as binary NBT.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new GZIPInputStream(Files.newInputStream(file)), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        CompoundTag tag = new CompoundTag();
        for (String key : properties.stringPropertyNames()) {
            tag.putString(key, properties.getProperty(key));
        }
        return tag;
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Properties properties = new Properties();
        for (String key : tag.getAllKeys()) {
            properties.setProperty(key, tag.getString(key));
        }
        // Creates missing folders; Minecraft's NbtIo expects them to exist.
        Files.createDirectories(file.getParent());
        try (Writer writer = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(file)), StandardCharsets.UTF_8)) {
            properties.store(writer, "player data");
        }
    }
}
