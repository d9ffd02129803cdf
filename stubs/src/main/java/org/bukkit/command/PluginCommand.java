// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, Plugin owner) {
        super(name, aliases, usage);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) {
            // Paper sets the owning plugin as the default executor, so a command there always has
            // one.
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        // A false answer means "show the usage", as plugin.yml declares it.
        if (!handled && getUsage() != null) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
        // Paper returns the executor's answer instead.
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer == null) {
            return List.of();
        }
        List<String> result = completer.onTabComplete(sender, this, alias, args);
        return result == null ? List.of() : result;
    }
}
