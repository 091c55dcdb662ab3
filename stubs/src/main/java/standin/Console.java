// Stand-in (stubs/) for a Minecraft server behind the Bukkit/Paper API; not a real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;

/**
 * The stand-in server's console: loads the plug-in jar given as the argument, enables it, then runs
 * one action a line from standard input until "stop" or the end of the input.
 */
public final class Console {

    private static final String USAGE = "usage: <plugin command> [args] | set <world> <x> <y> <z> <MATERIAL>"
            + " | fill <world> <x1> <y1> <z1> <x2> <y2> <z2> <MATERIAL> | join <player> <world> <x> <y> <z>"
            + " | move <player> <x> <y> <z> | quit <player> | perm <player> <permission>"
            + " | break <player> <x> <y> <z> | place <player> <x> <y> <z> <MATERIAL> | sees <player> <x> <y> <z> | stop";

    private Console() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar bukkit-standin.jar <plugin jar>");
            System.exit(2);
        }
        File jar = new File(args[0]).getAbsoluteFile();
        StandInServer server = new StandInServer();
        server.enablePlugin(jar, jar.getParentFile());
        server.getScheduler().runUntilIdle();

        CommandSender console = message -> System.out.println(message.replaceAll("§.", ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.trim());
            try {
                run(server, console, line.trim().split("\\s+"));
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println(USAGE);
            }
            // Time moves only here: after each line the scheduler runs until nothing is pending,
            // so a task set for the next tick finishes before the next line is read, whereas a
            // real server ticks on its own clock whatever the console does.
            server.getScheduler().runUntilIdle();
        }
        server.disablePlugins();
    }

    private static void run(StandInServer server, CommandSender console, String[] w) {
        switch (w[0]) {
            case "set":
                server.getWorld(w[1]).setType(num(w[2]), num(w[3]), num(w[4]), Material.valueOf(w[5]));
                break;
            case "fill":
                server.getWorld(w[1]).fill(num(w[2]), num(w[3]), num(w[4]), num(w[5]), num(w[6]), num(w[7]),
                        Material.valueOf(w[8]));
                break;
            case "join":
                server.join(w[1], w[2], dec(w[3]), dec(w[4]), dec(w[5]));
                break;
            case "move":
                server.move(server.getPlayer(w[1]), dec(w[2]), dec(w[3]), dec(w[4]));
                break;
            case "quit":
                server.quit(server.getPlayer(w[1]));
                break;
            case "perm":
                server.grant(w[1], w[2]);
                break;
            case "break":
                server.breakBlock(server.getPlayer(w[1]), num(w[2]), num(w[3]), num(w[4]));
                break;
            case "place":
                server.placeBlock(server.getPlayer(w[1]), num(w[2]), num(w[3]), num(w[4]), Material.valueOf(w[5]));
                break;
            case "sees":
                System.out.println(w[1] + " sees " + server.getPlayer(w[1]).sees(num(w[2]), num(w[3]), num(w[4]))
                        + " at " + w[2] + " " + w[3] + " " + w[4]);
                break;
            default:
                if (!server.dispatchCommand(console, String.join(" ", w))) throw new IllegalArgumentException();
        }
    }

    private static int num(String s) { return Integer.parseInt(s); }
    private static double dec(String s) { return Double.parseDouble(s); }
}
