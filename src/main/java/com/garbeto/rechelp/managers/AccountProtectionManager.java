/*
 * Decides at login whether a username already bound to earlier connections may be used again, and
 * keeps each bound account's trusted IPs and device fingerprints current. validateConnection looks
 * up the lowercase name in AccountProtectionStorage and derives an IP string and a fingerprint
 * through ConnectionFingerprintService. It then rejects with the configured kick message, accepts
 * and stores a rebuilt account with refreshed trust lists, or auto-registers an unknown name. The
 * admin methods register, unregister and extend trust through the same storage. Rejections,
 * auto-registrations and admin actions go through logAudit. The public mutators are synchronized
 * on the manager, so read-modify-write updates of an account don't interleave.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;
import com.garbeto.rechelp.models.ProtectedAccount;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AccountProtectionManager {

    private final RecHelp plugin;
    private final AccountProtectionStorage storage;
    private final ConnectionFingerprintService fingerprintService;

    public AccountProtectionManager(RecHelp plugin) {
        this.plugin = plugin;
        this.storage = new AccountProtectionStorage(plugin);
        this.fingerprintService = new ConnectionFingerprintService(plugin);
    }

    public AccountProtectionStorage getStorage() {
        return storage;
    }

    public ConnectionFingerprintService getFingerprintService() {
        return fingerprintService;
    }

    /**
     * True only when the config flag (default true) is set and the server runs in online mode.
     * With the defaults, protection is off on online-mode servers, so the strict UUID branch of
     * validateConnection is reached only when this flag is set to false.
     */
    public boolean isDisabledInOnlineMode() {
        return plugin.getConfig().getBoolean("account-protection.disable-in-online-mode", true) && Bukkit.getOnlineMode();
    }

    /**
     * Evaluates if a player is allowed to login.
     * @param username The player's username.
     * @param playerUuid The player's UUID.
     * @param address The player's IP address.
     * @return Null if the connection is allowed, or a kick message if protection rejects it.
     */
    public synchronized String validateConnection(String username, UUID playerUuid, InetAddress address) {
        // Master switch, default true. Null means the login may proceed.
        if (!plugin.getConfig().getBoolean("account-protection.enabled", true)) {
            return null;
        }

        // Skip when protection is configured to be disabled on online-mode servers
        if (isDisabledInOnlineMode()) {
            return null;
        }

        // Accounts are keyed by the lowercase name, so "Steve" and "steve" reach the same record.
        // The case as first registered stays in the account and is used for the impersonation
        // check below.
        String normalizedUsername = username.toLowerCase();
        ProtectedAccount account = storage.getAccount(normalizedUsername);

        String ip = address.getHostAddress();
        String deviceFingerprint = fingerprintService.generateFingerprint(address);

        if (account != null) {
            // Already protected. Let's verify case-equality if strict
            if (plugin.getConfig().getBoolean("account-protection.block-case-impersonation", true)) {
                // Example: the stored name is "Steve" and a player joins as "steve". The login is
                // rejected here, before any network check, even from a trusted IP.
                if (!account.getUsername().equals(username)) {
                    logAudit("SYSTEM", username, "REJECTED (CASE IMPERSONATION)");
                    plugin.getLogger().info("Account Protection: Player " + username + " rejected due to Case Impersonation.");
                    return plugin.getConfig().getString("account-protection.kick-message", "This username is protected by RecHelp.");
                }
            }

            // UUID checks
            boolean hasUuidStored = account.getUuidStr() != null;
            // A missing stored UUID counts as a match. Such accounts pass the UUID check and have
            // the UUID filled in on their next accepted login.
            boolean uuidMatches = !hasUuidStored || account.getUuidStr().equalsIgnoreCase(playerUuid.toString());

            // Network Checks
            boolean isTrustedIp = account.getTrustedIps().contains(ip);
            // Also compares against the account's primary fingerprint, which every accepted login
            // overwrites with the current device's fingerprint.
            boolean isTrustedFingerprint = account.getFingerprint().equals(deviceFingerprint) ||
                                           account.getTrustedFingerprints().contains(deviceFingerprint);

            // Subnet analysis (Compare against current network range)
            String subnetCurrent = ip.contains(":") ? getSubnet64(ip) : getSubnet24(ip);
            // Stops at the first trusted IP that shares the prefix. The comparison ignores case
            // because IPv6 hex digits may differ in case.
            boolean isSameSubnet = false;
            for (String trustedIp : account.getTrustedIps()) {
                String subnetTrusted = trustedIp.contains(":") ? getSubnet64(trustedIp) : getSubnet24(trustedIp);
                if (subnetCurrent.equalsIgnoreCase(subnetTrusted)) {
                    isSameSubnet = true;
                    break;
                }
            }

            // Decision Engine evaluation
            boolean isOfflineMode = !Bukkit.getOnlineMode();
            // Version 3 is the name-based UUID type that offline-mode servers assign, so such a
            // player has no authenticated identity to compare.
            boolean isOfflineUuid = playerUuid.version() == 3;
            boolean allow = false;
            String matchReason = "";

            // 1. Online-mode server and a non-offline (not version 3) UUID: enforce strict UUID matching
            if (!isOfflineMode && !isOfflineUuid) {
                if (uuidMatches) {
                    allow = true;
                    matchReason = "Verified premium UUID matches.";
                } else {
                    allow = false;
                    matchReason = "Premium UUID mismatch (impersonation attempt).";
                }
            } else {
                // 2. Offline-mode server or offline UUID: rely on network and device checks
                if (isTrustedIp) {
                    allow = true;
                    matchReason = "Exact IP match.";
                } else if (isTrustedFingerprint) {
                    allow = true;
                    matchReason = "Device fingerprint match.";
                } else if (isSameSubnet) {
                    allow = true;
                    matchReason = "Subnet match (same network/ISP range).";
                } else {
                    allow = false;
                    matchReason = "Device and network mismatch (untrusted connection in offline mode).";
                }
            }

            // Log structured protection decision
            StringBuilder decisionLog = new StringBuilder();
            // Written for every login to an existing account, whether it is allowed or not.
            decisionLog.append("Account Verification for player: ").append(username).append("\n");
            decisionLog.append(" - Player UUID matched: ").append(uuidMatches ? "YES" : "NO").append("\n");
            decisionLog.append(" - Trusted Device matched: ").append(isTrustedFingerprint ? "YES" : "NO").append("\n");
            decisionLog.append(" - IP matched: ").append(isTrustedIp ? "YES" : "NO").append("\n");
            decisionLog.append(" - Subnet matched: ").append(isSameSubnet ? "YES" : "NO").append("\n");
            decisionLog.append(" - Decision: ").append(allow ? "Allow Login" : "Deny Login")
                       .append(" (").append(matchReason).append(")");
            plugin.getLogger().info(decisionLog.toString());

            if (allow) {
                // Valid connection. Update or Heal
                String uuidStr = account.getUuidStr();
                // Fills in a missing UUID from this accepted login. Afterwards, later online-mode
                // logins must match it.
                if (!hasUuidStored) {
                    uuidStr = playerUuid.toString();
                }

                // Works on a fresh list and builds a new account from it instead of changing the
                // loaded one.
                List<String> trustedIps = new ArrayList<>(account.getTrustedIps());
                if (!trustedIps.contains(ip)) {
                    trustedIps.add(ip);
                    // Entries are appended in order, so index 0 is the oldest. Adding a 21st IP
                    // drops the first. The cap is checked only when something is added.
                    int maxIps = 20;
                    if (trustedIps.size() > maxIps) {
                        trustedIps.remove(0); // drop the oldest entry
                    }
                }

                List<String> trustedFprs = new ArrayList<>(account.getTrustedFingerprints());
                if (!trustedFprs.contains(deviceFingerprint)) {
                    trustedFprs.add(deviceFingerprint);
                    int maxFprs = 20;
                    if (trustedFprs.size() > maxFprs) {
                        trustedFprs.remove(0);
                    }
                }

                // Keeps the stored name casing and registration time. It makes the current
                // fingerprint primary and stamps the last-seen time as now.
                ProtectedAccount updated = new ProtectedAccount(
                        account.getUsername(), // original cased
                        account.getNormalizedUsername(),
                        deviceFingerprint,
                        account.getRegistrationTime(),
                        System.currentTimeMillis(),
                        uuidStr,
                        trustedIps,
                        trustedFprs
                );
                // addAccount replaces the entry under the normalized name and rewrites the whole
                // accounts file.
                storage.addAccount(updated);
                return null; // accepted
            } else {
                // Untrusted connection
                plugin.getLogger().warning("Account Protection Blocked Login for '" + username + "'. Reason: " + matchReason + " [IP: " + ip + ", UUID: " + playerUuid + "]");
                // With this option off, an untrusted login is only logged as a warning and is let
                // in. No trust is added for it.
                if (plugin.getConfig().getBoolean("account-protection.reject-untrusted-connections", true)) {
                    logAudit("SYSTEM", username, "REJECTED (" + matchReason.toUpperCase() + ")");
                    return plugin.getConfig().getString("account-protection.kick-message", "This username is protected by RecHelp.");
                }
                return null; // allowed when reject-untrusted-connections is disabled
            }

        } else {
            // Not protected. Auto register if enabled
            if (plugin.getConfig().getBoolean("account-protection.auto-register", true)) {
                ProtectedAccount newAcc = new ProtectedAccount(
                        username,
                        normalizedUsername,
                        deviceFingerprint,
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        playerUuid.toString(),
                        new ArrayList<>(Collections.singletonList(ip)),
                        new ArrayList<>(Collections.singletonList(deviceFingerprint))
                );
                storage.addAccount(newAcc);
                logAudit("SYSTEM", username, "AUTO-REGISTERED");
            }
            return null; // always allowed if we register them, or if auto-register is off and they aren't protected yet
        }
    }

    /**
     * Returns null on success or a message for the sender. The target must be online with a
     * resolvable address, and the name must not be protected yet. Unlike validateConnection, this
     * does not read account-protection.enabled.
     */
    public synchronized String registerAccount(String adminName, Player target) {
        if (isDisabledInOnlineMode()) {
            return "Account protection is disabled in online-mode.";
        }

        String plainUsername = target.getName();
        String normalized = plainUsername.toLowerCase();

        if (storage.getAccount(normalized) != null) {
            return "Username is already protected. Unregister it first.";
        }

        // Player.getAddress may be null, for example while the connection is not fully set up.
        if (target.getAddress() == null) {
            return "Failed to resolve player IP address.";
        }

        String ip = target.getAddress().getAddress().getHostAddress();
        String fpr = fingerprintService.generateFingerprint(target.getAddress().getAddress());

        ProtectedAccount account = new ProtectedAccount(
                plainUsername,
                normalized,
                fpr,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                target.getUniqueId().toString(),
                new ArrayList<>(Collections.singletonList(ip)),
                new ArrayList<>(Collections.singletonList(fpr))
        );
        storage.addAccount(account);
        logAudit(adminName, plainUsername, "MANUAL REGISTER");
        return null;
    }

    /**
     * Lookup is case-insensitive. The online check uses the exact name given, and force skips it
     * so an online player's record can still be removed.
     */
    public synchronized String unregisterAccount(String adminName, String targetName, boolean force) {
        if (isDisabledInOnlineMode()) {
            return "Account protection is disabled in online-mode.";
        }

        String normalized = targetName.toLowerCase();
        if (storage.getAccount(normalized) == null) {
            return "Account is not registered.";
        }

        // Check if player is currently online
        Player onlinePlayer = Bukkit.getPlayerExact(targetName);
        if (onlinePlayer != null && !force) {
            return "That player is currently online. They must disconnect before the account can be unregistered.";
        }

        // removeAccount lowercases the name itself, so the raw argument is fine.
        storage.removeAccount(targetName);
        logAudit(adminName, targetName, "UNREGISTER" + (force ? " (FORCE)" : ""));
        return null;
    }

    /**
     * Adds the target's current IP and fingerprint to an existing account and makes that
     * fingerprint primary. It fills in the UUID if none is stored. Unlike validateConnection, it
     * applies no 20-entry cap.
     */
    public synchronized String trustConnection(String adminName, Player target) {
        if (isDisabledInOnlineMode()) {
            return "Account protection is disabled in online-mode.";
        }

        String plainUsername = target.getName();
        String normalized = plainUsername.toLowerCase();

        ProtectedAccount account = storage.getAccount(normalized);
        if (account == null) {
            return "Username is not registered. Use register first.";
        }

        if (target.getAddress() == null) {
            return "Failed to resolve player IP address.";
        }

        String ip = target.getAddress().getAddress().getHostAddress();
        String fpr = fingerprintService.generateFingerprint(target.getAddress().getAddress());

        List<String> trustedIps = new ArrayList<>(account.getTrustedIps());
        if (!trustedIps.contains(ip)) {
            trustedIps.add(ip);
        }

        List<String> trustedFprs = new ArrayList<>(account.getTrustedFingerprints());
        if (!trustedFprs.contains(fpr)) {
            trustedFprs.add(fpr);
        }

        String uuid = account.getUuidStr();
        if (uuid == null) {
            uuid = target.getUniqueId().toString();
        }

        ProtectedAccount updated = new ProtectedAccount(
                account.getUsername(),
                account.getNormalizedUsername(),
                fpr,
                account.getRegistrationTime(),
                System.currentTimeMillis(),
                uuid,
                trustedIps,
                trustedFprs
        );
        storage.addAccount(updated);
        logAudit(adminName, plainUsername, "TRUST UPDATE");
        return null;
    }

    /**
     * Writes one line per action to the plugin logger and appends it to account_audit.log in the
     * data folder. The file is created if absent. An I/O failure only logs a warning, so the
     * caller's decision stands. A new SimpleDateFormat is made per call because that class is not
     * thread-safe. The timestamp uses the server's local time zone.
     */
    private void logAudit(String admin, String target, String action) {
        if (!plugin.getConfig().getBoolean("account-protection.audit-logging", true)) return;
        File auditFile = new File(plugin.getDataFolder(), "account_audit.log");
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String logMessage = String.format("[%s] Admin: %s | Target: %s | Action: %s", timestamp, admin, target, action);

        plugin.getLogger().info("Account Audit: " + logMessage);

        try {
            Files.write(auditFile.toPath(), Collections.singletonList(logMessage), 
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to write to Account audit log: " + e.getMessage());
        }
    }

    private String getSubnet24(String ip) {
        if (ip == null || !ip.contains(".")) return ip;
        int lastDotIndex = ip.lastIndexOf('.');
        if (lastDotIndex != -1) {
            return ip.substring(0, lastDotIndex);
        }
        return ip;
    }

    /**
     * Keeps the first four colon-separated groups. Compressed forms behave differently:
     * "2001:db8::1" splits into four parts and comes back whole, and "::1" has three parts and is
     * returned unchanged.
     */
    private String getSubnet64(String ip) {
        if (ip == null || !ip.contains(":")) return ip;
        String[] parts = ip.split(":");
        if (parts.length >= 4) {
            return parts[0] + ":" + parts[1] + ":" + parts[2] + ":" + parts[3];
        }
        return ip;
    }
}
