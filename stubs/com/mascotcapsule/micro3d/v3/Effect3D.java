/*
 * Stand-in for the MascotCapsule micro3D v3 renderer, which is not served: an effect that the
 * stand-in Graphics3D takes and ignores.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public Effect3D(Object light, int shading, boolean transparency, Texture texture) {
    }
}
