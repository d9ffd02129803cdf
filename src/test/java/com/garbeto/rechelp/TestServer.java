package com.garbeto.rechelp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;

/**
 * Starts the stand-in server in a folder, loads RecHelp from its plugin.yml as the console host
 * does, and lets a test play players and the console.
 */
public final class TestServer implements AutoCloseable {

    // Copied from LicenseManager's own list; a test begins behind the licence check by its own act.
    private static final String LICENSE_HASH = "c3e2946d1e06a92e18b548fbcfd67da1d9f9c904195459db6fff9da0858c2132";

    public final Path root;
    public final CraftServer server;
    public final RecHelp plugin;
    /** What the console is sent (refused logins are logged there with their message), colours stripped. */
    public final List<String> consoleLines = Collections.synchronizedList(new ArrayList<>());

    private TestServer(Path root) throws Exception {
        this.root = root;
        this.server = new CraftServer(root.toFile());
        // Only console lines are kept here; what a player is sent is read from getReceived().
        server.setOutput((receiver, line) -> {
            if (receiver.equals("console")) {
                consoleLines.add(ChatColor.stripColor(line));
            }
        });
        // The cast requires the plugin's main class to be RecHelp.
        this.plugin = (RecHelp) server.loadPlugin(TestServer.class.getClassLoader());
        server.enablePlugins();
        // One tick runs so that tasks scheduled while enabling have run before a test acts.
        server.tick(1);
    }

    public static TestServer start(Path root) throws Exception {
        return new TestServer(root);
    }

    /** Seeds license.yml with an activation record for this machine, then starts. */
    public static TestServer startLicensed(Path root) throws Exception {
        // The file must exist before the constructor, which enables the plugin.
        seedLicense(root, hostName());
        return new TestServer(root);
    }

    public static Path dataFolder(Path root) {
        return root.resolve("plugins/RecHelp");
    }

    public static void seedLicense(Path root, String hostName) throws IOException {
        String uuid = UUID.randomUUID().toString();
        Files.createDirectories(dataFolder(root));
        // server-id is the lowercase SHA-256 hex of "host:uuid", 64 characters long, so it is tied
        // to both this host name and the fresh uuid.
        Files.writeString(dataFolder(root).resolve("license.yml"), "licensed: true\n"
                + "server-uuid: " + uuid + "\n"
                + "server-id: " + sha256(hostName + ":" + uuid) + "\n"
                + "activation-date: 1\n"
                + "license-hash: " + LICENSE_HASH + "\n"
                + "license-key: RH-TEST-****-****\n");
    }

    // The same host name that LicenseManager binds to.
    public static String hostName() {
        // Each source is tried in turn: COMPUTERNAME, then HOSTNAME, then the resolved local host,
        // and finally a fixed fallback name.
        String name = System.getenv("COMPUTERNAME");
        if (name == null) {
            name = System.getenv("HOSTNAME");
        }
        if (name == null) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                name = "generic-host";
            }
        }
        return name;
    }

    public static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /** Stops this server and starts a new one on the same folder. */
    public TestServer restart() throws Exception {
        // close() also fails the test if the old server saw exceptions, and it frees the folder
        // before the new server starts on it.
        close();
        return new TestServer(root);
    }

    public World world() {
        return server.getWorld("world");
    }

    public CraftPlayer join(String name) throws Exception {
        return join(name, "127.0.0.1");
    }

    public CraftPlayer join(String name, String ip) throws Exception {
        CraftPlayer player = server.join(name, ip);
        // One tick runs after joining so that work done a tick after the join has happened.
        server.tick(1);
        return player;
    }

    public CraftPlayer joinOp(String name) throws Exception {
        CraftPlayer player = join(name);
        // Op is granted only after the join tick, so join handling sees a player without op.
        player.setOp(true);
        return player;
    }

    /** The player types a line ("/rh ..." or chat); then the server ticks once. */
    public void say(CraftPlayer player, String line) {
        if (line.startsWith("/")) {
            server.playerCommand(player, line);
        } else {
            server.chat(player, line);
        }
        server.tick(1);
    }

    public void console(String command) {
        server.dispatchCommand(server.getConsoleSender(), command);
        server.tick(1);
    }

    public void tick(int count) {
        server.tick(count);
    }

    /** Everything the player has received, colours stripped, one line each. */
    public static String received(CraftPlayer player) {
        return player.getReceived().stream().map(ChatColor::stripColor).collect(Collectors.joining("\n"));
    }

    /** The lines received from the given one on, so a test can read the answer to its last act. */
    public static List<String> since(CraftPlayer player, int from) {
        // from must not exceed the number of lines received; the result is a copy, unaffected by
        // later messages.
        return player.getReceived().subList(from, player.getReceived().size()).stream().map(ChatColor::stripColor).toList();
    }

    @Override
    public void close() {
        server.shutdown();
        // This runs after shutdown, so exceptions thrown while shutting down are counted too.
        assertEquals(List.of(), server.getErrors(), "exceptions reached the server");
    }
}
