/*
 * Holds ProtectedAccount records in memory, keyed by normalized username, and mirrors the whole
 * set into accounts.yml in the data folder. The file is read once in the constructor. Each add or
 * remove changes the map and then rewrites the entire file, sorted by name, under fileLock so two
 * saves never write at once. Readers use the concurrent map directly and never touch the file.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.ProtectedAccount;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class AccountProtectionStorage {

    private final RecHelp plugin;
    private final File accountsFile;
    /**
     * Keyed by getNormalizedUsername. Lookups lowercase the query, so the stored normalized name
     * must be lowercase for getAccount to find it.
     */
    private final ConcurrentHashMap<String, ProtectedAccount> accounts;
    private final Object fileLock = new Object();

    public AccountProtectionStorage(RecHelp plugin) {
        this.plugin = plugin;
        this.accountsFile = new File(plugin.getDataFolder(), "accounts.yml");
        this.accounts = new ConcurrentHashMap<>();
        loadAccounts();
    }

    /**
     * A missing file leaves the map empty. The file is created by the first save.
     */
    private void loadAccounts() {
        if (!accountsFile.exists()) {
            return;
        }

        synchronized (fileLock) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(accountsFile);
            List<?> list = config.getList("accounts");
            if (list != null) {
                for (Object entry : list) {
                    // Entries that YAML loading did not turn into ProtectedAccount objects are
                    // skipped without a message.
                    if (entry instanceof ProtectedAccount) {
                        ProtectedAccount account = (ProtectedAccount) entry;
                        accounts.put(account.getNormalizedUsername(), account);
                    }
                }
            }
        }
    }

    /**
     * Writes a full snapshot of the map. A failed save is logged, and the map keeps the change, so
     * the next successful save still writes it.
     */
    public void saveAccounts() {
        synchronized (fileLock) {
            YamlConfiguration config = new YamlConfiguration();
            List<ProtectedAccount> list = new ArrayList<>(accounts.values());
            
            // Sort by username
            list.sort(Comparator.comparing(ProtectedAccount::getNormalizedUsername));
            
            config.set("accounts", list);

            try {
                if (accountsFile.getParentFile() != null && !accountsFile.getParentFile().exists()) {
                    accountsFile.getParentFile().mkdirs();
                }
                config.save(accountsFile);
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to save accounts.yml: " + e.getMessage());
            }
        }
    }

    /**
     * Accepts any casing. A null name gives null, the same result as an unknown name.
     */
    public ProtectedAccount getAccount(String username) {
        if (username == null) return null;
        return accounts.get(username.toLowerCase());
    }

    public void addAccount(ProtectedAccount account) {
        accounts.put(account.getNormalizedUsername(), account);
        saveAccounts();
    }

    public void removeAccount(String username) {
        accounts.remove(username.toLowerCase());
        saveAccounts();
    }

    /**
     * Returns a sorted copy, so callers can't change the stored map through it.
     */
    public List<ProtectedAccount> getAllAccounts() {
        List<ProtectedAccount> list = new ArrayList<>(accounts.values());
        list.sort(Comparator.comparing(ProtectedAccount::getNormalizedUsername));
        return list;
    }
}
