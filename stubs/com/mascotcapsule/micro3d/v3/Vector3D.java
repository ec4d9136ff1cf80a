/*
 * Stand-in for the MascotCapsule micro3D v3 renderer, which is not served: a vector that the
 * stand-in AffineTrans takes and ignores.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public Vector3D(int x, int y, int z) {
    }
}
