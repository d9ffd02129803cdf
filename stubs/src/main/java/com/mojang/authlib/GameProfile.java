// Stand-in for the Minecraft server internals, written from RecHelp's calls (not Minecraft itself).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
