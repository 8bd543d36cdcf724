/*
 * Starts a fresh StandInServer over a temporary folder before each test, feeds it console lines
 * and compares what it printed with the expected text. Each run clears the captured output first,
 * so an assertion covers only the lines just dispatched. The tests cover the treesfall toggle and
 * its two permissions, a player's choice saved on quit and on server stop, config edits read back
 * by reload, logs falling above a broken log, and the marked lines of the plugin's logger.
 */
package net.ixsaro.gravitree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Drives the plugin through the stand-in server's console lines. */
class GraviTreeTest {

    /**
     * Starts with a space so it can be appended to "join <name>"; a player needs both permissions
     * for the toggle, as the Eve and Tom case shows.
     */
    private static final String CHOPPER = " gravitree.chop gravitree.togglechop";

    @TempDir
    File folder;

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // Autoflush writes each line into the buffer at once, and UTF-8 matches the decoding in
        // run, so the section signs in messages come back intact.
        server = new StandInServer(folder, new PrintStream(console, true, "UTF-8"));
    }

    private String run(String... lines) {
        // Without the reset, output from earlier runs, such as join messages, would be part of the
        // compared text.
        console.reset();
        for (String line : lines)
            server.dispatch(line);
        return new String(console.toByteArray(), StandardCharsets.UTF_8);
    }

    private File file(String path) {
        // The data folder the server gives the plugin under the temporary folder.
        return new File(folder, "plugins/GraviTree/" + path);
    }

    @Test
    void treesfallTogglesForPlayersWithBothPermissionsOnly() {
        // The first toggle reports disabled, so a new player starts with gravity enabled.
        assertEquals("[to Alice] §cGravity has been disabled\n[to Alice] §cGravity has been enabled\n",
                run("join Alice" + CHOPPER, "Alice /treesfall", "Alice /treesfall"));
        // A line starting with a slash comes from the console, which the command refuses as not a
        // player.
        assertEquals("§cThis command is only for players\n", run("/treesfall"));
        String refused = "§cYou have no permission to do this\n";
        assertEquals("[to Eve] " + refused + "[to Tom] " + refused,
                run("join Eve gravitree.chop", "join Tom gravitree.togglechop", "Eve /treesfall", "Tom /treesfall"));
    }

    @Test
    void quitSavesChoiceAndRejoinGetsItBack() {
        run("join Alice" + CHOPPER, "Alice /treesfall");
        // Taken before the quit, which removes the player from the online list; the UUID names the
        // saved file.
        Player alice = server.getOnlinePlayers().iterator().next();
        // After the rejoin the toggle goes from the saved disabled state to enabled, which shows
        // the choice was read back.
        assertEquals("[to Alice] §cGravity has been enabled\n", run("quit Alice", "join Alice" + CHOPPER, "Alice /treesfall"));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file("data/" + alice.getUniqueId()));
        assertEquals("Alice", saved.getString("name", null));
        // A default of true makes a missing key fail the assertion instead of passing it.
        assertFalse(saved.getBoolean("enabled", true));
    }

    @Test
    void enableWritesConfigAndReloadReadsItsEdits() throws Exception {
        assertTrue(file("config.yml").isFile());
        // Replaces the file written at enable; the ampersand code in the message appears as a
        // section sign in the output.
        Files.write(file("config.yml").toPath(), "enabled-by-default: false\nmessages:\n  enabled: '&aOn'\n".getBytes(StandardCharsets.UTF_8));
        GraviTree.getInstance().reload();
        // With enabled-by-default false, Alice's first toggle turns gravity on and prints the
        // edited message.
        assertEquals("[to Alice] §aOn\n", run("join Alice" + CHOPPER, "Alice /treesfall"));
    }

    @Test
    void logsAboveABrokenLogFallForAChopper() {
        // The logs above 0 64 0 fall from bottom to top, the leaves at 0 68 0 end the run, and the
        // broken log itself does not fall.
        assertEquals("Falling LOG at 0 65 0\nFalling LOG_2 at 0 66 0\nFalling LOG at 0 67 0\n",
                run("place 0 64 0 LOG", "place 0 65 0 LOG", "place 0 66 0 LOG_2", "place 0 67 0 LOG", "place 0 68 0 LEAVES",
                        "join Bob" + CHOPPER, "break Bob 0 64 0"));
    }

    @Test
    void nothingFallsWithoutCanChopOrALog() {
        run("place 0 64 0 LEAVES", "place 0 65 0 LOG", "place 0 66 0 LOG", "place 0 67 0 LOG",
                "join Bob" + CHOPPER, "join Carl gravitree.togglechop");
        // Bob breaks leaves and Carl lacks gravitree.chop, so neither break prints anything.
        assertEquals("", run("break Bob 0 64 0", "break Carl 0 65 0"));
        assertEquals("[to Bob] §cGravity has been disabled\n", run("Bob /treesfall", "break Bob 0 66 0"));
    }

    @Test
    void disableSavesOnlinePlayersAndLogsMarkedLines() {
        // Like the console's, this handler sits on a parent logger, after the plugin logger's own.
        Logger parent = Logger.getLogger("net.ixsaro.gravitree");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        parent.addHandler(handler);
        run("join Alice" + CHOPPER, "Alice /treesfall");
        Player alice = server.getOnlinePlayers().iterator().next();
        server.stop();
        // Closing flushes the StreamHandler, which may otherwise still hold the record.
        handler.close();
        parent.removeHandler(handler);
        assertFalse(YamlConfiguration.loadConfiguration(file("data/" + alice.getUniqueId())).getBoolean("enabled", true));
        // With SimpleFormatter's default format, the level and message follow the date and source
        // line, so only the end of the log is compared.
        assertTrue(log.toString().endsWith("\nINFO: [GraviTree] GraviTree has been disabled successfully\n"));
    }
}
