// Stand-in for the Minecraft dedicated server with NeoForge (net.minecraft.server.Main), which cannot be had here.
// It does the host's part and no more: constructs the mod class named on its command line through its
// (IEventBus, ModContainer) constructor, posts RegisterCommandsEvent and ServerStartedEvent, ticks 20 times a
// second posting ServerTickEvent.Post, and runs each console line on the server thread between ticks.
// The console lines are listed in the README.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import dev.ithundxr.createnumismatics.content.backend.BankSavedData;
import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;
import io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class Main {
    private static final Pattern PLAYER_COMMAND = Pattern.compile("(\\S+):\\s*/(.+)");
    private static final Pattern WAIT = Pattern.compile("wait\\s+(\\d+(\\.\\d+)?)");

    private final PrintStream out;
    private final MinecraftServer server = new MinecraftServer(Paths.get("world"));
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Set<UUID> operators = new HashSet<>();
    private boolean running;

    /** Loads the mod as NeoForge does and starts the server; messages are printed to out. */
    public Main(String modClassName, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Class<?> modClass = Class.forName(modClassName);
        ModContainer container = new ModContainer(modClass.getAnnotation(Mod.class).value());
        IEventBus modEventBus = BusBuilder.builder().build();
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modEventBus, container);
        out.println("Loaded mod " + container.getModId());
        // Posted only once per process, unlike NeoForge, which posts RegisterCommandsEvent again
        // whenever the server rebuilds its command tree, as on /reload.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        start();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void start() {
        if (running) {
            out.println("The server is already running");
            return;
        }
        running = true;
        // Only ServerStartedEvent is posted here, while NeoForge posts ServerAboutToStartEvent and
        // ServerStartingEvent before it.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        out.println("Server started");
    }

    public void stop() {
        if (!running) {
            out.println("The server is not running");
            return;
        }
        running = false;
        // ServerStoppedEvent is never posted and the process keeps running: ticks pause, and start
        // posts ServerStartedEvent again. A real dedicated server posts ServerStoppedEvent and
        // exits.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        out.println("Server stopped (type start to start it again)");
    }

    /** One server tick; none while the server is stopped. */
    public void tick() {
        if (running) {
            // Only the Post half of a tick is posted; NeoForge also posts ServerTickEvent.Pre
            // before each tick.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    /** Runs one console line; a bad line prints an error and the server goes on. */
    public void handle(String line) {
        line = line.trim();
        if (line.isEmpty()) {
            return;
        }
        try {
            if (!running && !line.equals("start")) {
                out.println("The server is stopped: type start first");
            } else if (line.startsWith("/")) {
                runCommand(line.substring(1), new CommandSourceStack("Server", 4, server.overworld(), null, out));
            } else {
                Matcher asPlayer = PLAYER_COMMAND.matcher(line);
                if (asPlayer.matches()) {
                    ServerPlayer player = online(asPlayer.group(1));
                    // Operators get level 2 here, whereas a real server gives them its
                    // op-permission-level, which is 4 unless server.properties sets another value.
                    int level = operators.contains(player.getUUID()) ? 2 : 0;
                    String name = player.getName().getString();
                    runCommand(asPlayer.group(2), new CommandSourceStack(name, level, server.overworld(), player, out));
                } else {
                    console(line.split("\\s+"));
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            out.println("Bad console line '" + line + "': see the README for its form");
        } catch (RuntimeException e) {
            out.println("Error: " + e.getMessage());
        }
    }

    private void runCommand(String command, CommandSourceStack source) {
        try {
            dispatcher.execute(command, source);
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private void console(String[] words) {
        ClaimStorage claims = ClaimStorage.get(server.overworld());
        switch (words[0]) {
            case "join" -> join(words[1], words.length >= 5 ? position(words, 2) : new BlockPos(0, 64, 0));
            case "leave" -> {
                server.getPlayerList().remove(online(words[1]));
                out.println(words[1] + " left the game");
            }
            case "tp" -> {
                online(words[1]).teleportTo(position(words, 2));
                out.println("Teleported " + words[1] + " to " + words[2] + " " + words[3] + " " + words[4]);
            }
            case "op" -> {
                operators.add(offlineUUID(words[1]));
                out.println("Made " + words[1] + " a server operator");
            }
            case "claim" -> {
                Claim claim = claims.createClaim(offlineUUID(words[1]), Integer.parseInt(words[2]),
                        Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5]));
                out.println(claim == null ? "That claim overlaps another claim"
                        : "Claim of " + words[1] + " made from " + words[2] + ", " + words[3] + " to " + words[4] + ", " + words[5]);
            }
            case "abandon" -> {
                Claim claim = claimAt(claims, words);
                claims.deleteClaim(claim);
                out.println("Claim at " + words[1] + ", " + words[2] + " deleted");
            }
            case "untrust" -> {
                boolean removed = claimAt(claims, words).setPlayerGroup(offlineUUID(words[3]), null, false);
                out.println(removed ? words[3] + " removed from the claim" : words[3] + " was not in that claim");
            }
            case "deposit" -> deposit(words[1], words[2], Long.parseLong(words[3]));
            case "stop" -> stop();
            case "start" -> start();
            default -> out.println("Unknown console line '" + String.join(" ", words) + "': see the README");
        }
    }

    private void join(String name, BlockPos position) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            out.println(name + " is already online");
            return;
        }
        UUID uuid = offlineUUID(name);
        ServerPlayer player = new ServerPlayer(server, uuid, name, position);
        CompoundTag playerData = new CompoundTag();
        playerData.putString("Name", name);
        try {
            NbtIo.writeCompressed(playerData, server.getWorldPath(LevelResource.ROOT).resolve("playerdata").resolve(uuid + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Create Numismatics opens a bank account for each player who joins
        BankSavedData.load(server).getOrCreateAccount(uuid);
        server.getPlayerList().placeNewPlayer(player);
        out.println(name + " joined the game at " + position.getX() + " " + position.getY() + " " + position.getZ());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void deposit(String currency, String name, long amount) {
        UUID uuid = offlineUUID(name);
        if (currency.equals("spurs")) {
            BankSavedData.load(server).getOrCreateAccount(uuid).deposit(Math.toIntExact(amount));
        } else if (currency.equals("coins")) {
            PlayerBankReference.of(uuid).get().depositMoney(CoinValue.fromNumber("main", amount));
        } else {
            out.println("Deposit spurs or coins");
            return;
        }
        out.println("Deposited " + amount + " " + currency + " in the bank of " + name);
    }

    private ServerPlayer online(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static Claim claimAt(ClaimStorage claims, String[] words) {
        Claim claim = claims.getClaimAt(new BlockPos(Integer.parseInt(words[1]), 64, Integer.parseInt(words[2])));
        if (claim == null) {
            throw new IllegalArgumentException("No claim at " + words[1] + ", " + words[2]);
        }
        return claim;
    }

    private static BlockPos position(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** Offline-mode players: the UUID comes from the name. */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            throw new IllegalArgumentException("Usage: net.minecraft.server.Main <mod class>");
        }
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
        Main main = serverThread.submit(() -> new Main(args[0], System.out)).get();
        serverThread.scheduleAtFixedRate(() -> {
            try {
                main.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 50, 50, TimeUnit.MILLISECONDS);

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            Matcher wait = WAIT.matcher(line.trim());
            if (wait.matches()) {
                Thread.sleep((long) (Double.parseDouble(wait.group(1)) * 1000));
            } else {
                String typed = line;
                serverThread.submit(() -> main.handle(typed)).get();
            }
        }
        serverThread.submit(() -> {
            if (main.running) {
                main.stop();
            }
        }).get();
        serverThread.shutdownNow();
    }
}
