// Stand-in for Bukkit's API.
package org.bukkit.entity;

import org.bukkit.Material;

public interface FallingBlock {

    Material getMaterial();
}
