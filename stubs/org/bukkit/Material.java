// Stand-in for Bukkit's API.
package org.bukkit;

public enum Material {
    AIR, LOG, LOG_2, LEAVES
}
