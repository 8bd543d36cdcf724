// Stand-in for Bukkit's API.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;

public interface Player extends CommandSender {

    String getName();

    UUID getUniqueId();

    void setMetadata(String metadataKey, MetadataValue newMetadataValue);

    List<MetadataValue> getMetadata(String metadataKey);
}
