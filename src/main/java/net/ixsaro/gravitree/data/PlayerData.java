package net.ixsaro.gravitree.data;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.ixsaro.gravitree.GraviTree;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

/**
 * Per-player chop preference, cached in the player's metadata. It is read from disk on a
 * background thread and written on another.
 */
public class PlayerData {

    public static final String METADATA_TAG = "GT_PlayerData";

    private static final Logger logger = Logger.getLogger(GraviTree.class.getName());

    // Saves still writing, by file, so a rejoin's loader waits for the save from the quit.
    private static final Map<File, Thread> savingThreads = new ConcurrentHashMap<>();

    private final GraviTree plugin;
    private final String name;
    private final File file;

    private boolean chopEnabled;
    private Thread loadingThread;
    private Thread savingThread;
    /**
     * Starting true means every new instance is written on its first `saveChanges()`, even without
     * changes.
     */
    private boolean dirty = true;

    private PlayerData(GraviTree plugin, Player player) {
        this.plugin = plugin;
        this.name = player.getName();
        // This default holds until the loader finishes, and stays if no file exists.
        this.chopEnabled = plugin.isEnabledByDefault();
        // Stored as `data/<player UUID>` under the plugin folder, with no file extension.
        this.file = new File(plugin.getDataFolder() + File.separator + "data", player.getUniqueId().toString());

        // Loading runs concurrently, so readers must call `waitForLoadComplete()` before trusting
        // `chopEnabled`.
        this.loadingThread = new Thread(new DataLoader(), "GT: LoadingThread");
        this.loadingThread.start();

        // Set metadata, so we can retrieve the instance from player
        player.setMetadata(METADATA_TAG, new FixedMetadataValue(plugin, this));
    }

    /**
     * Get PlayerData for the selected player and load data
     *
     * @param plugin GraviTree instance
     * @param player Player to load data for
     * @return PlayerData
     */
    public static PlayerData of(GraviTree plugin, Player player) {
        // Check if we already have an instance of PlayerData
        List<MetadataValue> data = player.getMetadata(METADATA_TAG);
        // Create new instance if no data available
        if (data == null || data.isEmpty())
            return new PlayerData(plugin, player);

        try {
            // If the stored value is not a `PlayerData`, the cast fails and a fresh instance is
            // built with a new load.
            return (PlayerData) data.get(0).value();
        } catch (Exception e) {
            return new PlayerData(plugin, player);
        }
    }

    /**
     * Preloads player data.
     * Useful to use when the player joins.
     *
     * @param plugin GraviTree instance
     * @param player Player to load data for
     */
    public static void preload(GraviTree plugin, Player player) {
        // The constructor stores itself in the player's metadata, so the result needs no
        // reference.
        new PlayerData(plugin, player);
    }

    public boolean isChopEnabled() {
        try {
            // Blocks the calling thread until the file has been read.
            waitForLoadComplete();
        } catch (InterruptedException e) {
            logger.warning("Could not load data for " + name + " successfully");
        }
        return chopEnabled;
    }

    public boolean setChopEnabled(boolean chopEnabled) {
        this.chopEnabled = chopEnabled;
        this.dirty = true;
        return chopEnabled;
    }

    /**
     * Saves changes in a extra thread
     */
    public void saveChanges() {
        // Unchanged data is not rewritten.
        if (!dirty)
            return;

        try {
            // Waiting first stops a late load from overwriting `chopEnabled` after the save has
            // captured it.
            waitForLoadComplete();
        } catch (InterruptedException e) {
            logger.warning("Could not save data for " + name + " successfully");
        }

        this.savingThread = new Thread(new DataSaver(), "GT: SavingThread");
        savingThreads.put(file, this.savingThread);
        this.savingThread.start();
    }

    /**
     * Waits for the loading thread to complete.
     *
     * @throws InterruptedException If the current thread is interrupted
     *                              while waiting
     */
    public void waitForLoadComplete() throws InterruptedException {
        // Cleared even if the join was interrupted, so later calls never wait again.
        if (this.loadingThread != null) {
            try {
                this.loadingThread.join();
            } finally {
                this.loadingThread = null;
            }
        }
    }

    /**
     * Waits for the saving thread to complete.
     *
     * @throws InterruptedException If the current thread is interrupted
     *                              while waiting
     */
    public void waitForSaveComplete() throws InterruptedException {
        // The writer clears `savingThread` itself, so a finished save leaves nothing to join.
        Thread thread = this.savingThread;
        if (thread != null)
            thread.join();
    }

    private void writeDataToFile() {
        try {
            YamlConfiguration config = new YamlConfiguration();

            config.set("name", this.name);
            config.set("enabled", this.chopEnabled);

            config.save(file);
        } catch (Exception e) {
            logger.warning("Could not save data for " + name);
        }
        // Reset even when the write failed, so a failed save is not retried until the next change.
        this.savingThread = null;
        savingThreads.remove(file, Thread.currentThread());
        dirty = false;
    }

    private void readDataFromFile() {
        try {
            Thread saving = savingThreads.get(file);
            if (saving != null)
                saving.join();
            // With no file, the default from construction stays.
            if (file.isFile()) {
                FileConfiguration config = YamlConfiguration.loadConfiguration(file);
                // A missing key uses the plugin default at load time.
                this.chopEnabled = config.getBoolean("enabled", plugin.isEnabledByDefault());
            }
        } catch (Exception e) {
            logger.warning("Could not load data for " + name);
        }
    }

    private class DataSaver implements Runnable {
        @Override
        public void run() {
            writeDataToFile();
        }
    }

    private class DataLoader implements Runnable {
        @Override
        public void run() {
            readDataFromFile();
        }
    }
}
