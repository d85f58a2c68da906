/*
 * Draws an animated busy spinner: a ring of ticks around the centre, with an optional caption
 * below it, advanced one tick each time the timer fires. blackTick marks the darkest tick, and
 * getColor lightens the others the further they trail it. During the first lap only ticks 0 to
 * blackTick are drawn, so the ring fills in; after blackTick wraps to 0 the whole ring is drawn.
 * setDiameter sizes the ticks and the constructor sizes the font.
 */
package ns.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class WaitPanel extends JPanel {
    private Rectangle tick;

    private int blackTick = 1;

    /**
     * Ticks per turn; this also sets the rotation step of 2π/16.
     */
    private int ticks = 16;

    private int tickw = 5, tickh = 30;

    /**
     * Grey step per tick: lightGray's red of 192 divided by 16 gives 12, so the tick just after
     * blackTick, 15 steps behind, gets grey 180.
     */
    private int increment = java.awt.Color.lightGray.getRed() / ticks;

    private Font font;

    private int diameter = 100;

    private boolean lap1 = true;

    /**
     * volatile, so text set from another thread is seen by the next paint.
     */
    private volatile String text;

    public static void main(String[] args) {

        int diameter = 30;
        int xy = 0;
        // Demo: opens one frame for each diameter 30, 60, 120, 240, 480 and 960, stopping once
        // doubling reaches 1920.
        while (diameter < 1000) {

            final JFrame jf = new JFrame();
            int size = (int)(diameter*1.35);
            jf.setSize(size, size+100);
            JPanel mainPan = new JPanel();
            mainPan.setLayout(new BorderLayout());
            final JButton jb = new JButton("repaint");
            mainPan.add(jb, BorderLayout.SOUTH);
            final WaitPanel comp = new WaitPanel(diameter, "initialising");
            jb.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    comp.incrementBlackTick();
                    jf.repaint();
                }
            });
            jf.setTitle("waitpanel diameter=" + diameter);
            mainPan.add(comp);
            jf.getContentPane().add(
                    mainPan);
            jf.setLocation(xy, xy);
            jf.show();
            diameter *= 2;
            xy += 10;
        }
    }

    public WaitPanel(int diameter, String text) {
        this(diameter, text, false);
    }

    public WaitPanel(int diameter, String text, boolean addNullListeners) {
        setText(text);
        setOpaque(false);
        setDiameter(diameter);
        // Caption font is a fifth of the diameter, held within 8 to 50: diameter 30 gives 8, 100
        // gives 20 and 960 gives 50.
        int fontSize = diameter / 5;
        if (fontSize < 8)
            fontSize = 8;
        if (fontSize > 50)
            fontSize = 50;
        font = new Font("Dialog", Font.PLAIN, fontSize);
        if (addNullListeners) {
            addNullListeners();
        }
        // A Swing Timer fires on the event thread, so tick advance and repaint stay there, at 90
        // ms per tick. It runs only while the panel is in a window.
        timer = new Timer(90, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                incrementBlackTick();
                repaint();
            }
        });

    }

    private Timer timer;

    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    public void removeNotify() {
        super.removeNotify();
        timer.stop();
    }

    /**
     * Empty listeners make the panel receive mouse and key events, so they do not reach components
     * underneath.
     */
    public void addNullListeners() {
        this.addKeyListener(new KeyAdapter() {
        });
        this.addMouseListener(new MouseAdapter() {
        });
    }

    public void incrementBlackTick() {
        blackTick++;
        // Wraps 15 to 0 and ends the first lap for good.
        if (blackTick == ticks) {
            blackTick = 0;
            lap1 = false;
        }
    }

    private static final RenderingHints AALIAS = new RenderingHints(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    public void setText(String text) {
        this.text = text;
    }

    public void setDiameter(int diameter) {
        if (diameter < 20)
            System.err.println("WARNING: diameter of < 20 is invisible");
        this.diameter = diameter;
        // Ticks are 5% of the diameter wide and 30% long: a diameter of 100 gives ticks 5 wide by
        // 30 long.
        tickw = (int)(.05f*diameter);
        tickh = (int)(.3f*diameter);
    }

    protected void paintComponent(Graphics g) {
        if (!isVisible())
            System.out.println("!visible");;
        Graphics2D g2 = (Graphics2D)g;
        g2.addRenderingHints(AALIAS);
        Dimension size = getSize();
        Point centre = new Point(size.width / 2, size.height / 2);
        Rectangle r = new Rectangle(centre.x - diameter / 2, centre.y
                - diameter / 2, diameter, diameter);
        // The first tick stands at the top of the circle, centred horizontally.
        tick = new Rectangle(r.x + r.width / 2 - tickw / 2, r.y, tickw, tickh);
        AffineTransform r45 = AffineTransform.getRotateInstance(2 * Math.PI
                / ticks, centre.x, centre.y);
        Shape s = tick;
        if (text != null) {
            g2.setFont(font );
            g2.setColor(Color.black);
            Rectangle2D r3 = g2.getFontMetrics()
                    .getStringBounds(text, g2);
            float x = (float)(centre.x - r3.getWidth()/2.0);
            // The caption baseline sits under the circle's bottom edge by half the text height
            // plus a tenth of the diameter, centred horizontally.
            float y = (float)(r.y + r.height + r3.getHeight()/2.0);
            g2.drawString(text, x, y+diameter/10);
        }
        for (int i = 0; i < ticks; i++) {
            // In the first lap, painting stops after blackTick, so ticks not yet reached stay
            // blank.
            if (lap1 && i > blackTick) break;
            if (i == 0) {
                ;
            }
            else
                s = r45.createTransformedShape(s);
            g2.setColor(getColor(i));
            g2.fill(s);


        }
    }

    private Color getColor(int i) {
        // Counts how many steps i trails blackTick, wrapping round: with blackTick 3 and i 5, -2 +
        // 16 gives 14, so the grey is 168.
        int ticksBeforeBlackTick = blackTick - i;
        if (ticksBeforeBlackTick < 0) ticksBeforeBlackTick += ticks;
        i = ticksBeforeBlackTick;
        return new Color(increment * i, increment * i, increment * i);
    }
}
