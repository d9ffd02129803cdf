/*
 * Turns connection IP addresses into keyed HMAC-SHA256 tokens, so the same address maps to the
 * same Base64 string for as long as the secret stays the same. The secret is read from secret.key
 * in the plugin data folder at construction, or generated and written there when the file is
 * missing or unreadable. Both generateFingerprint overloads end in the String version.
 */
package com.garbeto.rechelp.managers;

import com.garbeto.rechelp.RecHelp;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ConnectionFingerprintService {

    private final RecHelp plugin;
    private String secretKey;

    public ConnectionFingerprintService(RecHelp plugin) {
        this.plugin = plugin;
        loadOrGenerateSecret();
    }

    private void loadOrGenerateSecret() {
        File file = new File(plugin.getDataFolder(), "secret.key");
        if (file.exists()) {
            try {
                // trim() removes surrounding whitespace such as a trailing newline, which would
                // otherwise become part of the key and change every fingerprint.
                secretKey = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                return;
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to read secret.key: " + e.getMessage());
            }
        }

        // Generate new secret
        SecureRandom random = new SecureRandom();
        byte[] keyBytes = new byte[32]; // 256-bit
        random.nextBytes(keyBytes);
        secretKey = Base64.getEncoder().encodeToString(keyBytes);

        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            // A failed write is only logged, so the key works for this run but a new one is
            // generated at the next start and later fingerprints will not match these.
            Files.write(file.toPath(), secretKey.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save secret.key: " + e.getMessage());
        }
    }

    /**
     * Generates an HMAC-SHA256 signature of a connection IP.
     * 
     * @param ip The connection IP address.
     * @return Base64 encoded fingerprint token.
     */
    public String generateFingerprint(InetAddress ip) {
        if (ip == null) return "unknown";
        return generateFingerprint(ip.getHostAddress());
    }

    public String generateFingerprint(String ipString) {
        if (ipString == null || ipString.isEmpty()) return "unknown";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The HMAC key is the UTF-8 bytes of the Base64 text itself, not the 32 decoded bytes.
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKeySpec);
            byte[] hash = mac.doFinal(ipString.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            plugin.getLogger().severe("Failed to generate connection fingerprint: " + e.getMessage());
            // On failure a prefixed Java string hash is returned, so callers still get a non-null
            // value that is the same for the same IP.
            return "error-" + ipString.hashCode();
        }
    }
}
