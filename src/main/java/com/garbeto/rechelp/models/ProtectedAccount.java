/*
 * Holds the stored record for one protected player name: its display and normalized forms, a
 * fingerprint, registration and last-join times in epoch milliseconds, an optional UUID string,
 * and lists of trusted IPs and trusted fingerprints. Every constructor passes through the full
 * one, which copies the given lists and makes sure the account's own fingerprint is among the
 * trusted ones. serialize and deserialize convert the record to a flat map and back under matching
 * keys.
 */
package com.garbeto.rechelp.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;

@SerializableAs("ProtectedAccount")
public class ProtectedAccount implements ConfigurationSerializable {
    private final String username;
    private final String normalizedUsername;

    private final String fingerprint;
    private final long registrationTime;
    private final long lastJoinTime;

    private final String uuidStr;
    private final List<String> trustedIps;
    private final List<String> trustedFingerprints;

    /**
     * Used for a fresh registration: username must not be null because it is lowercased for the
     * normalized name, both times get the same current instant, and the account starts with no
     * UUID and no trusted IPs.
     */
    public ProtectedAccount(String username, String fingerprint) {
        this(username, username.toLowerCase(), fingerprint, System.currentTimeMillis(), System.currentTimeMillis(), null, new ArrayList<>(), new ArrayList<>());
    }

    public ProtectedAccount(String username, String normalizedUsername, String fingerprint, long registrationTime, long lastJoinTime) {
        this(username, normalizedUsername, fingerprint, registrationTime, lastJoinTime, null, new ArrayList<>(), new ArrayList<>());
    }

    public ProtectedAccount(String username, String normalizedUsername, String fingerprint, long registrationTime, long lastJoinTime, String uuidStr, List<String> trustedIps, List<String> trustedFingerprints) {
        this.username = username;
        this.normalizedUsername = normalizedUsername;
        this.fingerprint = fingerprint;
        this.registrationTime = registrationTime;
        this.lastJoinTime = lastJoinTime;

        this.uuidStr = uuidStr;
        // Copying means later changes to the caller's list do not reach the account; a null list
        // becomes an empty one.
        this.trustedIps = trustedIps != null ? new ArrayList<>(trustedIps) : new ArrayList<>();
        this.trustedFingerprints = trustedFingerprints != null ? new ArrayList<>(trustedFingerprints) : new ArrayList<>();

        // The primary fingerprint is added only once, and null or the placeholder "unknown" is
        // kept out, so an account built with "unknown" and no list ends with an empty trusted
        // list.
        if (fingerprint != null && !fingerprint.equals("unknown") && !this.trustedFingerprints.contains(fingerprint)) {
            this.trustedFingerprints.add(fingerprint);
        }
    }

    public String getUsername() { return username; }
    public String getNormalizedUsername() { return normalizedUsername; }
    public String getFingerprint() { return fingerprint; }
    public long getRegistrationTime() { return registrationTime; }
    public long getLastJoinTime() { return lastJoinTime; }

    public String getUuidStr() { return uuidStr; }
    /**
     * These return the account's own lists, so entries added through them are what serialize
     * writes.
     */
    public List<String> getTrustedIps() { return trustedIps; }
    public List<String> getTrustedFingerprints() { return trustedFingerprints; }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("username", username);
        map.put("normalizedUsername", normalizedUsername);
        map.put("fingerprint", fingerprint);
        map.put("registrationTime", registrationTime);
        map.put("lastJoinTime", lastJoinTime);

        map.put("uuidStr", uuidStr);
        map.put("trustedIps", trustedIps);
        map.put("trustedFingerprints", trustedFingerprints);
        return map;
    }

    public static ProtectedAccount deserialize(Map<String, Object> map) {
        String username = (String) map.get("username");
        String normalizedUsername = (String) map.get("normalizedUsername");
        String fingerprint = (String) map.get("fingerprint");
        // Read through Number because a loaded value may come back as Integer or Long depending on
        // its size; a missing key fails here.
        long registrationTime = ((Number) map.get("registrationTime")).longValue();
        long lastJoinTime = ((Number) map.get("lastJoinTime")).longValue();

        // Keys absent from older entries fall back to a null UUID and empty trusted lists.
        String uuidStr = map.containsKey("uuidStr") ? (String) map.get("uuidStr") : null;
        List<String> trustedIps = new ArrayList<>();
        if (map.containsKey("trustedIps")) {
            trustedIps.addAll((List<String>) map.get("trustedIps"));
        }

        List<String> trustedFingerprints = new ArrayList<>();
        if (map.containsKey("trustedFingerprints")) {
            trustedFingerprints.addAll((List<String>) map.get("trustedFingerprints"));
        }

        return new ProtectedAccount(username, normalizedUsername, fingerprint, registrationTime, lastJoinTime, uuidStr, trustedIps, trustedFingerprints);
    }
}
