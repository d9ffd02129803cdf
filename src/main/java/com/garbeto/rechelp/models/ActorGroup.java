/*
 * Holds a named set of player UUIDs with a PvP flag, and converts it to and from a Bukkit
 * configuration map. Members live in a HashSet, so duplicates collapse and order is not kept. The
 * constructors that take no flag leave PvP enabled, and deserialize does the same when the key is
 * absent.
 */
package com.garbeto.rechelp.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;

@SerializableAs("ActorGroup")
public class ActorGroup implements ConfigurationSerializable {

    private final String name;
    private final Set<UUID> members;
    private boolean pvpEnabled;

    public ActorGroup(String name) {
        this.name = name;
        this.members = new HashSet<>();
        this.pvpEnabled = true;
    }

    public ActorGroup(String name, Collection<UUID> members) {
        this(name, members, true);
    }

    /**
     * Copies the given collection, so later changes to it do not reach the group.
     */
    public ActorGroup(String name, Collection<UUID> members, boolean pvpEnabled) {
        this.name = name;
        this.members = new HashSet<>(members);
        this.pvpEnabled = pvpEnabled;
    }

    public boolean isPvpEnabled() {
        return pvpEnabled;
    }

    public void setPvpEnabled(boolean pvpEnabled) {
        this.pvpEnabled = pvpEnabled;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live set, so a caller that changes it changes the group.
     */
    public Set<UUID> getMembers() {
        return members;
    }

    public void addMember(UUID uuid) {
        members.add(uuid);
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
    }

    public boolean hasMember(UUID uuid) {
        return members.contains(uuid);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("pvpEnabled", pvpEnabled);
        List<String> memberStrings = new ArrayList<>();
        // UUIDs are written as strings, which deserialize parses back.
        for (UUID uuid : members) {
            memberStrings.add(uuid.toString());
        }
        map.put("members", memberStrings);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ActorGroup deserialize(Map<String, Object> map) {
        String name = (String) map.get("name");
        boolean pvpEnabled = true;
        if (map.containsKey("pvpEnabled")) {
            pvpEnabled = (Boolean) map.get("pvpEnabled");
        }
        List<String> memberStrings = (List<String>) map.get("members");
        Set<UUID> members = new HashSet<>();
        if (memberStrings != null) {
            for (String s : memberStrings) {
                try {
                    members.add(UUID.fromString(s));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return new ActorGroup(name, members, pvpEnabled);
    }
}
