/*
 * Stand-in for the MascotCapsule micro3D v3 renderer, which is not served: a model is only
 * checked to exist as a resource; nothing is parsed or drawn.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {
    public Figure(String name) throws IOException {
        open(name);
    }

    public void setTexture(Texture texture) {
    }

    static void open(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("resource not found: " + name);
        in.close();
    }
}
