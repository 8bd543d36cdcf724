// Stand-in for Bukkit's API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {

    Material getType();

    void setType(Material type);

    byte getData();

    Block getRelative(BlockFace face);

    Location getLocation();
}
