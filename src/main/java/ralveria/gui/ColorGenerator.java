package ralveria.gui;

import java.awt.Color;

/**
 * Gives successive distinct colours, dark enough to read on white. Hues step by the golden
 * ratio, so neighbours in the sequence stay far apart.
 */
public class ColorGenerator {
    private float hue = 0f;

    public synchronized Color nextColor() {
        Color c = Color.getHSBColor(hue, 0.8f, 0.7f);
        hue = (hue + 0.618034f) % 1f;
        return c;
    }
}
