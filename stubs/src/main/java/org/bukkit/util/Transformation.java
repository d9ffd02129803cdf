// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.util;

import java.util.Objects;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }

    /**
     * This and the other three getters hand out the stored objects, so mutating them changes this
     * transformation; Bukkit's getters return copies.
     */
    public Vector3f getTranslation() {
        return translation;
    }

    public Quaternionf getLeftRotation() {
        return leftRotation;
    }

    public Vector3f getScale() {
        return scale;
    }

    public Quaternionf getRightRotation() {
        return rightRotation;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Transformation t && t.translation.equals(translation) && t.leftRotation.equals(leftRotation)
                && t.scale.equals(scale) && t.rightRotation.equals(rightRotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translation, leftRotation, scale, rightRotation);
    }
}
