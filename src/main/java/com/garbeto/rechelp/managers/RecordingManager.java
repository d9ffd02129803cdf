/*
 * Runs a recording session across the server. Starting one locks the weather and clock of every
 * loaded world and locks chat. It then plays a timed three-step title countdown with sounds for
 * players not in creator mode, and stopping undoes the daylight and chat locks. The
 * recordingActive flag guards both changes, so a repeated start or stop does nothing.
 * Daylight-cycle rules are kept per world name between lockEnvironment and unlockEnvironment, and
 * the countdown task handle is kept so a stop can cancel it.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class RecordingManager {

    private final RecHelp plugin;
    private boolean recordingActive;
    /**
     * Maps each world's name to its DO_DAYLIGHT_CYCLE value from before the lock; filled by
     * lockEnvironment and emptied by unlockEnvironment.
     */
    private final Map<String, Boolean> originalDaylightCycle;
    // Cancelled by a stop, so a countdown never outlives its session.
    private BukkitTask countdownTask;

    public RecordingManager(RecHelp plugin) {
        this.plugin = plugin;
        this.recordingActive = false;
        this.originalDaylightCycle = new HashMap<>();
    }

    public boolean isRecordingActive() {
        return recordingActive;
    }

    public void startRecording() {
        startRecording(null);
    }

    /**
     * initiator may be null; it goes to the chat lock and is captured by the undo action, so
     * undoing stops the session with the same sender.
     */
    public void startRecording(CommandSender initiator) {
        if (recordingActive)
            return;

        // Set before the countdown is scheduled, so a second start during the countdown returns at
        // the guard above.
        recordingActive = true;
        FileConfiguration config = plugin.getConfig();

        // Apply environment locks
        lockEnvironment();
        plugin.getChatManager().setChatLocked(true, initiator);

        // Start Countdown Runnable
        countdownTask = new BukkitRunnable() {
            // Steps 0, 2 and 4 play the step sound and show "3", "2", "1"; steps 1, 3 and 5 blank
            // the number but repeat the subtitle; any later step runs the final branch. At a
            // 30-tick period the final branch runs on the seventh run, at tick 6 × 30 = 180 (9
            // seconds).
            int tickStep = 0;

            @Override
            public void run() {
                if (tickStep == 0) {
                    playCountdownSound(config.getString("countdown.step-sound"),
                            (float) config.getDouble("countdown.step-volume", 1.0),
                            (float) config.getDouble("countdown.step-pitch", 1.0));
                    // Timings are in ticks: 0 + 50 + 10 = 60, longer than the 30-tick period, so
                    // the next run's title replaces this one before it has faded.
                    sendCountdownTitle("§c§l3", "§f🎙 Check OBS Mic & Discord Mic\n§7Make sure your audio is working correctly.", 0, 50, 10);
                    tickStep = 1;
                } else if (tickStep == 1) {
                    // A one-space title is sent, which hides the number while the same subtitle is
                    // shown again.
                    sendCountdownTitle(" ", "§f🎙 Check OBS Mic & Discord Mic\n§7Make sure your audio is working correctly.", 0, 20, 10);
                    tickStep = 2;
                } else if (tickStep == 2) {
                    playCountdownSound(config.getString("countdown.step-sound"),
                            (float) config.getDouble("countdown.step-volume", 1.0),
                            (float) config.getDouble("countdown.step-pitch", 1.0));
                    sendCountdownTitle("§6§l2", "§f🎬 Turn On Replay Recording\n§7Flashback / ReplayMod Recommended.", 0, 50, 10);
                    tickStep = 3;
                } else if (tickStep == 3) {
                    sendCountdownTitle(" ", "§f🎬 Turn On Replay Recording\n§7Flashback / ReplayMod Recommended.", 0, 20, 10);
                    tickStep = 4;
                } else if (tickStep == 4) {
                    playCountdownSound(config.getString("countdown.step-sound"),
                            (float) config.getDouble("countdown.step-volume", 1.0),
                            (float) config.getDouble("countdown.step-pitch", 1.0));
                    sendCountdownTitle("§e§l1", "§f⚡ Powered by ExampleDev\n§7Good luck with your recording.", 0, 50, 10);
                    tickStep = 5;
                } else if (tickStep == 5) {
                    sendCountdownTitle(" ", "§f⚡ Powered by ExampleDev\n§7Good luck with your recording.", 0, 20, 10);
                    tickStep = 6;
                } else {
                    // Recording activated
                    playCountdownSound(config.getString("countdown.ready-sound"),
                            (float) config.getDouble("countdown.ready-volume", 1.0),
                            (float) config.getDouble("countdown.ready-pitch", 1.0));

                    // Creator-mode players are skipped here, as in sendCountdownTitle and
                    // playCountdownSound.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (!plugin.getCreatorModeManager().isCreatorModeActive(p)) {
                            p.sendTitle("§a§l🟢 REC MODE ACTIVE", "", 5, 40, 10);
                        }
                    }

                    // Record recording state to undo stack
                    plugin.getUndoManager().recordAction("Start Recording Session", () -> {
                        stopRecording(initiator);
                    });

                    // Ends the timer so the final branch runs once.
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 30L); // Runs every 1.5 seconds (30 ticks)
    }

    public void stopRecording() {
        stopRecording(null);
    }

    /**
     * With a null sender, as from stopRecording(), the chat unlock still runs but no feedback is
     * sent.
     */
    public void stopRecording(CommandSender sender) {
        if (!recordingActive)
            return;

        recordingActive = false;
        // A stop during the countdown ends it: no more titles, no undo entry.
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        // Only the daylight cycle is restored; the weather and time set by lockEnvironment stay as
        // they are.
        unlockEnvironment();
        plugin.getChatManager().setChatLocked(false, sender);

        if (sender != null) {
            sendFeedback(sender, plugin.getMessagePrefix() + "§cRecording session stopped.");
        }
    }

    private void lockEnvironment() {
        FileConfiguration config = plugin.getConfig();
        // Values other than DAY or NIGHT (any case) leave the clock untouched, while the cycle is
        // still frozen.
        String defaultTime = config.getString("recording.default-time", "DAY");

        for (World world : Bukkit.getWorlds()) {
            // Lock weather
            if (config.getBoolean("recording.lock-weather-clear", true)) {
                world.setStorm(false);
                world.setThundering(false);
                // Duration is in ticks: 1,000,000 ticks at 20 per second is about 13.9 hours of
                // clear weather.
                world.setWeatherDuration(1000000); // Set clear for a long duration
            }

            // Save original daylight cycle value and disable it
            Boolean origDaylight = world.getGameRuleValue(org.bukkit.GameRule.DO_DAYLIGHT_CYCLE);
            // A null rule value is stored as true, the same value unlock falls back to.
            originalDaylightCycle.put(world.getName(), origDaylight != null ? origDaylight : true);
            world.setGameRule(org.bukkit.GameRule.DO_DAYLIGHT_CYCLE, false);

            // Set standard time based on configuration
            if (defaultTime.equalsIgnoreCase("DAY")) {
                // 1000 and 13000 are the tick times used for DAY and NIGHT within the 24000-tick
                // day.
                world.setTime(1000L);
            } else if (defaultTime.equalsIgnoreCase("NIGHT")) {
                world.setTime(13000L);
            }
        }
    }

    private void unlockEnvironment() {
        for (World world : Bukkit.getWorlds()) {
            // Restore daylight cycle
            Boolean origDaylight = originalDaylightCycle.get(world.getName());
            // Worlds loaded after the start have no saved entry and get the cycle turned on.
            if (origDaylight != null) {
                world.setGameRule(org.bukkit.GameRule.DO_DAYLIGHT_CYCLE, origDaylight);
            } else {
                world.setGameRule(org.bukkit.GameRule.DO_DAYLIGHT_CYCLE, true);
            }
        }
        // Emptied so the next lock records fresh values.
        originalDaylightCycle.clear();
    }

    /**
     * Sets every loaded world's clock without changing the daylight rule.
     */
    public void setTimeAllWorlds(long time) {
        for (World world : Bukkit.getWorlds()) {
            world.setTime(time);
        }
    }

    private void sendCountdownTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!plugin.getCreatorModeManager().isCreatorModeActive(p)) {
                p.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
            }
        }
    }

    private void playCountdownSound(String soundName, float volume, float pitch) {
        // A null or empty name turns a sound off without a lookup or warning.
        if (soundName == null || soundName.isEmpty())
            return;
        try {
            // Upper-casing lets config names be written in lower case, e.g.
            // "block_note_block_pling" becomes BLOCK_NOTE_BLOCK_PLING.
            org.bukkit.Sound sound = org.bukkit.Sound.valueOf(soundName.toUpperCase());
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!plugin.getCreatorModeManager().isCreatorModeActive(p)) {
                    p.playSound(p.getLocation(), sound, volume, pitch);
                }
            }
        } catch (IllegalArgumentException ex) {
            // Logged on each play attempt, so a bad step sound warns once per countdown step.
            plugin.getLogger().warning("Invalid countdown sound: " + soundName);
        }
    }

    private void sendFeedback(CommandSender sender, String message) {
        // Player senders in creator mode get no feedback; non-player senders always do.
        if (sender instanceof Player p && plugin.getCreatorModeManager().isCreatorModeActive(p)) {
            return;
        }
        sender.sendMessage(message);
    }
}
