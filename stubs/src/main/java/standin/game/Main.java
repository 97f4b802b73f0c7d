package standin.game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.class_2168;
import net.minecraft.server.MinecraftServer;

/**
 * The stand-in game's program: {@code server} runs a dedicated server with an operator console.
 * Commands typed on standard input run on the server thread between ticks (20 a second) and
 * their feedback is printed; {@code stop}, or the end of the input, saves and ends it.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        MinecraftServer server = Game.startServer(Path.of(System.getProperty("standin.run", "run")));
        class_2168 console = server.getCommandSource(System.out::println);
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
        System.out.println("Done! The stand-in server is running; type commands, or \"stop\".");
        while (server.isRunning()) {
            long start = System.nanoTime();
            for (String line; server.isRunning() && (line = input.poll()) != null; ) {
                if (!line.isBlank()) server.execute(console, line.trim());
            }
            if (!server.isRunning()) break;
            server.tick();
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) Thread.sleep(sleep);
        }
        System.out.println("Stopped the server.");
    }
}
