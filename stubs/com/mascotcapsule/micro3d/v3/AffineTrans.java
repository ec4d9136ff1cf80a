/*
 * Stand-in for the MascotCapsule micro3D v3 renderer, which is not served: it keeps the
 * translation the game writes and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m03, m13, m23;

    public void setIdentity() {
        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
    }

    public void setRotationX(int angle) {
    }

    public void setRotationY(int angle) {
    }

    public void setRotationZ(int angle) {
    }

    public void mul(AffineTrans other) {
    }

    public void multiply(AffineTrans other) {
    }
}
