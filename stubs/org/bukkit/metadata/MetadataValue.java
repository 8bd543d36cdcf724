// Stand-in for Bukkit's API.
package org.bukkit.metadata;

public interface MetadataValue {

    Object value();
}
