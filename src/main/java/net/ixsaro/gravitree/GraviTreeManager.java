package net.ixsaro.gravitree;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Fells trees: when a player who can chop breaks a log, the logs stacked above it fall.
 */
public class GraviTreeManager implements Listener {

    private final GraviTree plugin;

    public GraviTreeManager(GraviTree plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    void onBlockBreak(BlockBreakEvent event) {
        // The block is checked first, as `canChop` waits until the player's file has been read.
        if (!isLog(event.getBlock()) || !plugin.canChop(event.getPlayer()))
            return;

        for (Block above = event.getBlock().getRelative(BlockFace.UP); isLog(above); above = above.getRelative(BlockFace.UP)) {
            Material type = above.getType();
            byte data = above.getData();
            above.setType(Material.AIR);

            Location location = above.getLocation();
            location.getWorld().spawnFallingBlock(location, type, data);
        }
    }

    private static boolean isLog(Block block) {
        return block.getType() == Material.LOG || block.getType() == Material.LOG_2;
    }
}
