/*
 * Stand-in for the MascotCapsule micro3D v3 renderer, which is not served: a texture is only
 * checked to exist as a resource.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    public Texture(String name, boolean forModel) throws IOException {
        Figure.open(name);
    }
}
