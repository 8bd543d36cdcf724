package net.ixsaro.gravitree;

import com.google.common.base.Preconditions;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.ixsaro.gravitree.data.PlayerData;
import net.ixsaro.gravitree.metrics.MetricsLite;
import net.ixsaro.gravitree.util.LoggerHandler;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class and its own listener; the `/treesfall` command toggles the sender's chop
 * preference.
 */
public class GraviTree extends JavaPlugin implements Listener {

    private static final Logger logger = Logger.getLogger(GraviTree.class.getName());

    private static GraviTree instance;

    // Manager
    private GraviTreeManager manager;

    // Configuration variables
    private boolean enabledByDefault = false;

    // Message variables
    private String noPermission;
    private String enabled;
    private String disabled;
    private String onlyPlayers;

    static {
        logger.addHandler(new LoggerHandler());
    }

    public GraviTree() {
        // Bukkit builds the plugin once, so this sets the shared instance before `onEnable` runs.
        instance = this;
    }

    /**
     * Get instance of GraviTree plugin
     *
     * @return GraviTree instance
     */
    public static GraviTree getInstance() {
        // Throws a NullPointerException with this message if called before the plugin object
        // exists.
        return Preconditions.checkNotNull(instance, "GraviTree has not been initialized");
    }

    /**
     * Called when the plugin is enabled.
     * We want to load the configuration and preload data for all online players here.
     */
    @Override
    public void onEnable() {
        // Any failure is logged as SEVERE instead of reaching the server, and the remaining steps
        // are skipped.
        try {
            long start = System.currentTimeMillis();

            // The default config is written first so the reads below find the file's values.
            saveDefaultConfig();
            // Must run before any `PlayerData` is created, since new instances take
            // `isEnabledByDefault()` as their initial value.
            updateVariables();

            // Initialize manager
            manager = new GraviTreeManager(this);

            // Register events
            getServer().getPluginManager().registerEvents(new Listener() {

                // MONITOR runs after all other priorities.
                @EventHandler(priority = EventPriority.MONITOR)
                void onPlayerJoin(PlayerJoinEvent event) {
                    PlayerData.preload(GraviTree.this, event.getPlayer());
                }

                @EventHandler(priority = EventPriority.MONITOR)
                void onPlayerQuit(PlayerQuitEvent event) {
                    // If the player has no cached data, this creates a new instance and starts a
                    // load first. Such an instance starts dirty, so it is always written.
                    PlayerData.of(GraviTree.this, event.getPlayer()).saveChanges();
                }
            }, this);

            // Load data for any player, which might be online
            for (Player player : getServer().getOnlinePlayers())
                PlayerData.preload(this, player);

            // Start metrics
            try {
                // Kept in its own try so a metrics failure only logs a warning and does not abort
                // enabling.
                MetricsLite metrics = new MetricsLite(this);
                metrics.start();
            } catch (Throwable t) {
                logger.warning("Could not enable metrics");
            }

            // The elapsed time includes starting metrics.
            logger.log(Level.INFO, "Plugin enabled ({0}ms)", (System.currentTimeMillis() - start));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not enable plugin", t);
        }
    }

    /**
     * Called when the plugin is disabled
     * We want to ensure that any data is saved for online players.
     */
    @Override
    public void onDisable() {
        // Save any data which has changed
        for (Player player : getServer().getOnlinePlayers()) {
            // Each player is handled separately so one failure does not stop the others from
            // saving.
            try {
                PlayerData data = PlayerData.of(this, player);
                data.saveChanges();

                // Wait until the data has been written
                data.waitForSaveComplete();
            } catch (Exception e) {
                // The exception itself is not logged, only the player name.
                logger.warning("Could not save data for " + player.getName() + ", skipping..");
            }
        }

        logger.info("GraviTree has been disabled successfully");
    }

    /**
     * Reloads configurations and related things
     */
    public void reload() {
        // Only messages and the default are refreshed. Cached player data keeps its current value.
        reloadConfig();
        updateVariables();
    }

    /**
     * Updates local variables
     */
    private void updateVariables() {
        // A missing key gives true. The field's initial false only applies until this first runs.
        enabledByDefault = getConfig().getBoolean("enabled-by-default", true);

        // '&' colour codes in the config are converted to Minecraft colour codes.
        onlyPlayers =
                ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.only-for-players", "&cThis command is only for players"));
        enabled = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.enabled", "&cGravity has been enabled"));
        disabled = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.disabled", "&cGravity has been disabled"));
        noPermission =
                ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.no-permission", "&cYou have no permission to do this"));
    }

    /**
     * Whether chopping is enabled for players without saved data
     */
    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    /**
     * Checks if a player can chop tree's or not
     *
     * @param player Player to check for
     * @return <code>true</code> if the player can chop, <code>false</code> otherwise
     */
    public boolean canChop(Player player) {
        // The stored preference is checked first. That call blocks until the player's file has
        // been read.
        return PlayerData.of(this, player).isChopEnabled() && player.hasPermission("gravitree.chop");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args) {
        // Returning false for other commands lets Bukkit show the command's usage text.
        if (command.getName().equalsIgnoreCase("treesfall")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(onlyPlayers);
                return true;
            }

            // Both permissions are required to toggle.
            if (!sender.hasPermission("gravitree.chop") || !sender.hasPermission("gravitree.togglechop")) {
                sender.sendMessage(noPermission);
                return true;
            }

            // Toggle player preference
            PlayerData data = PlayerData.of(this, (Player) sender);
            // `setChopEnabled` returns the value it set. The change is only written on quit or
            // disable.
            if (data.setChopEnabled(!data.isChopEnabled()))
                sender.sendMessage(enabled);
            else
                sender.sendMessage(disabled);

            return true;
        }

        return false;
    }
}
