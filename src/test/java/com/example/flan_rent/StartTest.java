/*
 * Starts the server through its main entry with the mod's class name. It feeds four console lines
 * through a replaced standard input and captures standard output. It then checks the replies sent
 * to the owner, the stop message printed once the typed lines run out, and the two files the run
 * leaves on disk.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void serverLoadsTheModAndRunsTypedCommandsUntilInputEnds() throws Exception {
        // Clears config, flan_rent_data and world first, so the files checked at the end can only
        // come from this run.
        ServerTestBase.cleanWorkingFolders();
        String typed = "claim Owner 0 0 15 15\njoin Owner 5 64 5\nOwner: /flanrent create shop1 100 10\nOwner: /flanrent info\n";
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            Main.main(new String[] {FlanRentMod.class.getName()});
        } finally {
            // Restoring both streams in finally keeps later tests printing to the real console
            // even when main throws.
            System.setIn(stdin);
            System.setOut(stdout);
        }

        String out = printed.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("[to Owner] [Flan Rent] Successfully created rental plot 'shop1'!"), out);
        assertTrue(out.contains("[to Owner] Name: shop1"), out);
        assertTrue(out.contains("Server stopped"), out);
        Path shops = Paths.get("flan_rent_data", "rental_shops.json");
        assertTrue(Files.readString(shops).contains("\"name\": \"shop1\""));
        assertTrue(Files.exists(Paths.get("config", "flan_rent", "currency_config.json")));
    }
}
