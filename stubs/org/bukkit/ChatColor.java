// Stand-in for Bukkit's API.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {

    /** Turns the alternate code character before a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return textToTranslate.replaceAll("(?i)" + Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9a-fk-or])", "\u00A7");
    }
}
