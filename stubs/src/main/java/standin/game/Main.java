package standin.game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.class_2168;
import net.minecraft.class_310;
import net.minecraft.class_446;
import net.minecraft.server.MinecraftServer;

import standin.client.Frame;
import standin.client.SodiumPages;

/**
 * The stand-in game's program: {@code server} runs a dedicated server with an operator console,
 * {@code client} a client with its integrated server (the console's commands run as its player,
 * plus {@code frame}, which prints what the last frame drew, and the GUI commands of {@link #gui}).
 * Commands typed on standard input run between ticks (20 a second) and their feedback is printed;
 * {@code stop}, or the end of the input, saves and ends it.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Path runDir = Path.of(System.getProperty("standin.run", "run"));
        boolean clientMode = args.length > 0 && args[0].equals("client");
        Client client = clientMode ? Client.start(runDir, System.out::println) : null;
        MinecraftServer server = clientMode ? client.server : Game.startServer(runDir);
        class_2168 console = clientMode ? client.source() : server.getCommandSource(System.out::println);
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (java.io.IOException ignored) {
                // the console is gone: stop as at the end of the input
            }
            input.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        System.out.println(clientMode ? "Done! The stand-in client is in the world; type commands, \"frame\", \"screen video\", or \"stop\"."
                : "Done! The stand-in server is running; type commands, or \"stop\".");
        while (server.isRunning()) {
            long start = System.nanoTime();
            for (String line; server.isRunning() && (line = input.poll()) != null; ) {
                line = line.trim();
                if (clientMode && line.equals("stop")) client.quit();
                else if (clientMode && line.equals("frame")) System.out.print(Frame.report());
                else if (clientMode && gui(client, line)) continue;
                else if (!line.isBlank()) server.execute(console, line);
            }
            if (!server.isRunning()) break;
            if (clientMode) client.tick();
            else server.tick();
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) Thread.sleep(sleep);
        }
        System.out.println("Stopped the server.");
    }

    /**
     * The client's GUI commands: {@code screen video} opens Video Settings, {@code screen} prints the
     * open screen, {@code press <label>} presses a button on it, {@code sodium} lists the Sodium
     * pages' options, {@code sodium <id> <value>} sets one. False when line is none of them.
     */
    private static boolean gui(Client client, String line) {
        class_310 mc = client.client;
        String[] words = line.split(" ", 3);
        try {
            if (line.equals("screen video")) {
                mc.method_1507(new class_446(null, mc, mc.field_1690));
            } else if (words[0].equals("press")) {
                if (mc.getScreen() != null) mc.getScreen().press(line.substring(5).trim());
            } else if (line.equals("sodium") || (words[0].equals("sodium") && words.length == 3)) {
                if (words.length == 3) SodiumPages.set(words[1], words[2]);
                System.out.print(SodiumPages.describe());
                return true;
            } else if (!line.equals("screen")) {
                return false;
            }
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
            return true;
        }
        System.out.println(mc.getScreen() == null ? "No screen is open" : mc.getScreen().describe());
        return true;
    }
}
