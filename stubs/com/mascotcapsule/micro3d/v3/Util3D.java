/*
 * Stand-in for the MascotCapsule micro3D v3 renderer, which is not served: sine and cosine
 * with 4096 units to a turn, scaled by 4096.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static int sin(int angle) {
        return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
    }

    public static int cos(int angle) {
        return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
    }
}
