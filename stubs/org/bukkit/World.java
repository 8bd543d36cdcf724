// Stand-in for Bukkit's API.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;

public interface World {

    Block getBlockAt(int x, int y, int z);

    FallingBlock spawnFallingBlock(Location location, Material material, byte data);
}
