/*
 * Acts as the plugin's entry point and central registry: it wires its managers, listeners and one
 * command together and tears their state down on shutdown. Model classes are registered for YAML
 * serialization when the class loads. On enable it patches config.yml as raw text, reloads it,
 * caches the coloured prefix and builds every manager with a reference back to this instance. It
 * then starts an async IRP cache load and registers listeners and the command executor. Other
 * classes reach each manager through the getters, which return null until onEnable has assigned
 * the matching field.
 */
package com.garbeto.rechelp;

import com.garbeto.rechelp.commands.RecHelpCommand;
import com.garbeto.rechelp.listeners.AccountProtectionListener;
import com.garbeto.rechelp.listeners.AdminSystemListener;
import com.garbeto.rechelp.listeners.BroadcastListener;
import com.garbeto.rechelp.listeners.ChatListener;
import com.garbeto.rechelp.listeners.CommandListener;
import com.garbeto.rechelp.listeners.DashboardGuiListener;
import com.garbeto.rechelp.listeners.InventoryRollbackListener;
import com.garbeto.rechelp.listeners.IrpGuiListener;
import com.garbeto.rechelp.listeners.MobSpawnListener;
import com.garbeto.rechelp.listeners.PlayerConnectionListener;
import com.garbeto.rechelp.listeners.PlayerDeathListener;
import com.garbeto.rechelp.listeners.PlayerInteractionListener;
import com.garbeto.rechelp.listeners.ServerLockListener;
import com.garbeto.rechelp.managers.AccountProtectionManager;
import com.garbeto.rechelp.managers.AdminSystemManager;
import com.garbeto.rechelp.managers.ChatManager;
import com.garbeto.rechelp.managers.ChunkManager;
import com.garbeto.rechelp.managers.CreatorModeManager;
import com.garbeto.rechelp.managers.DashboardGuiManager;
import com.garbeto.rechelp.managers.FakePlayerManager;
import com.garbeto.rechelp.managers.FreezeManager;
import com.garbeto.rechelp.managers.GodModeManager;
import com.garbeto.rechelp.managers.GroupManager;
import com.garbeto.rechelp.managers.InventoryBackupManager;
import com.garbeto.rechelp.managers.InventoryRollbackManager;
import com.garbeto.rechelp.managers.IrpGuiManager;
import com.garbeto.rechelp.managers.KitManager;
import com.garbeto.rechelp.managers.LicenseManager;
import com.garbeto.rechelp.managers.NameTagManager;
import com.garbeto.rechelp.managers.PositionManager;
import com.garbeto.rechelp.managers.PvPManager;
import com.garbeto.rechelp.managers.RecordingManager;
import com.garbeto.rechelp.managers.SceneBlockBackupManager;
import com.garbeto.rechelp.managers.SceneManager;
import com.garbeto.rechelp.managers.ServerLockManager;
import com.garbeto.rechelp.managers.SytLocationManager;
import com.garbeto.rechelp.managers.TagManager;
import com.garbeto.rechelp.managers.UndoManager;
import com.garbeto.rechelp.managers.VisibilityManager;
import com.garbeto.rechelp.managers.WeatherManager;
import com.garbeto.rechelp.models.ActorGroup;
import com.garbeto.rechelp.models.DashboardGuiHolder;
import com.garbeto.rechelp.models.InventoryBackup;
import com.garbeto.rechelp.models.IrpGuiHolder;
import com.garbeto.rechelp.models.PlayerStateSnapshot;
import com.garbeto.rechelp.models.ProtectedAccount;
import com.garbeto.rechelp.models.SavedKit;
import com.garbeto.rechelp.models.SavedPosition;
import com.garbeto.rechelp.models.SceneBlockBackup;
import com.garbeto.rechelp.models.SceneState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Managers and listeners all receive this instance and look each other up through its getters, so
 * this class is the single owner of every manager reference for the plugin's lifetime.
 */
public final class RecHelp extends JavaPlugin {

    /**
     * Holds the prefix after '&' colour codes are translated, so callers never translate it again;
     * it is set once per enable and is null before onEnable runs.
     */
    private String messagePrefix;
    /**
     * None of the manager fields are assigned until onEnable. If enabling stops partway through,
     * the later fields stay null, which is why onDisable checks each one before use.
     */
    private RecordingManager recordingManager;
    private ChatManager chatManager;
    private VisibilityManager visibilityManager;
    private KitManager kitManager;
    private InventoryBackupManager inventoryBackupManager;
    private PvPManager pvpManager;
    private FreezeManager freezeManager;
    private GodModeManager godModeManager;
    private PositionManager positionManager;
    private SceneManager sceneManager;
    private SceneBlockBackupManager sceneBlockBackupManager;
    private GroupManager groupManager;
    private UndoManager undoManager;
    private NameTagManager nameTagManager;
    private InventoryRollbackManager inventoryRollbackManager;
    private IrpGuiManager irpGuiManager;
    private ChunkManager chunkManager;
    private DashboardGuiManager dashboardGuiManager;
    private ServerLockManager serverLockManager;
    private SytLocationManager sytLocationManager;
    private CreatorModeManager creatorModeManager;
    private WeatherManager weatherManager;
    private LicenseManager licenseManager;
    private TagManager tagManager;
    private AdminSystemManager adminSystemManager;
    private FakePlayerManager fakePlayerManager;
    private AccountProtectionManager accountProtectionManager;

    static {
        // Register configuration classes required for YAML serialization
        ConfigurationSerialization.registerClass(SavedPosition.class, "SavedPosition");
        // Registration runs in a static initializer, so it happens when the class is loaded. That
        // is before onEnable, where manager constructors may read YAML, and the alias strings must
        // match the names stored in already-saved data files.
        ConfigurationSerialization.registerClass(InventoryBackup.class, "InventoryBackup");
        ConfigurationSerialization.registerClass(SavedKit.class, "SavedKit");
        ConfigurationSerialization.registerClass(ActorGroup.class, "ActorGroup");
        ConfigurationSerialization.registerClass(SceneState.class, "SceneState");
        ConfigurationSerialization.registerClass(SceneBlockBackup.class, "SceneBlockBackup");
        // The nested snapshot type is registered on its own because its objects are serialized as
        // separate entries inside block backup data.
        ConfigurationSerialization.registerClass(SceneBlockBackup.BlockSnapshot.class, "BlockSnapshot");
        ConfigurationSerialization.registerClass(PlayerStateSnapshot.class, "PlayerStateSnapshot");
        ConfigurationSerialization.registerClass(ProtectedAccount.class, "ProtectedAccount");
    }

    /**
     * Order matters here: the config is migrated and reloaded before anything reads it, managers
     * are built before listeners and the command that call their getters, and the prefix is cached
     * before any manager could send a message.
     */
    @Override
    public void onEnable() {
        // Save default configuration file if it does not exist
        saveDefaultConfig();

        // --- Automatic Migration for Old configs ---
        File configFile = new File(getDataFolder(), "config.yml");
        // saveDefaultConfig has just written the bundled file if it was missing, so this branch
        // normally runs on a fresh install as well and the text checks decide whether anything
        // changes.
        if (configFile.exists()) {
            try {
                // The file is edited as raw UTF-8 text rather than through the parsed
                // configuration so that its comments and layout survive the rewrite.
                String rawConfig = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
                boolean updated = false;

                // If on-join is set to false, change it to true
                if (rawConfig.contains("on-join: false")) {
                    // The replacement is a plain text match: it changes every occurrence of
                    // exactly "on-join: false" in any section, and it misses variants with
                    // different spacing such as "on-join:false".
                    rawConfig = rawConfig.replace("on-join: false", "on-join: true");
                    updated = true;
                }

                // If chunk-manager section does not exist in the config, append it
                if (!rawConfig.contains("chunk-manager:")) {
                    // The presence test is a substring check, so a commented-out "chunk-manager:"
                    // line also counts as present and stops the append. When the block is added it
                    // sets a view-distance range of 2 to 35 with the feature enabled.
                    rawConfig += "\n\n# Player View Distance Chunk Manager Settings\n" +
                                 "chunk-manager:\n" +
                                 "  enabled: true\n" +
                                 "  minimum-distance: 2\n" +
                                 "  maximum-distance: 35\n" +
                                 "  apply-to-new-players: true\n";
                    updated = true;
                }

                // If changes were made, write back the updated YAML, then reload config in memory
                if (updated) {
                    // The whole file is rewritten only when at least one migration changed the
                    // text, so an up-to-date config is left untouched on disk.
                    Files.write(configFile.toPath(), rawConfig.getBytes(StandardCharsets.UTF_8));
                    // The reload is required because the in-memory configuration was loaded before
                    // the edit; without it, the getConfig calls below would still see the
                    // pre-migration values.
                    reloadConfig();
                }
            } catch (Exception e) {
                // Any read or write failure is only logged, and startup continues with whatever
                // configuration is already in memory.
                getLogger().warning("Could not automatically migrate config.yml: " + e.getMessage());
            }
        }

        // Initialize cached message prefix with color translation
        String rawPrefix = getConfig().getString("prefix", "&8[&6RecHelp&8] &r");
        // With the default prefix "&8[&6RecHelp&8] &r", each '&' followed by a colour code becomes
        // a section-sign code, giving a dark-gray bracketed gold name followed by a reset.
        this.messagePrefix = ChatColor.translateAlternateColorCodes('&', rawPrefix);

        // Initialize licensing manager
        this.licenseManager = new LicenseManager(this);

        // Initialize managers
        this.undoManager = new UndoManager(this);
        // Each manager receives the plugin in its constructor. If a constructor calls a getter for
        // a manager that is built further down this list, it gets null at that point.
        this.groupManager = new GroupManager(this);
        this.inventoryBackupManager = new InventoryBackupManager(this);
        this.recordingManager = new RecordingManager(this);
        this.chatManager = new ChatManager(this);
        this.visibilityManager = new VisibilityManager(this);
        this.kitManager = new KitManager(this);
        this.pvpManager = new PvPManager(this);
        this.freezeManager = new FreezeManager(this);
        this.godModeManager = new GodModeManager(this);
        this.positionManager = new PositionManager(this);
        this.sceneManager = new SceneManager(this);
        this.sceneBlockBackupManager = new SceneBlockBackupManager(this);
        this.nameTagManager = new NameTagManager(this);
        this.inventoryRollbackManager = new InventoryRollbackManager(this);
        this.irpGuiManager = new IrpGuiManager(this);
        this.chunkManager = new ChunkManager(this);
        this.dashboardGuiManager = new DashboardGuiManager(this);
        this.serverLockManager = new ServerLockManager(this);
        this.sytLocationManager = new SytLocationManager(this);
        this.creatorModeManager = new CreatorModeManager(this);
        this.weatherManager = new WeatherManager(this);
        this.tagManager = new TagManager(this);
        this.adminSystemManager = new AdminSystemManager(this);
        this.fakePlayerManager = new FakePlayerManager(this);
        this.accountProtectionManager = new AccountProtectionManager(this);

        // Load IRP GUI cache asynchronously
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            // The task runs on a scheduler worker thread rather than the server main thread, so
            // startup does not wait for the cache load. The field is read when the task runs, not
            // when it is scheduled.
            if (irpGuiManager != null) {
                irpGuiManager.loadCache();
            }
        });

        // Log online-mode/protection status at startup
        if (getServer().getOnlineMode()) {
            // This check only logs a message and changes no configuration.
            getLogger().info("Server is running in online-mode. Minecraft official auth will protect usernames.");
            // If the key is absent it defaults to true, so in online mode the protection notice is
            // logged unless the option is explicitly set to false.
            if (getConfig().getBoolean("account-protection.disable-in-online-mode", true)) {
                getLogger().info("RecHelp Username Protection is auto-disabled because account-protection.disable-in-online-mode: true is configured.");
            }
        }

        // Register events listeners
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        // Listeners are registered after every manager has been assigned, so getters called from
        // their constructors or handlers return the live managers.
        getServer().getPluginManager().registerEvents(new CommandListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerConnectionListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerInteractionListener(this), this);
        getServer().getPluginManager().registerEvents(new MobSpawnListener(this), this);
        getServer().getPluginManager().registerEvents(new InventoryRollbackListener(this), this);
        getServer().getPluginManager().registerEvents(new IrpGuiListener(this), this);
        getServer().getPluginManager().registerEvents(new DashboardGuiListener(this), this);
        getServer().getPluginManager().registerEvents(new ServerLockListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
        getServer().getPluginManager().registerEvents(new BroadcastListener(this), this);
        getServer().getPluginManager().registerEvents(new AdminSystemListener(this), this);
        getServer().getPluginManager().registerEvents(new AccountProtectionListener(this), this);
        // The tag and fake-player managers handle events themselves and are registered directly,
        // as the same instances returned by their getters.
        getServer().getPluginManager().registerEvents(tagManager, this);
        getServer().getPluginManager().registerEvents(fakePlayerManager, this);

        // Register the main command executor and tab completer
        RecHelpCommand rechelpCommand = new RecHelpCommand(this);
        // getCommand returns null when "rechelp" is not declared in the plugin descriptor, so that
        // declaration is a precondition for enabling. One object serves as both executor and tab
        // completer.
        getCommand("rechelp").setExecutor(rechelpCommand);
        getCommand("rechelp").setTabCompleter(rechelpCommand);

        getLogger().info("RecHelp plugin developed by Jordan Vale has been successfully enabled.");
    }

    /**
     * Every manager is null-checked because onDisable also runs after an enable that failed
     * partway through, when later fields were never assigned.
     */
    @Override
    public void onDisable() {
        // Stop any active recording
        if (recordingManager != null && recordingManager.isRecordingActive()) {
            // Recording is stopped first, while the other managers still hold their actor state.
            recordingManager.stopRecording();
        }

        // Clean up name tags
        if (nameTagManager != null) {
            nameTagManager.cleanup();
        }

        // Reset all player visibility status
        if (visibilityManager != null) {
            visibilityManager.cleanup();
        }

        // Clean up freeze, god mode, creator mode, tag and fake player state
        if (freezeManager != null) {
            freezeManager.cleanup();
        }
        // Freeze, god mode, creator mode, tag and fake-player state each go through their own
        // manager's cleanup, in this fixed order.
        if (godModeManager != null) {
            godModeManager.cleanup();
        }
        if (creatorModeManager != null) {
            creatorModeManager.cleanup();
        }
        if (tagManager != null) {
            tagManager.cleanup();
        }
        if (fakePlayerManager != null) {
            fakePlayerManager.cleanup();
        }

        // Clear pending undo history
        if (undoManager != null) {
            // Undo history is not kept across a disable; it is cleared here.
            undoManager.clearHistory();
        }

        // Close any open IRP or Dashboard inventories
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Plugin menus are recognised by the custom holder on each player's top inventory.
            // Menus are closed before the IRP manager is cleaned up, so no open view still refers
            // to its state.
            InventoryHolder holder = p.getOpenInventory().getTopInventory().getHolder();
            if (holder instanceof IrpGuiHolder || holder instanceof DashboardGuiHolder) {
                p.closeInventory();
            }
        }

        // Clean up the IRP GUI manager
        if (irpGuiManager != null) {
            // The IRP manager is cleaned up last, after the menus that use it have been closed.
            irpGuiManager.cleanup();
        }

        getLogger().info("RecHelp plugin has been successfully disabled and actor states cleaned up.");
    }

    /**
     * Returns the colour-translated prefix cached in onEnable, or null before the plugin has been
     * enabled.
     */
    public String getMessagePrefix() {
        return messagePrefix;
    }

    /**
     * This getter and the ones below return the instance assigned in onEnable; each returns null
     * before enable or if enabling failed before that field was set.
     */
    public RecordingManager getRecordingManager() {
        return recordingManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public VisibilityManager getVisibilityManager() {
        return visibilityManager;
    }

    public KitManager getKitManager() {
        return kitManager;
    }

    public InventoryBackupManager getInventoryBackupManager() {
        return inventoryBackupManager;
    }

    public PvPManager getPvPManager() {
        return pvpManager;
    }

    public FreezeManager getFreezeManager() {
        return freezeManager;
    }

    public GodModeManager getGodModeManager() {
        return godModeManager;
    }

    public PositionManager getPositionManager() {
        return positionManager;
    }

    public SceneManager getSceneManager() {
        return sceneManager;
    }

    public SceneBlockBackupManager getSceneBlockBackupManager() {
        return sceneBlockBackupManager;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    public NameTagManager getNameTagManager() {
        return nameTagManager;
    }

    public InventoryRollbackManager getInventoryRollbackManager() {
        return inventoryRollbackManager;
    }

    public IrpGuiManager getIrpGuiManager() {
        return irpGuiManager;
    }

    public ChunkManager getChunkManager() {
        return chunkManager;
    }

    public DashboardGuiManager getDashboardGuiManager() {
        return dashboardGuiManager;
    }

    public ServerLockManager getServerLockManager() {
        return serverLockManager;
    }

    public SytLocationManager getSytLocationManager() {
        return sytLocationManager;
    }

    public CreatorModeManager getCreatorModeManager() {
        return creatorModeManager;
    }

    public WeatherManager getWeatherManager() {
        return weatherManager;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    public AdminSystemManager getAdminSystemManager() {
        return adminSystemManager;
    }

    public FakePlayerManager getFakePlayerManager() {
        return fakePlayerManager;
    }

    public AccountProtectionManager getAccountProtectionManager() {
        return accountProtectionManager;
    }
}
