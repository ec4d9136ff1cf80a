/*
 * Stand-in for the MascotCapsule micro3D v3 renderer, which is not served: a layout that
 * keeps nothing, since nothing is drawn.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public void setPerspective(int near, int far, int width) {
    }

    public void setAffineTrans(AffineTrans trans) {
    }
}
