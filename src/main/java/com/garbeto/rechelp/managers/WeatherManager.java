/*
 * Applies one weather state to every loaded world at once and reports a world's weather as a
 * colour-coded label.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class WeatherManager {

    private final RecHelp plugin;

    public WeatherManager(RecHelp plugin) {
        this.plugin = plugin;
    }

    public void setClear() {
        for (World w : Bukkit.getWorlds()) {
            w.setStorm(false);
            w.setThundering(false);
            w.setClearWeatherDuration(12000); // 10 mins
        }
    }

    public void setRain() {
        for (World w : Bukkit.getWorlds()) {
            w.setStorm(true);
            w.setThundering(false);
            w.setWeatherDuration(12000); // 10 mins
        }
    }

    /**
     * Thunder also turns storm on, and both durations get the same tick count.
     */
    public void setThunder() {
        for (World w : Bukkit.getWorlds()) {
            w.setStorm(true);
            w.setThundering(true);
            w.setWeatherDuration(12000);
            w.setThunderDuration(12000);
        }
    }

    /**
     * Thunder is checked before storm because a world set to thunder here also has storm on. A
     * null world gets the Unknown label in the same colour code as Clear.
     */
    public String getWeatherStatus(World w) {
        if (w == null) return "§aUnknown";
        if (w.isThundering()) return "§dThunderstorm";
        if (w.hasStorm()) return "§bRain";
        return "§aClear";
    }
}
