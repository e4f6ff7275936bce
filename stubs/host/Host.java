// Stand-in of the game for calnevel: the host that loads the mod as the game's mod loader would,
// then plays a server and this machine's client from lines read on standard input.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import com.calnevel.TrackFinishedPayload;

public final class Host {
    public final MinecraftServer server = new MinecraftServer();

    /** Reads fabric.mod.json, calls each main and client entrypoint, then starts the server. */
    public static Host launch() throws Exception {
        Event.clearAll();
        Minecraft.start();
        JsonObject entrypoints;
        try (Reader json = new InputStreamReader(
                Host.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(json).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(name)).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }
        Host host = new Host();
        host.server.start();
        return host;
    }

    private static Object create(JsonElement name) throws Exception {
        // Entrypoints must name a class with a no-argument constructor here; Fabric's default
        // adapter also accepts class::member references.
        return Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
    }

    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayers().stream()
            .filter(player -> player.name.equals(name)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No player " + name + " online"));
    }

    /** Acts on one line of input; see the README for the lines it takes. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length < 3 || !words[2].equals("vanilla"));
            case "leave" -> server.leave(player(words[1]));
            case "op" -> player(words[1]).permissionLevel = Commands.LEVEL_GAMEMASTERS;
            case "tick" -> {
                // Each tick runs the server and then the client on this one thread, so a cue sent
                // in the server's tick is handled by the client tick that follows; in the game an
                // integrated server ticks on its own thread.
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    server.tick();
                    Minecraft.getInstance().tick();
                }
            }
            default -> {
                if (words[1].startsWith("/")) {
                    server.command(words[0].equals("console") ? null : player(words[0]), line.substring(line.indexOf('/') + 1));
                    return;
                }
                ServerPlayer player = player(words[0]);
                if (words[1].equals("at")) {
                    player.level().setMusic(player.position(), words[2].equals("none") ? null : Identifier.parse(words[2]));
                } else if (words[1].equals("finished")) {
                    ServerPlayNetworking.receive(player, new TrackFinishedPayload(Integer.parseInt(words[2])));
                } else {
                    throw new IllegalArgumentException("Unknown line: " + line);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // The mod's log goes to standard output, at info, even where Maven set its own logging.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        Host host = launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                host.run(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }
}
