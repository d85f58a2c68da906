package ralveria.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;

import ralveria.schema.Element;
import ralveria.schema.ElementDescriptor;

/**
 * Generates high-quality element tags (openers and closers) for use in plain
 * text view. The logic for how the tags are arranged and the look of them are
 * all here.
 */
public class TagPainter {
    private static Logger log = Logger.getLogger(TagPainter.class.getName());
    private Color backColor;

    private boolean clip = false;

    /**
     * Creates a TagPainter
     *
     * @param backColor The background color
     * @param clip      Whether it's clipped
     */
    public TagPainter(Color backColor, boolean clip) {
        // 1.0 gives fully opaque tags. getAlphaColor turns it into alpha 255.
        alphaFactor = 1.0F;
        this.backColor = backColor;
        this.clip = clip;
    }

    /**
     * Creates a TagPainter
     *
     * @param backColor The background color
     */
    public TagPainter(Color backColor) {
        this(backColor, false);
    }

    private boolean paintText = true;

    /**
     * Set whether to paint the text
     *
     * @param paintText A boolean value designating whether to paint the text
     */
    public void setPaintText(boolean paintText) {
        this.paintText = paintText;
    }

    public static void main(String args[]) {
        final java.util.List eds = new ArrayList();

        eds.add(new ElementDescriptor("alpha", (String) null));
        eds.add(new ElementDescriptor("beta", (String) null));
        eds.add(new ElementDescriptor("gamma", (String) null));
        eds.add(new ElementDescriptor("delta", (String) null));
        eds.add(new ElementDescriptor("epsilon", (String) null));
        eds.add(new ElementDescriptor("zdeta", (String) null));
        eds.add(new ElementDescriptor("eta", (String) null));
        eds.add(new ElementDescriptor("theta", (String) null));
        eds.add(new ElementDescriptor("iota", (String) null));
        final TagPainter tp = new TagPainter(Color.white);
        tp.setClip(true);
        try {
            JPanel mainPan = new JPanel(new BorderLayout()) {
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // The first sample shows a single tag. The next two show nine tags, first in a
                    // wide box and then in a narrow one.
                    paintSample(g, 10, 10, 30, 100, eds.subList(0, 1), tp);
                    paintSample(g, 10, 50, 30, 300, eds.subList(0, 9), tp);
                    paintSample(g, 10, 100, 30, 100, eds.subList(0, 9), tp);
                }
            };
            mainPan.setBackground(Color.white);
            mainPan.setOpaque(true);
            JFrame jf = new JFrame("test2");
            jf.getContentPane().add(mainPan);
            jf.setSize(400, 400);
            jf.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set whether this TagPainter should clip when painting
     *
     * @param clip A boolean value designating whether to clip
     */
    public void setClip(boolean clip) {
        this.clip = clip;
    }

    private static void paintSample(Graphics g, int x, int y, int h, int w, java.util.List tags, TagPainter tp) {
        Rectangle2D r2 = new Rectangle2D.Float(x, y, w, h);
        // Opening tags hug the left edge and closing tags the right edge of the same rectangle.
        tp.paintTags((Graphics2D) g, r2, tags, true);
        tp.paintTags((Graphics2D) g, r2, tags, false);
        int strokeW = 1;
        ((Graphics2D) g).setStroke(new BasicStroke(strokeW, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[]{4f}, 1f));
        g.setColor(Color.black);
        g.drawRect(x, y, w - strokeW, h - strokeW);
    }

    /**
     * Paint the open tags and closed tags with setClip if needed
     *
     * @param g2          The graphics to draw into
     * @param r2          The rectangle to draw
     * @param openEds     The open tags
     * @param closeEds    The closed tags
     */
    public void paintTags(Graphics2D g2, Rectangle2D r2, Collection openEds, Collection closeEds) {
        // Rectangles narrower than 2 are skipped entirely, and the clip is left untouched.
        if (r2.getWidth() < 2) {
            return;
        }
        Shape currentClip = null;
        if (clip) {
            // setClip replaces the clip rather than intersecting it. The caller's clip is saved so
            // it can be restored afterwards.
            currentClip = g2.getClip();
            log.fine("setting clip=" + r2);
            g2.setClip(r2);
        }
        if (openEds.size() > 0) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest("paint " + openEds.size() + " opentags @ " + r2);
            }
            paintTags(g2, r2, openEds, true);
        }
        if (closeEds.size() > 0) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest("paint " + closeEds.size() + " closeEds @ " + r2);
            }
            paintTags(g2, r2, closeEds, false);
        }
        if (clip) {
            g2.setClip(currentClip);
        }
    }

    public void paintTags(Graphics2D g2, Rectangle2D r2, Collection elementDescriptors, boolean openTags) {
        // Stroke and antialiasing are restored afterwards. The color is not, so g2 keeps the last
        // tag's color.
        Stroke s = g2.getStroke();
        Object prevValue = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (openTags) {
            paintOpenTags(g2, (float) r2.getX(), (float) r2.getY(), (float) r2.getHeight(), elementDescriptors);
        } else {
            // Closing tags are anchored at the rectangle's right edge.
            paintCloseTags(g2, (float) (r2.getX() + r2.getWidth()), (float) (r2.getY()), (float) r2.getHeight(), elementDescriptors);
        }
        g2.setStroke(s);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevValue);
    }

    private float strokeWidth = 2;

    private float serifLength = 3;

    private float textGapX = 2;


    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Paint open tags
     *
     * @needsdoc
     */
    public void paintOpenTags(Graphics2D g2, float x, float y, float height, Collection elementDescriptors) {
        g2.setStroke(new BasicStroke(strokeWidth));
        float textY = y;
        // The bars are inset by one stroke width at the top and bottom. With y=10, height=30 and
        // stroke 2, they run from 12 to 38.
        float y1 = y + height - strokeWidth;
        y += strokeWidth;
        // The names start past all bars, the serif and the gap. With 3 tags: x + 3 + 2 + 3*2 = x +
        // 11.
        float textX = x + serifLength + textGapX + elementDescriptors.size() * strokeWidth;
        for (Iterator iterator1 = elementDescriptors.iterator(); iterator1.hasNext();) {
            ElementDescriptor ed = (ElementDescriptor) iterator1.next();
            if (ed.getColor() == null) {
                log.warning("color is null ed=" + ed);
            }
            g2.setColor(getAlphaColor(alphaFactor, ed.getColor()));
            g2.draw(new Line2D.Float(x, y, x, y1));
            // Only the last, innermost bar gets serifs, pointing right toward the text.
            if (!iterator1.hasNext()) {
                g2.draw(new Line2D.Float(x, y, x + serifLength, y));
                g2.draw(new Line2D.Float(x, y1, x + serifLength, y1));
            }

            if (paintText) {
                TextLayout elNameLayout = getLayout(ed.getName(), g2);
                // The names run left to right along the top edge. Nothing checks the width, so
                // only clip mode keeps them inside.
                elNameLayout.draw(g2, textX, textY + elNameLayout.getAscent());
                textX += elNameLayout.getAdvance() + textGapX;
            }

            x += strokeWidth;
        }
    }

    /**
     * Paint close tags
     *
     * @param g2
     * @param x
     * @param y
     * @param height
     * @param elementDescriptors
     */
    public void paintCloseTags(Graphics2D g2, float x, float y, float height, Collection elementDescriptors) {
        g2.setStroke(new BasicStroke(strokeWidth));
        float textY = y + height;
        float y1 = y + height - strokeWidth;
        y += strokeWidth;
        // The first bar sits one stroke width inside the right edge, and later bars step left.
        x -= strokeWidth;
        // The names end before the bars, serif and gap. With 3 tags: x - 6 - 3 - 2 = x - 11.
        float textX = x - elementDescriptors.size() * strokeWidth - serifLength - textGapX;
        for (Iterator iterator1 = elementDescriptors.iterator(); iterator1.hasNext();) {
            ElementDescriptor ed = (ElementDescriptor) iterator1.next();
            g2.setColor(getAlphaColor(alphaFactor, ed.getColor()));
            g2.draw(new Line2D.Float(x, y, x, y1));
            if (!iterator1.hasNext()) {
                g2.draw(new Line2D.Float(x, y, x - serifLength, y));
                g2.draw(new Line2D.Float(x, y1, x - serifLength, y1));
            }
            if (paintText) {
                TextLayout elNameLayout = getLayout(ed.getName(), g2);
                textX -= elNameLayout.getAdvance();
                // The names are right-aligned along the bottom edge, with the baseline raised by
                // the descent so descenders stay inside.
                elNameLayout.draw(g2, textX, textY - elNameLayout.getDescent());
                textX -= textGapX;
            }
            x -= strokeWidth;
        }
    }

    /**
     * @param alpha
     * @param c
     * @return the input color, with the given alpha.
     */
    public Color getAlphaColor(float alpha, Color c) {
        // Alpha is expected in 0..1 and is truncated: 1.0 gives 255, 0.5 gives 127. The color's
        // own alpha is discarded. A missing color paints black.
        if (c == null) c = Color.black;
        int alphaval = (int) (alpha * 255);
        int rgba = (c.getRGB() & 0xFFFFFF) | (alphaval << 24);
        return new Color(rgba, true);
    }


    /**
     * Cache of text layouts and line break measurers, keyed by kind and text.
     */
    private Map layoutCache = new HashMap();

    /**
     * @param name
     * @return a TextLayout for the given string.
     */
    public TextLayout getLayout(String name, Graphics2D g2) {
        // Keys are prefixed by kind so layouts and measurers can share one map. Entries are never
        // evicted, and each keeps the font render context of the first g2 that created it.
        TextLayout tl = (TextLayout) layoutCache.get("TextLayout." + name);
        if (tl == null) {
            tl = new TextLayout(name, elementNameFont, g2.getFontRenderContext());
            layoutCache.put("TextLayout." + name, tl);
        }
        return tl;
    }

    /**
     * @param g2
     * @param text
     * @param bounds
     * @param lineheightextra the amount that the line spacing
     *                        should be increased by
     */
    private void writeText(Graphics2D g2, String text, Rectangle2D bounds, int lineheightextra, boolean centre) {
        // A cached measurer is rewound with setPosition(0) so each call lays out the text from the
        // start.
        LineBreakMeasurer tm = (LineBreakMeasurer) layoutCache.get("LineBreakMeasurer." + text);
        if (tm == null) {
            AttributedString as = new AttributedString(text);
            // AttributedString rejects attributes on an empty string, so empty text gets no font.
            if (text.length() > 0) {
                as.addAttribute(TextAttribute.FONT, elementNameFont);
            }
            tm = new LineBreakMeasurer(as.getIterator(), g2.getFontRenderContext());
            layoutCache.put("LineBreakMeasurer." + text, tm);
        } else {
            tm.setPosition(0);
        }

        float y = (float) bounds.getY();
        log.finer("draw text into box=" + bounds + " text=" + text);
        // The loop stops once the text is used up or y passes the bottom. The height test comes
        // before drawing, so the last line can overhang.
        for (int startchar = 0; startchar < text.length() && y < (bounds.getY() + bounds.getHeight()); ) {
            TextLayout tl = tm.nextLayout((float) bounds.getWidth());
            if (tl == null) {
                log.warning("tl was null, aborting");
                break;
            } else {
                int end = tm.getPosition();
                y += tl.getAscent();

                float x = (float) bounds.getX();
                if (centre) {
                    x += (bounds.getWidth() - tl.getAdvance()) / 2.0;
                }
                tl.draw(g2, x, y);
                y += tl.getDescent();
                y += lineheightextra;
                startchar = end;
            }
        }
    }

    /**
     * Changing this font does not affect layouts already in layoutCache.
     */
    Font elementNameFont = new Font("SansSerif", Font.PLAIN, 9);


    int labelHeight = 25;
    int labelWidth = 40;


    /**
     * Set the height of the label
     *
     * @param labelHeight The height of the label to set
     */
    public void setLabelHeight(int labelHeight) {
        this.labelHeight = labelHeight;
    }

    /**
     * Set the width of the label
     *
     * @param labelWidth The width of the label to set
     */
    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    public Icon getSimpleTagIcon(Frame f, ElementDescriptor ed) throws CreateCancelledException {
        return null;
    }

    private float alphaFactor;


    public Icon getSimpleTagIcon(Element element) {
        return null;
    }

    int vGap = 1;
    int hGap = 2;

    /**
     * Draw ednameLayouts into the g2, painting starting left to right,
     * and moving to the next line when required.
     * If an edName doesnt fit in vertically, then don't draw it. Just return.
     *
     * @param g2
     * @param r
     * @param texts
     */
    public void paintLabels(Graphics2D g2, Rectangle r, Collection texts) {

        int x = r.x;
        int y = r.y;
        int endY = y + r.height;
        int endX = x + r.width;

        log.fine("drawing  @ x=" + x + " y=" + y);

        for (Iterator iterator = texts.iterator(); iterator.hasNext();) {
            ElementDescriptor s = (ElementDescriptor) iterator.next();
            TextLayout tl = getLayout(s.getName(), g2);
            // Example: advance 30 with hGap 2 gives hSpace 32. The height adds ascent, descent and
            // vGap.
            int vSpace = (int) (tl.getAscent() + tl.getDescent() + vGap);
            int hSpace = (int) (tl.getAdvance() + hGap);
            // The x > r.x test keeps a label wider than the box on its own line instead of
            // wrapping forever.
            if (x > r.x && x + hSpace > endX) {
                x = r.x;
                y += vSpace;
            }
            // Drawing stops at the first label whose line would pass the bottom, so the labels
            // after it are dropped as well.
            if (vSpace + y > endY) {
                return;
            }
            g2.setColor(s.getColor());
            tl.draw(g2, x, y + tl.getAscent());
            x += hSpace;
        }

    }
}
