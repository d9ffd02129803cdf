/*
 * Keeps a premium-license state for the plugin in license.yml inside the plugin data folder. The
 * constructor loads or creates that file, derives a server identifier from the host name and a
 * UUID persisted in the same file, and then checks the stored activation against that identifier
 * and a fixed set of SHA-256 key hashes. activateLicense hashes a typed key, and on a match writes
 * the binding back to the file and flips the in-memory flag. isLicensed and getLicenseInfo only
 * read the state those two paths produce.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class LicenseManager {

    private final RecHelp plugin;
    private final File licensesFile;
    private FileConfiguration licensesConfig;
    /**
     * In-memory verdict read by isLicensed; it is set to true only by a successful startup
     * validation or activation, never from the file's "licensed" entry alone.
     */
    private boolean licensed;
    /**
     * SHA-256 hex of host name and persisted UUID, fixed for the life of this instance and
     * compared with the stored "server-id".
     */
    private final String serverId;

    // SHA-256 hashes of the valid license keys
    private static final Set<String> ALLOWED_HASHES = new HashSet<>(Arrays.asList(
            "c3e2946d1e06a92e18b548fbcfd67da1d9f9c904195459db6fff9da0858c2132",
            "a3e01001b81476347b4cb82dd1eb3f7106fe76be08f98b19cbdc86ba9465f85a",
            "d724bebefb70ae01b3f2d84cb06f7c7612d7ed323726085d02168e9583226d11",
            "11bbdd2e98db022dbf53a0e5ca00a25c6b3b009f879f149b1483b6a349c7bacd",
            "d1509558807d349422a3e5f4c5300328db85d3c42a7aa0a041c6ca160113995d",
            "72990aa9d95c90535fccc020a080876cf7400baa74c30df56c4391e7da9112b8",
            "049eadec888372f7f6e2a77e4512eea296c1002fa3aa5e3c0ddf5f7edee2fef2",
            "f7586b08465c5759235f41d3e4482b836633049156c7b78f55e3c3451601addb",
            "1a3986f437ddd0b4e9da599fc543b8c407647decc408f179eaddef366d712bae",
            "856f0f37ee5624c04594e8a850283805b9c8a67c23d5a9a5b4e1a02bdd5ea80f",
            "a8939feaf11ec86bf5fd45b90af1b78959fc4a686a618cae577aafde407649c1",
            "ec0159d9acfa477a5c9e8a25d9db14691381af9bf47e376f557355cac3166a57",
            "7409407006323e42ba0d4cf7c512ce7fb3c1542248a94b0141448189ed60b546",
            "d376c104b15fcb57112ba7171522d799f4b473db08396d5d4515dd2aa677f1eb",
            "e52099a864039262073091e812f3ef67279c23fa3910b8247fef632ff1c7d42f",
            "74cc325ca110a1654069f61b2bde647b62939b9d58a4637878b456b692ff7650",
            "899e173ee09af8f234d8d872be51d8c1ab92bfa471cf372e28aa2d416cb4946a",
            "b20a04c9c8ca665d8f3232e9e7ed05c9778640dc48b5531d1ece1cdad24f8196",
            "77dfe1687d82275a8b96501f44a742d7f5289bb546bb1b85762f0c3363fccc34",
            "38e7860485e2cb5cf25ac90c582951d1577a2e580f8717b66344c1c03598b3de",
            "4948ed147cadae9203fa49e49611510ac7bd82ad93254a177e47b5cab0c42e65",
            "4c74f5b2425bd0ad26ea1d157f898d2b5a1db304175de3db6d98e7b368e67ba8",
            "f0123d4b24b9889f5c644cc3a0e3b6d3ff3474cc41bbc07d9b8fb4b9ef7954af",
            "b395b0cc6e204f1b92261df04a7cbaa0b39805b42360a1f89157e1cc026c7f2c",
            "112af60e0bdc3c6cdeb9ac441eb82723c690b172be0be442d2eb2965e0c8d356",
            "3cfb5d862fb515631e072cd4141769597181f19b04b264bfb50b60cff18325fd",
            "9df4a7237baa938929160948d42bc8a02895c6e3517ff862607dd713e1701bb0",
            "15597d1d6cf0d355c966b8fff67e6790f586dccbc14a9eafc4875039ee9f8198",
            "6f22a87b89e9be4f1d0393a4f39c8e6a82d418019df860d60fc851a7b4a2312c",
            "f8b4687511a0aefd23da2b546428be168513e1dfc7564a52c9c4061684f22a97",
            "e9c4b3edfaa7380e18e8257863c21b132ea7b547ac40eefe808f56daceaf07bd",
            "c153cb19d4e81daf348c84c08ce245aeb0420ceed8ad780be926a089cb416425",
            "319cb80d8c15dbdf0109d28851bdd9a253afcfaf848f2227d82b54eed8f0dd51",
            "7deea1536e641d1556f471a17f3bee6263d5d17a488c73ec35c0a1aef91b69ba",
            "433ee04b6e6866e9b7efe42bb30789d55962f0b7c5d7eb022b12359d1cd3afe5",
            "d6cc45e6d8c00eeede78cab71cbaf2981228ab35a5f31169d41a071f67d844fa",
            "0fc1cd73071075fa6a0e0663a17fc32f803f876b338538fd9624fa9926a459c5",
            "8d2045879835e62d8b454d81d7f25abd57256061372922080261f8b211b9702d",
            "0befee7249726a7ee3f163a612fe8c681ed17c676d9abb72ba4a48d33862a329",
            "7030fda4ab3a12faf514c0e97505b63a9d4531a080f54c88633d45b31bd3e219"
    ));

    public LicenseManager(RecHelp plugin) {
        this.plugin = plugin;
        this.licensed = false;
        this.licensesFile = new File(plugin.getDataFolder(), "license.yml");
        // Order matters: the identifier reads "server-uuid" from licensesConfig, so the file must
        // be loaded first, and validation compares against serverId, so it must be set before
        // validation runs.
        loadLicenses();
        this.serverId = generateServerIdentifier();
        validateLicenseOnStartup();
    }

    public boolean isLicensed() {
        return licensed;
    }

    public String getServerId() {
        return serverId;
    }

    private void loadLicenses() {
        // A new file is seeded with unlicensed defaults, so validation on a first start always
        // falls into the "Unlicensed" branch.
        if (!licensesFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try {
                licensesFile.createNewFile();
                licensesConfig = YamlConfiguration.loadConfiguration(licensesFile);
                licensesConfig.set("licensed", false);
                licensesConfig.set("server-id", "");
                licensesConfig.set("activation-date", 0L);
                licensesConfig.set("license-hash", "");
                licensesConfig.set("license-key", ""); // Start empty
                saveLicenses();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create license.yml: " + e.getMessage());
            }
        } else {
            licensesConfig = YamlConfiguration.loadConfiguration(licensesFile);
        }
    }

    public void saveLicenses() {
        try {
            licensesConfig.save(licensesFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save license.yml: " + e.getMessage());
        }
    }

    /**
     * Host name comes from COMPUTERNAME, then HOSTNAME, then the local address lookup, and finally
     * the literal "generic-host". Joining it with a random UUID saved once in license.yml means a
     * changed host name or a deleted "server-uuid" entry yields a new identifier, and the stored
     * binding then no longer matches.
     */
    private String generateServerIdentifier() {
        // Host/Computer Name combination
        String hostName = System.getenv("COMPUTERNAME");
        if (hostName == null) {
            hostName = System.getenv("HOSTNAME");
        }
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                hostName = "generic-host";
            }
        }

        String serverUuid = licensesConfig.getString("server-uuid");
        if (serverUuid == null) {
            serverUuid = UUID.randomUUID().toString();
            licensesConfig.set("server-uuid", serverUuid);
            // The UUID is written immediately so the next start reproduces the same identifier.
            saveLicenses();
        }

        return hashString(hostName + ":" + serverUuid);
    }

    /**
     * Returns 64 lowercase hex characters for SHA-256; if the digest cannot be produced it falls
     * back to the decimal String.hashCode, which can never be found in ALLOWED_HASHES.
     */
    public String hashString(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                // Integer.toHexString drops leading zeros, so a byte 0x0a gives "a" and is padded
                // to "0a" to keep two characters per byte.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            return String.valueOf(input.hashCode());
        }
    }

    private void validateLicenseOnStartup() {
        boolean isMarkedLicensed = licensesConfig.getBoolean("licensed", false);
        String storedServerId = licensesConfig.getString("server-id", "");
        String storedHash = licensesConfig.getString("license-hash", "");

        // All three stored fields must be present; a file with "licensed: true" but an empty hash
        // or server id is treated as never activated.
        if (isMarkedLicensed && !storedServerId.isEmpty() && !storedHash.isEmpty()) {
            // The binding check runs before the hash check, so a valid key copied from another
            // environment is reported as a mismatch rather than as an invalid key.
            if (!storedServerId.equals(serverId)) {
                this.licensed = false;
                printWarning("License server mismatch. This key is bound to a different server environment.");
                return;
            }

            // Lowercasing lets a hand-edited upper-case hash still match the lowercase set
            // entries.
            if (ALLOWED_HASHES.contains(storedHash.toLowerCase())) {
                this.licensed = true;
                plugin.getLogger().info("RecHelp: License verified successfully! Premium features enabled.");
            } else {
                this.licensed = false;
                printWarning("License verification failed (Invalid Key Hash).");
            }
        } else {
            this.licensed = false;
            printWarning("Unlicensed. Please activate using /rh license activate <key>.");
        }
    }

    private void printWarning(String reason) {
        plugin.getLogger().warning("==================================================");
        plugin.getLogger().warning("               RECHELP LICENSE WARNING            ");
        plugin.getLogger().warning("==================================================");
        plugin.getLogger().warning("Status: UNLICENSED");
        plugin.getLogger().warning("Reason: " + reason);
        plugin.getLogger().warning("Premium recording functionality is currently disabled.");
        plugin.getLogger().warning("==================================================");
    }

    /**
     * Synchronized so concurrent activations do not interleave their writes to licensesConfig; a
     * matching key always rebinds to the current serverId and overwrites any earlier activation
     * data.
     */
    public synchronized String activateLicense(String inputKey) {
        String hash = hashString(inputKey).toLowerCase();
        
        if (ALLOWED_HASHES.contains(hash)) {
            // Bind the license to this server's identifier
            licensesConfig.set("licensed", true);
            licensesConfig.set("server-id", serverId);
            licensesConfig.set("activation-date", System.currentTimeMillis());
            licensesConfig.set("license-hash", hash);
            
            // Store only the key's prefix for display
            String displayKey = inputKey.length() >= 7 ? inputKey.substring(0, 7) + "-****-****" : "RH-****-****-****"; 
            licensesConfig.set("license-key", displayKey);
            
            saveLicenses();
            
            this.licensed = true;
            plugin.getLogger().info("RecHelp: License successfully activated on this server!");
            // The returned strings carry § colour codes (§a green, §c red) for sending directly to
            // a command sender.
            return "§aLicense successfully activated! RecHelp is now fully enabled.";
        } else {
            return "§cInvalid license key. Please check your spelling.";
        }
    }

    /**
     * Builds a fresh map on each call with the same four keys in both states, so callers can read
     * "key", "activation-date" and "bound-server" without null checks.
     */
    public Map<String, Object> getLicenseInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("licensed", licensed);
        if (licensed) {
            info.put("key", licensesConfig.getString("license-key", "RH-****-****-****"));
            long activationTime = licensesConfig.getLong("activation-date", 0L);
            // An activation time of 0, the seeded default, is shown as "N/A"; otherwise the
            // millisecond timestamp is formatted in the JVM's default time zone.
            if (activationTime > 0) {
                info.put("activation-date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(activationTime)));
            } else {
                info.put("activation-date", "N/A");
            }
            info.put("bound-server", licensesConfig.getString("server-id", "N/A"));
        } else {
            info.put("key", "N/A");
            info.put("activation-date", "N/A");
            info.put("bound-server", "N/A");
        }
        return info;
    }
}
