// Stand-in for the Minecraft server internals, written from RecHelp's calls (not Minecraft itself).
package net.minecraft.network.chat;

// A chat text; only plain literal text is needed.
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
