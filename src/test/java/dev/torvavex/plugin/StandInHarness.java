package dev.torvavex.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Loads TorvaVex on the stand-in server as the start does, and captures what it prints. */
abstract class StandInHarness {

    /**
     * JUnit makes a new empty folder for each test, so a config written in one test never reaches
     * the next.
     */
    @TempDir
    File pluginsFolder;

    StandInServer server;
    TorvaVexPlugin plugin;

    /**
     * Kept so that stop can put the real stream back.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeEach
    void captureOutput() {
        // Autoflush sends each println straight into the buffer.
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void stop() {
        // server is still null when a test failed before calling enable.
        if (server != null) server.disablePlugins();
        System.setOut(stdout);
    }

    /** Writes these config.yml lines (over the jar's defaults) when given, then enables the plug-in. */
    void enable(String... config) throws Exception {
        // With no lines, no file is written, and the plug-in starts from the config.yml in
        // target/classes.
        if (config.length > 0) writeConfig(config);
        server = new StandInServer();
        plugin = (TorvaVexPlugin) server.enablePlugin(new File("target/classes"), pluginsFolder);
        // Runs the tasks scheduled while enabling, so the plug-in is fully started when enable
        // returns.
        idle();
    }

    void writeConfig(String... lines) throws Exception {
        // JavaPluginLoader gives the plug-in the data folder pluginsFolder/<name from plugin.yml>,
        // here TorvaVex.
        File config = new File(pluginsFolder, "TorvaVex/config.yml");
        config.getParentFile().mkdirs();
        // Replaces the whole file, so any key not given here is absent from it.
        Files.write(config.toPath(), List.of(lines));
    }

    void idle() {
        server.getScheduler().runUntilIdle();
    }

    String printed() {
        return printed.toString();
    }

    /** Runs a command as the console would, and returns the replies. */
    List<String> command(String line) {
        List<String> replies = new ArrayList<>();
        // CommandSender has the single method sendMessage, so replies::add collects each reply in
        // order.
        server.dispatchCommand(replies::add, line);
        idle();
        return replies;
    }

    void fill(String world, int x1, int y1, int z1, int x2, int y2, int z2, Material type) {
        server.getWorld(world).fill(x1, y1, z1, x2, y2, z2, type);
    }

    StandInPlayer join(String name, String world, double x, double y, double z) {
        StandInPlayer player = server.join(name, world, x, y, z);
        idle();
        return player;
    }
}
