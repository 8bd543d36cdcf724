// Stand-in for the statistics service's client, which can't be reached here: it sends nothing.
package net.ixsaro.gravitree.metrics;

import org.bukkit.plugin.Plugin;

public class MetricsLite {

    public MetricsLite(Plugin plugin) {
    }

    public boolean start() {
        return false;
    }
}
