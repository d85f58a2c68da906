/*
 * Robot-driven tests of editing in the text grid: typing and caret keys, mouse and multiple
 * selections, clipboard with undo and redo, selection painting, find, trimming, and inserting
 * elements with attributes. The shared helpers turn grid cells into screen points, drive the mouse
 * with java.awt.Robot, and read the selection count or the document XML on the event dispatch
 * thread through Gui.onEdt. DocumentTest builds on typed, cell, drag and xml. Screen positions
 * come from a fixed cell size of 7 by 16 pixels, so any change to the grid's cell size must be
 * made in cell and painted as well.
 */
package ralveria.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import org.jdom.output.XMLOutputter;
import org.junit.Test;

import ralveria.Gui;

public class EditingTest {

    /** Screen point in the middle of a grid cell; grid cells are 7 by 16 pixels. */
    static Point cell(final DocWindow dw, final int col, final int row) throws Exception {
        // The screen location is read through Gui.onEdt, so the component is queried on the event
        // dispatch thread.
        return (Point) Gui.onEdt(new Callable() {
            public Object call() {
                Point p = dw.getTextGrid().getLocationOnScreen();
                // The offset is the cell's corner plus half a cell (3, 8); for column 3, row 1
                // that is (24, 24) from the grid's top-left corner.
                p.translate(col * 7 + 3, row * 16 + 8);
                return p;
            }
        });
    }

    static void drag(Point from, Point to, boolean ctrl) throws Exception {
        Robot r = new Robot();
        // A 30 ms delay after each Robot event gives the grid time to handle each one in turn.
        r.setAutoDelay(30);
        // Control is held down for the whole gesture, so the drag adds a selection rather than
        // replacing the existing ones.
        if (ctrl) r.keyPress(KeyEvent.VK_CONTROL);
        r.mouseMove(from.x, from.y);
        r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // The pointer passes through the midpoint between press and release so that the grid sees
        // a drag; when from equals to, the gesture is a plain click that only moves the caret.
        r.mouseMove((from.x + to.x) / 2, (from.y + to.y) / 2);
        r.mouseMove(to.x, to.y);
        r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        if (ctrl) r.keyRelease(KeyEvent.VK_CONTROL);
        // Gui.sync runs after the release, so callers can inspect the grid state once the gesture
        // has been handled.
        Gui.sync();
    }

    static int selections(final DocWindow dw) throws Exception {
        return ((Integer) Gui.onEdt(new Callable() {
            public Object call() {
                TextGrid g = dw.getTextGrid();
                // The count is 0 whenever the grid reports no selection at all; otherwise it is
                // the size of the selection manager's list.
                return new Integer(g.isSelection() ? g.selectionManager.getSelections().size() : 0);
            }
        })).intValue();
    }

    static String xml(final DocWindow dw) throws Exception {
        return (String) Gui.onEdt(new Callable() {
            public Object call() throws Exception {
                // The grid's XML root is serialized with JDOM on the event dispatch thread, and
                // tests search the resulting string.
                return new XMLOutputter().outputString(dw.getTextGrid().getXmlRoot());
            }
        });
    }

    static DocWindow typed(String text) throws Exception {
        DocWindow dw = Gui.plainWindow();
        Gui.focus(dw);
        Gui.type(text);
        return dw;
    }

    @Test
    public void typingEnterDeleteAndCaretKeys() throws Exception {
        DocWindow dw = typed("abcd");
        Gui.key(KeyEvent.VK_HOME);
        Gui.key(KeyEvent.VK_RIGHT);
        Gui.key(KeyEvent.VK_DELETE);
        // Home then Right puts the caret after 'a', and Delete removes 'b'.
        Gui.expectText(dw, "acd");
        Gui.key(KeyEvent.VK_END);
        Gui.key(KeyEvent.VK_BACK_SPACE);
        Gui.expectText(dw, "ac");
        Gui.key(KeyEvent.VK_ENTER);
        Gui.type("xy");
        // The expected text after Enter, which is how Gui.text renders the break, includes a
        // middle line holding one space.
        Gui.expectText(dw, "ac\n \nxy");
        Gui.key(KeyEvent.VK_UP);
        // From the last row, Up then Shift+Delete is expected to remove the first two lines and
        // leave only "xy".
        Gui.key(KeyEvent.VK_DELETE, new int[] {KeyEvent.VK_SHIFT});
        Gui.expectText(dw, "xy");
    }

    @Test
    public void deleteOnTheLastCellOfAnEmptyDocumentDoesNothing() throws Exception {
        DocWindow dw = typed("");
        Gui.key(KeyEvent.VK_END);
        // Delete at the end of an empty document must not break the grid, which is shown by the
        // next typed character landing normally.
        Gui.key(KeyEvent.VK_DELETE);
        Gui.type("z");
        Gui.expectText(dw, "z");
    }

    @Test
    public void mouseSelectionsAreDeletedAndEscapeClearsThem() throws Exception {
        DocWindow dw = typed("hello big world");
        // Columns 0 to 6 cover "hello " and, with Control held, columns 10 to 15 cover "world",
        // which makes two separate selections.
        drag(cell(dw, 0, 0), cell(dw, 6, 0), false);
        drag(cell(dw, 10, 0), cell(dw, 15, 0), true);
        assertEquals(2, selections(dw));
        Gui.key(KeyEvent.VK_ESCAPE);
        assertEquals(0, selections(dw));
        drag(cell(dw, 0, 0), cell(dw, 6, 0), false);
        drag(cell(dw, 10, 0), cell(dw, 15, 0), true);
        // Backspace deletes both selections at once and leaves only the middle word.
        Gui.key(KeyEvent.VK_BACK_SPACE);
        Gui.expectText(dw, "big");
    }

    @Test
    public void aDragBelowTheLastRowSelectsToTheEnd() throws Exception {
        DocWindow dw = typed("all of it");
        // The target is three rows past the grid's last row, for a drag that ends below the text.
        Point below = cell(dw, 2, dw.getTextGrid().getRows() + 3);
        Gui.onEdt(new Callable() {
            public Object call() {
                return null;
            }
        });
        // The end point is kept at most 40 pixels below the grid's bottom edge, so the pointer
        // stays near the window, yet the selection must still reach the end of the text.
        drag(cell(dw, 0, 0), new Point(below.x, Math.min(below.y, dw.getTextGrid().getLocationOnScreen().y + dw.getTextGrid().getHeight() + 40)), false);
        Gui.key(KeyEvent.VK_DELETE);
        Gui.expectText(dw, "");
    }

    @Test
    public void cutCopyPasteUndoRedo() throws Exception {
        DocWindow dw = typed("one two");
        // Columns 0 to 3 select "one", which Ctrl+C copies and Ctrl+V pastes at the end of the
        // row.
        drag(cell(dw, 0, 0), cell(dw, 3, 0), false);
        Gui.ctrl(KeyEvent.VK_C);
        Gui.key(KeyEvent.VK_END);
        Gui.ctrl(KeyEvent.VK_V);
        Gui.expectText(dw, "one twoone");
        // Columns 4 to 7 now select "two", which Ctrl+X removes.
        drag(cell(dw, 4, 0), cell(dw, 7, 0), false);
        Gui.ctrl(KeyEvent.VK_X);
        Gui.expectText(dw, "one one");
        Gui.ctrl(KeyEvent.VK_Z);
        Gui.expectText(dw, "one twoone");
        // Ctrl+Shift+Z redoes the cut that Ctrl+Z undid.
        Gui.key(KeyEvent.VK_Z, new int[] {KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT});
        Gui.expectText(dw, "one one");
    }

    /** Whether the start of the grid row shows the yellow of a selection on screen. */
    static boolean painted(final DocWindow dw, int row) throws Exception {
        Point p = cell(dw, 0, row);
        // The capture starts at the top-left corner of the row's first cell and is 84 by 16
        // pixels, which is 12 cells of 7 pixels; one exactly yellow pixel in it is enough.
        int[] rgb = new Robot().createScreenCapture(new java.awt.Rectangle(p.x - 3, p.y - 8, 84, 16)).getRGB(0, 0, 84, 16, null, 0, 84);
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == java.awt.Color.YELLOW.getRGB()) return true;
        }
        return false;
    }

    @Test
    public void aSelectionIsPaintedOnItsOwnRow() throws Exception {
        final DocWindow dw = typed("one\ntwo");
        drag(cell(dw, 0, 1), cell(dw, 2, 1), false);
        assertEquals(1, selections(dw));
        Gui.onEdt(new Callable() {
            public Object call() {
                // The repaint is requested on the event dispatch thread, and the check polls
                // because painting happens later.
                dw.getTextGrid().repaint();
                return null;
            }
        });
        Gui.waitFor(new Callable() {
            public Object call() throws Exception {
                // The selected second row must show yellow while the first row must not, so a
                // selection drawn on the wrong row fails.
                return Boolean.valueOf(painted(dw, 1) && !painted(dw, 0));
            }
        });
    }

    @Test
    public void findSelectsEveryMatchAndBounceMovesBetweenThem() throws Exception {
        final DocWindow dw = typed("a cat, a hat, a mat");
        Gui.ctrl(KeyEvent.VK_F);
        Gui.waitGlass();
        // The search pattern is a regular expression matching "cat", "hat" and "mat", so three
        // selections are expected.
        Gui.type("[chm]at\n");
        Gui.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(selections(dw) == 3);
            }
        });
        Gui.focus(dw);
        int col = dw.getTextGrid().carrot.getColumn();
        Gui.ctrl(KeyEvent.VK_G);
        // Ctrl+G must move the caret to another match, and this shows as a changed column on the
        // single row.
        assertTrue(col != dw.getTextGrid().carrot.getColumn());
    }

    @Test
    public void trimLeftAndAutoindent() throws Exception {
        DocWindow dw = typed("      indented");
        Gui.key(KeyEvent.VK_HOME);
        // With the caret at the start of the row, Ctrl+L removes the row's leading blanks.
        Gui.ctrl(KeyEvent.VK_L);
        assertEquals("indented", Gui.text(dw).trim());
        assertTrue(Gui.text(dw).startsWith("indented") || Gui.text(dw).length() < "      indented".length());
        // The autoindent menu entry is only invoked here; nothing is asserted about its effect.
        Gui.menu(dw, new String[] {"Edit", "autoindent"});
    }

    @Test
    public void insertElementAsksForAttributesAndKeepsThemThroughCopyAndPaste() throws Exception {
        final DocWindow dw = Gui.modeWindow("latex");
        Gui.focus(dw);
        Gui.ctrl(KeyEvent.VK_P);
        Gui.waitGlass();
        // Ctrl+P asks for an element name and then for its attribute, and each answer is typed
        // after its own glass prompt.
        Gui.type("documentclass\n");
        Gui.waitGlass();
        Gui.type("article\n");
        Gui.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(xml(dw).contains("=\"article\""));
            }
        });
        // a double click on the tag edits its attributes
        Point tag = cell(dw, 0, 0);
        Robot r = new Robot();
        // Two press and release pairs at the tag's cell make the double click that opens the
        // attribute editor.
        r.mouseMove(tag.x, tag.y);
        r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Gui.waitGlass();
        // End puts the cursor after the current value, so typing "x" changes "article" to
        // "articlex".
        Gui.key(KeyEvent.VK_END);
        Gui.type("x\n");
        Gui.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(xml(dw).contains("=\"articlex\""));
            }
        });
        Gui.focus(dw);
        Gui.type("x");
        // After one more character is typed, the first four cells, which start with the tag, are
        // selected, copied and pasted at the row's end.
        drag(cell(dw, 0, 0), cell(dw, 3, 0), false);
        Gui.ctrl(KeyEvent.VK_C);
        Gui.key(KeyEvent.VK_END);
        Gui.ctrl(KeyEvent.VK_V);
        // Splitting with limit -1 keeps trailing empty parts, so length - 1 is the number of
        // "documentclass " occurrences; two means the pasted copy kept its attributes.
        assertEquals(xml(dw), 2, xml(dw).split("documentclass ", -1).length - 1);
    }
}
