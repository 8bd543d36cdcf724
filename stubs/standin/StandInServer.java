// Stand-in for a Bukkit server: it loads the plugin named in plugin.yml, turns console lines into
// joins, commands, block breaks and quits in its one world, and stops it.
package standin;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.*;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, World, CommandSender {

    private final PrintStream out;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Map<?, ?> commands;
    private final JavaPlugin plugin;

    // Loads and enables the plugin as a server in this folder does
    public StandInServer(File folder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        commands = (Map<?, ?>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins" + File.separator + description.get("name")));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop"))
            server.dispatch(line.trim());
        server.stop();
    }

    public void dispatch(String line) {
        String[] words = line.split(" +");
        if (words[0].equals("join")) {
            Player player = new StandInPlayer(words[1], Arrays.asList(words).subList(2, words.length));
            players.put(words[1], player);
            callEvent(new PlayerJoinEvent(player));
        } else if (words[0].equals("quit")) {
            callEvent(new PlayerQuitEvent(players.get(words[1])));
            players.remove(words[1]);
        } else if (words[0].equals("place")) {
            block(words, 1).setType(Material.valueOf(words[4]));
        } else if (words[0].equals("break")) {
            Block block = block(words, 2);
            callEvent(new BlockBreakEvent(block, players.get(words[1])));
            block.setType(Material.AIR);
        } else if (words[0].startsWith("/")) {
            command(this, words, 0);
        } else if (words.length > 1 && words[1].startsWith("/") && players.containsKey(words[0])) {
            command(players.get(words[0]), words, 1);
        } else {
            out.println("Unknown command");
        }
    }

    public void stop() {
        plugin.onDisable();
    }

    private Block block(String[] words, int at) {
        return getBlockAt(Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]), Integer.parseInt(words[at + 2]));
    }

    private void command(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1);
        if (commands.containsKey(label))
            plugin.onCommand(sender, new Command(label) {}, label, Arrays.copyOfRange(words, at + 1, words.length));
        else
            sender.sendMessage("Unknown command");
    }

    // Handlers are kept in EventPriority order
    private void callEvent(Object event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            Method method = handler.getValue();
            if (!method.getParameterTypes()[0].isInstance(event))
                continue;
            try {
                method.invoke(handler.getKey(), event);
            } catch (ReflectiveOperationException e) {
                // A handler's exception stops the dispatch here, while Bukkit logs it and goes on
                // to the next handler.
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                method.setAccessible(true);
                handlers.add(new AbstractMap.SimpleEntry<>(listener, method));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.getValue().getAnnotation(EventHandler.class).priority()));
    }

    // The console
    @Override
    public void sendMessage(String message) {
        out.println(message);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(x, y, z);
    }

    @Override
    public FallingBlock spawnFallingBlock(Location location, Material material, byte data) {
        // Prints a line instead of spawning an entity; the returned falling block knows only its
        // material.
        out.println("Falling " + material + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return () -> material;
    }

    private class StandInPlayer implements Player {

        private final String name;
        private final List<String> permissions;
        private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

        StandInPlayer(String name, List<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public String getName() {
            return name;
        }

        // As an offline-mode server makes it, so a rejoin is the same player
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void sendMessage(String message) {
            out.println("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only names given on the join line count; Bukkit would also apply permission defaults
            // and operator status.
            return permissions.contains(permission);
        }

        // Only this plugin keeps metadata here
        @Override
        public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
            metadata.put(metadataKey, Collections.singletonList(newMetadataValue));
        }

        @Override
        public List<MetadataValue> getMetadata(String metadataKey) {
            return metadata.getOrDefault(metadataKey, Collections.emptyList());
        }
    }

    private class StandInBlock implements Block {

        private final List<Integer> position;

        StandInBlock(int x, int y, int z) {
            position = Arrays.asList(x, y, z);
        }

        @Override
        public Material getType() {
            return blocks.getOrDefault(position, Material.AIR);
        }

        @Override
        public void setType(Material type) {
            blocks.put(position, type);
        }

        // This world keeps no data value beside the kind
        @Override
        public byte getData() {
            return 0;
        }

        @Override
        public Block getRelative(BlockFace face) {
            return getBlockAt(position.get(0) + face.getModX(), position.get(1) + face.getModY(), position.get(2) + face.getModZ());
        }

        @Override
        public Location getLocation() {
            return new Location(StandInServer.this, position.get(0), position.get(1), position.get(2));
        }
    }
}
