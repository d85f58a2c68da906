package ralveria.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Paints a solid colored rectangle with a border.
 *
 */
public class SolidColorIcon implements Icon {
    private Color c;
    private Color b;
    private int w;
    private int h;

    public SolidColorIcon(Color c, int width, int height, Color border) {
        this.c = c;
        this.w = width;
        this.h = height;
        this.b = border;
    }

    public SolidColorIcon(Color c, int width, int height) {
        // The border color equals the fill, so no outline is visible.
        this(c, width, height, c);
    }

    public void paintIcon(Component c1, Graphics g, int x, int y) {
        g.setColor(c);
        g.fillRect(x, y, w, h);
        g.setColor(b);
        // drawRect spans w by h pixels for w-1 by h-1, so the outline stays inside the icon.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public int getIconHeight() {
        return h;
    }

    public int getIconWidth() {
        return w;
    }
}
