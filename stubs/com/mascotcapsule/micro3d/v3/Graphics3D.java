/*
 * Stand-in for the MascotCapsule micro3D v3 renderer, which is not served: it draws no 3D,
 * and bind only clears the bound Graphics to one flat colour.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public void bind(Graphics g) {
        g.setColor(0x1f5f2f);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int count, int[] offset, int[] scale, int[] range, int[] indices) {
    }

    public void flush() {
    }

    public void release(Graphics g) {
    }
}
