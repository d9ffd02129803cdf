/*
 * Holds one chat-lock flag that starts unlocked. When the flag changes, it tells the sender the
 * new status, unless the sender is a player in creator mode. It also registers an undo action with
 * the plugin's undo manager that flips the flag back.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChatManager {

    private final RecHelp plugin;
    private boolean chatLocked;

    public ChatManager(RecHelp plugin) {
        this.plugin = plugin;
        this.chatLocked = false;
    }

    public boolean isChatLocked() {
        return chatLocked;
    }

    public void setChatLocked(boolean locked) {
        // Without a sender, no message is sent, but the undo action is still recorded.
        setChatLocked(locked, null);
    }

    public void setChatLocked(boolean locked, CommandSender sender) {
        // Setting the value it already has does nothing, so no message or undo entry is produced.
        // Undoing calls this same method with the opposite value, which records a further action
        // in turn.
        if (this.chatLocked == locked) return;
        this.chatLocked = locked;
        
        // § codes are Minecraft text formatting: §c shows red for locked, §a shows green for
        // unlocked.
        String status = locked ? "§cDISABLED (LOCKED)" : "§aENABLED (UNLOCKED)";
        if (sender != null) {
            boolean isInCreatorMode = false;
            if (sender instanceof Player) {
                isInCreatorMode = plugin.getCreatorModeManager().isCreatorModeActive((Player) sender);
            }
            if (!isInCreatorMode) {
                sender.sendMessage(plugin.getMessagePrefix() + "§7Global public and private chat is now " + status);
            }
        }
        
        plugin.getUndoManager().recordAction(
                "Toggle Chat to " + (locked ? "Locked" : "Unlocked"),
                () -> setChatLocked(!locked, sender)
        );
    }
}
