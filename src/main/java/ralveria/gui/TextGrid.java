/*
 * Renders and edits a document held in a Texticle as a grid of fixed-size character cells, with
 * element tag marks drawn per cell and element labels drawn in a right margin. Keyboard and mouse
 * input drive three pieces of shared state: the Carrot (caret row and column), the
 * SelectionManager (a list of row/column ranges) and the Texticle itself. Document changes made by
 * the edit methods in this class go through editDoc, which wraps the Texticle edit in a
 * DelegEditation and hands it to the UndoManager, so undoing also restores the caret and, when
 * requested, the selections. Texticle mutation events trigger repaints of the changed cells, and
 * paint walks the clip's rows and columns drawing selection highlights, tag marks, text and margin
 * labels. Finder searches the Texticle with regular expressions and moves the caret to matches,
 * while copy and paste use the system clipboard with a private byte flavor plus plain text.
 */
package ralveria.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import ralveria.io.CannotReadException;
import ralveria.io.CannotWriteException;
import ralveria.io.IoFunctions;
import ralveria.schema.Element;
import ralveria.schema.ElementDescriptor;

public class TextGrid extends JPanel {
  /**
   * Per-package preference node; the show-blanks and show-linefeeds flags are read from it in the
   * constructor and written back by their setters, so they persist between runs.
   */
  private static Preferences prefs = Preferences.userNodeForPackage(
      TextGrid.class);
  private static Logger log = Logger.getLogger(TextGrid.class.getName());

  private boolean showBlanks;
  private boolean showLinefeeds;
  /**
   * Cell geometry: every character occupies one colWidth by rowHeight cell, so model-to-view
   * conversion is a plain multiplication by these values.
   */
  private Font textFont = new Font("monospaced", Font.PLAIN, 12);
  private Font elementFont = new Font("monospaced", Font.BOLD, 12);
  private int rowHeight = 16;
  private int colWidth = 7;
  private int cols = 120;
  private int textAscent = 10;
  /**
   * Vertical gap above the text inside a row: (16 - 10) / 2 = 3, so text baselines are drawn at
   * row top + 3 + 10 = row top + 13.
   */
  private int textDownset = (rowHeight - textAscent) /2;
  /**
   * Built during field initialization, before the constructor body runs, so the key bindings
   * installed by the Carrot constructor come before those installed later in the TextGrid
   * constructor.
   */
  Carrot carrot = new Carrot();
  /**
   * The margin starts 5 pixels right of the text area and is 20 columns (140 pixels) wide;
   * getPreferredSize adds this width to the text width.
   */
  private int rightMarginsLeftMargin = 5;
  private int rightMarginWidth = colWidth * 20;
  private final Color selectionColor = Color.YELLOW,
      selectionEndsColor = selectionColor.darker();

  UndoManager undoManager = new UndoManager();
  /**
   * Modifier used for shortcut keys: set in the constructor to Ctrl, or to Meta when the os.name
   * property contains "mac"; keyTyped also tests it to decide whether a typed key is a command or
   * a character.
   */
  private int mask;
  public static final String NAMESPACE = "http://ralveria/gui/TextBlanket";
  private ElementPrompter listPrompter;

  private final AbstractAction regexAction;

  public AbstractAction getRegexAction() {
    return regexAction;
  }
    /**
     * @return AbstractAction
     */
    public AbstractAction getMoveCursorNextHighlightAction() {
      return moveCursorNextHighlightAction;
    }

    /**
     * Cycles through the current selections in creation order via getNextSelection, moving the
     * caret to the start of each in turn; does nothing when there are no selections.
     */
    final AbstractAction moveCursorNextHighlightAction = new
        AbstractAction("bounce") {
          public void actionPerformed(ActionEvent e) {
            SelectionManager.Selection s = selectionManager.getNextSelection();
            if(s == null)
              return;
            Texticle.TextPoint sp = s.getStartPosition();
            carrot.moveTo(sp.getCol(), sp.getRow());
          }
    };

   /**
    * Wires the panel: focus logging, focus traversal keys disabled, display flags from
    * preferences, Texticle listeners, key bindings, the element-insert action, the
    * SelectionManager and the width tracking of the parent frame.
    */
   public TextGrid(JFrame parentFrame, final UserInterface ui) {
      ancestorFrame = parentFrame;
      this.ui = ui;
      addFocusListener(new FocusAdapter() {
        public void focusGained(FocusEvent e) {
          log.fine("I have gained focus");
        }

        public void focusLost(FocusEvent e) {
          log.fine("I have lost focus");
        }
      });

      // disable focus traversal keys so that tab etc. reach this component
      setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
          java.util.Collections.EMPTY_SET);
      // With the traversal key sets empty, Tab and Shift+Tab arrive as ordinary key events and can
      // reach the tab binding installed by the Carrot.
      setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
          java.util.Collections.EMPTY_SET);
      setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS,
          java.util.Collections.EMPTY_SET);

      setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
      showBlanks = prefs.getBoolean("ralveria.gui.textgrid.showblanks", false);
      showLinefeeds = prefs.getBoolean("ralveria.gui.textgrid.showlinefeeds",
          false);

      tagPainter.setPaintText(false);
      // Each Texticle mutation repaints only the changed range rather than the whole panel.
      texticle.addMutationListener(new Texticle.MutationListener() {
        public void textMutated(Texticle.MutationEvent me) {
          // Repaints the bounding box of the changed range joined with a strip at columns cols to
          // cols+10 on the same rows, which lies inside the right margin; e.g. cols=120 covers x
          // from 840 to 917, where the labels are drawn.
          Rectangle bounds = modelToView(me.getStartCol(), me.getStartRow(),
              me.getEndCol(), me.getEndRow()).getBounds();

          // hack: have a margin so rightmargin is repainted
          bounds = bounds.union( modelToView(cols, me.getStartRow(), cols+10,
                                             me.getEndRow()).getBounds());
          log.fine("textmuated, repainting "+bounds);
          repaint(bounds);
        }
      });
      texticle.addRowcountChangedListener(new Texticle.RowcountChangedListener() {
        public void rowCountChanged(Texticle.RowcountChangedEvent rce) {
          log.fine("rowcountchanged event=" + rce);
          // When the line count changes, the panel is resized to getPreferredSize, whose height is
          // rows * rowHeight, so an enclosing scroll pane sees the new extent.
          setSize(getPreferredSize());
        }
      });

      mask = KeyEvent.CTRL_MASK;
      // On Mac systems the Command key (Meta) replaces Ctrl for every shortcut installed below
      // with this mask.
      if(System.getProperty("os.name").toLowerCase().indexOf("mac") != -1)
        mask = KeyEvent.META_MASK;
      addKeyListener(myKeyListener);
      listPrompter = new ElementPrompter(parentFrame, "insert");

      // insert mode
      final AbstractAction plusAction = new AbstractAction("plus") {
        public void actionPerformed(ActionEvent e) {
          // The prompt and ed.createElement run on a new thread so the event dispatch thread is
          // not held while the user chooses; the document edit is then queued back onto the event
          // thread with invokeLater.
          new Thread(new Runnable() {
            public void run() {
              final ElementDescriptor ed = listPrompter.
                  showAndGetElementDescriptor(
                      esm.getElementDescriptors());
              // A null descriptor means the prompt was dismissed without a choice, so nothing is
              // inserted.
              if(ed == null)
                return;
              try {
                final Element el1 = ed.createElement(ancestorFrame);
                SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    // Simple elements occupy a single cell and go through insert; other elements
                    // wrap the selections, or the caret cell when there is none, through plus.
                    if(ed.isSimpleElement())
                      insert(el1);
                    else
                      plus(el1);
                  }
                });
              }
              catch(CreateCancelledException e1) {
                log.info("create cancelled");
              }
            }
          }).start();
        }
      };

      // This replaces the Ctrl/Meta+P binding to moveUp that the Carrot installed during field
      // initialization, since both share one InputMap entry and this call runs later.
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_P, mask), plusAction);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
                    plusAction);
      // Created after the key bindings above, so its escape-handling key listener is added after
      // myKeyListener; its mouse listener is registered on this panel in its own constructor.
      selectionManager = new SelectionManager();

      // todo implement elementaction scheme instead
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask), copyAction);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_X, mask), cutAction);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_V, mask), pasteAction);

      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_COPY, 0), copyAction);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_CUT, 0), cutAction);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_PASTE, 0), pasteAction);

      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_L, mask), trimLeftAction);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask), undoAction);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                                           mask | InputEvent.SHIFT_MASK), redoAction);

      regexAction= new RegexSelectAction(this,
                                                         "regexFind",
                                                         parentFrame,ui);
      addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          // A double click opens the editor of the element at the clicked cell; the editor runs on
          // a new thread and a cancelled edit is ignored.
          if(e.getClickCount() == 2) {
            Texticle.TextPoint pos = viewToModel(e.getPoint());
            final Element el = texticle.getElementAtPosition(pos.row, pos.col);
            if(el == null)
              return;
            new Thread(new Runnable() {
              public void run() {
                try {
                  el.editElement(ancestorFrame);
                }
                catch(EditCancelledException e1) {
                  ;
                }
              }
            }).start();
          }
        }
      });

      // set width initially and on resize events
      parentFrame.addComponentListener(
          new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
              // Keeps the column count in step with the parent frame's width each time the frame
              // is resized.
              if(e.getID() == ComponentEvent.COMPONENT_RESIZED) {
                Component source = e.getComponent();
                setWidth(source.getWidth());
              }
            }
          });
      // Sets the initial column count from the frame's width at construction time.
      setWidth(parentFrame.getWidth());
    }

    /**
     * sets up the number of columns based on the parent width pixels
     */
    private void setWidth(int widthPixels) {
      // Example: a 1000 pixel wide frame gives 1000 / 7 = 142 columns, minus the 20 columns
      // reserved for the right margin, so 122 columns; the result is never below 10.
      int cols = widthPixels / colWidth;
      // account for margin
      cols -= 20;
      if(cols < 10)
        cols = 10;
      log.info("set cols=" + cols + " wp=" + widthPixels);
      this.cols = cols;
      // The Texticle is told the new width too, so its row layout and this grid's column count
      // stay equal.
      texticle.setCols(cols);
      repaint();
    }

    /**
     * Creates one FindPane on first use and reuses it afterwards, showing it at the caret's
     * character offset.
     */
    AbstractAction findAction = new AbstractAction("find...") {
      FindPane fp;
      public void actionPerformed(ActionEvent e) {
        if(fp == null)
          fp = new FindPane(TextGrid.this);
        fp.show(TextGrid.this, carrot.getOffset());
      }
    };
    public AbstractAction getFindAction() {
      return findAction;
    }


    public AbstractAction getUndoAction() {
      return undoAction;
    }

    public AbstractAction getRedoAction() {
      return redoAction;
    }

    public AbstractAction getPasteAction() {
      return pasteAction;
    }

    public AbstractAction getCopyAction() {
      return copyAction;
    }

    public AbstractAction getCutAction() {
      return cutAction;
    }

    public AbstractAction getTrimLeftAction() {
      return trimLeftAction;
    }

    /**
     * @return AbstractAction
     */
    public AbstractAction getAutoIndentAction() {
      return autoIndentAction;
    }
    private AbstractAction autoIndentAction =
        new AbstractAction("autoindent") {
      public void actionPerformed(ActionEvent e) {
        // With selections, each selected range is auto-formatted and the selections are cleared;
        // without, the whole document from the first to the last text point is formatted.
        try {
          if(isSelection()) {
            List l = selectionManager.getSelections();
            for(Iterator iterator = l.iterator(); iterator.hasNext(); ) {
              SelectionManager.Selection s = (SelectionManager.Selection)
                                             iterator.next();
              editDoc(texticle.autoFormat(s.getStartPosition(),
                                          s.getEndPosition()));
            }
            // Cleared after the loop, so every editDoc in the loop records the same selection
            // state for undo.
            selectionManager.clearSelection();
          }
          else {
            Texticle.TextPoint first = texticle.getFirstTextPoint();
            Texticle.TextPoint last = texticle.getLastTextPoint();
            log.fine("first=" + first + " last=" + last);
            editDoc(texticle.autoFormat(first,
                                        last));
          }
        }
        catch(CannotEditException e1) {
          log.warning("couldn't edit: " + e1.getMessage());
        }
      }
    };

    private AbstractAction trimLeftAction = new AbstractAction("trim left") {
      public void actionPerformed(ActionEvent e) {
        try {
          // With selections, each range is trimmed with a fixed 4 as the first argument; without,
          // the caret column and the caret point are passed with a null end point.
          if(isSelection()) {
            List l = selectionManager.getSelections();
            for(Iterator iterator = l.iterator(); iterator.hasNext(); ) {
              SelectionManager.Selection s = (SelectionManager.Selection)
                                             iterator.next();
              editDoc(texticle.trimLeft(4, s.getStartPosition(),
                                        s.getEndPosition()));
            }
            selectionManager.clearSelection();
          }
          else {
            // use carrot position
            Texticle.TextPoint pos = carrot.getPosition();
            editDoc(texticle.trimLeft(carrot.getColumn(), pos, null));
          }
        }
        catch(CannotEditException e1) {
          log.warning("couldn't edit: " + e1.getMessage());
        }
      }
    };
    private AbstractAction pasteAction =
        new AbstractAction("paste", IoFunctions.getInstance().getIcon("Paste16.gif")) {
      public void actionPerformed(ActionEvent e) {
        paste();
      }
    };
    private AbstractAction cutAction = new AbstractAction("cut", IoFunctions.
        getInstance().getIcon("Cut16.gif")) {
      public void actionPerformed(ActionEvent e) {
        // Cut and copy do nothing unless a selection exists; cut copies first and then deletes the
        // selected ranges.
        if(!isSelection()) {
          return;
        }
        copy();
        deleteSelection();
      }
    };
    private AbstractAction copyAction =
        new AbstractAction("copy",IoFunctions.getInstance().getIcon("Copy16.gif")) {
      public void actionPerformed(ActionEvent e) {
        if(!isSelection()) {
          return;
        }
        copy();
      }
    };
    private AbstractAction undoAction =
        new AbstractAction("undo", IoFunctions.getInstance().getIcon("Undo16.gif")) {
      public void actionPerformed(ActionEvent e) {
        try {
          // Undo and redo failures are only logged, leaving the document and caret as they were.
          undoManager.undoLast();
        }
        catch(CannotUndoItException e1) {
          log.warning("counldn't undo: " + e1);
        }
      }
    };
    private AbstractAction redoAction =
        new AbstractAction("redo",IoFunctions.getInstance().getIcon("Redo16.gif")) {
      public void actionPerformed(ActionEvent e) {
        try {
          undoManager.redoFirst();
        }
        catch(CannotEditException e1) {
          log.warning("counldn't redo: " + e1);
        }
      }
    };

    /**
     * Frame used as parent for element dialogs
     */
    private JFrame ancestorFrame;
    private final UserInterface ui;

    public Point modelToView(int col,
                           int row) {
     // Converts a cell to the pixel position of its top left corner, e.g. column 4, row 3 gives
     // (28, 48).
     return new Point(col * colWidth, row * rowHeight);
  }

  private Rectangle modelToViewCell(int col,
                           int row) {
    Point p = modelToView(col,row);
    return new Rectangle(p.x,p.y,colWidth,rowHeight);
 }


  /**
   * Returns the pixel area covered from cell (col,row) to cell (endCol,endRow): a single union box
   * on one row, otherwise the head of the first row, full middle rows and the start of the last
   * row.
   */
  public Shape modelToView(int col, int row, int endCol, int endRow) {
    Rectangle selStartR = modelToViewCell(col, row);
    log.fine("adding box=" + selStartR);
    Rectangle selEndR = modelToViewCell(endCol, endRow);

    if(row == endRow) {
      // On one row the result spans from the start cell through the end cell inclusive, one column
      // more than the selection itself covers.
      return selStartR.union(selEndR);
    }

    Rectangle headTangle = new Rectangle(selStartR);
    // Example with cols=120, start (3,1) and end (5,3): head is x 21, y 16, width 117*7=819; tail
    // is x 0, y 48, width 35; the middle band is y 32, height 16, width 840.
    headTangle.width = (cols - col) * colWidth;
    Area selectionArea = new Area(headTangle);

    Rectangle tailTangle = new Rectangle(selEndR);
    tailTangle.x = 0;
    tailTangle.width = endCol * colWidth;
    selectionArea.add(new Area(tailTangle));

    Rectangle mainTangle = headTangle.union(tailTangle);
    mainTangle.x = 0;
    mainTangle.y = headTangle.y + headTangle.height;
    // The middle band runs from the bottom of the head row to the top of the tail row, so it has
    // zero height when the two rows are adjacent.
    mainTangle.height = tailTangle.y - mainTangle.y;
    mainTangle.width = cols * colWidth;
    selectionArea.add(new Area(mainTangle));
    return selectionArea;
 }


  /**
   * Clears the clip to white, converts the clip bounds to a cell range and delegates to paint.
   */
  public void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    g2.setFont(getFont());
    Rectangle r = g.getClipBounds();
    g2.setColor(Color.WHITE);
    g2.fill(r);

    int startRow = (int) Math.floor(r.getY() / rowHeight);
    int startCol = (int) Math.floor(r.getX() / colWidth);
    // Example: a clip with y=40 and height 20 gives startRow floor(40/16)=2 and endRow
    // ceil(60/16)=4, so rows 2 to 5 are passed on; paint clamps the end to getRows().
    int endRow = (int)Math.ceil((r.getHeight() + r.getY()) / rowHeight);
    int endCol = (int)Math.ceil(( r.getWidth() + r.getX()) / colWidth);
    paint(g2, startCol, startRow, endCol, endRow + 1);
  }

  private void setAncestorFrame(AncestorEvent event) {
    // Walks up the parent chain from the event's ancestor parent and keeps the first JFrame found;
    // if none is found the previous ancestorFrame stays and a warning is logged.
    Container c = event.getAncestorParent();
    do {
      if(c instanceof JFrame) {
        ancestorFrame = (JFrame)c;
        break;
      }
      c = c.getParent();
    }
    while(c != null);
    if(c == null)
      log.warning("cannot find ancestor frame");
  }

  /**
   *
   * @param p position component-relative
   * @return TextPoint containing x,y
   */
  public Texticle.TextPoint viewToModel(Point p) {
    // Clamps the point to the text area, then to valid cells; the clamping writes into the
    // caller's Point. Example: (30, 50) gives column 4, row 3.
    if(p.x > getW()) {
      p.x = getW();
    }
    if(p.y > getH()) {
      p.y = getH();
    }
    int x = p.x / colWidth;
    int y = p.y / rowHeight;
    if(x >= cols)
      x = cols - 1;
    else if(x < 0)
      x = 0;
    // Rows are clamped to the document's line count, so clicks below the last line land on the
    // last line.
    if(y >= getRows())
      y = getRows() - 1;
    else if(y < 0)
      y = 0;
    return texticle.getTextPoint(y, x);
  }

  /**
   * Paints rows startRow to endRow and columns startCol to endCol: per cell the selection fill and
   * end marks, tag marks and simple element characters, then the row text, then margin labels and
   * the caret.
   */
  protected void paint(Graphics2D g2, int startCol, int startRow, int endCol,
                       int endRow) {
    // Rows past the document are not painted; both bounds are clamped to the line count.
    if(endRow > getRows())
      endRow = getRows();
    if(startRow > getRows())
      startRow = getRows();
    int xa = startCol * colWidth;
    int ya = startRow * rowHeight;
    Rectangle clip = g2.getClipBounds();
    int y = ya;
    int row = startRow;
    int firstCol = startCol;
    int lastCol = endCol;
    // Columns past the text area are excluded from cell painting; that area belongs to the margin.
    if(endCol > cols)
      lastCol = cols;
    if(startCol > cols)
      firstCol = cols;

    // The Texticle supplies the rows between the two text points; the loop also stops once row
    // reaches getRows().
    Iterator iterator = texticle.getRowIterator(getPosition(firstCol, startRow),
                                                getPosition(lastCol, endRow));
    while(row < getRows() && iterator.hasNext()) {
      Texticle.Row r = (Texticle.Row) iterator.next();
      // A new cell rectangle starts at the clip's first column for each row and moves right one
      // column per cell.
      Rectangle cellRect = new Rectangle(xa, y, colWidth, rowHeight);
      g2.setFont(elementFont);
      for(int col = firstCol; col < lastCol; col++) {
        // Selected cells get a yellow fill; a darker bracket is drawn on the left edge where the
        // previous cell is not in the same selection and on the right edge where the next cell is
        // not.
        if(selectionManager.isSelected(row, col)) {
            g2.setColor(selectionColor);
            g2.fill(cellRect);
            Texticle.TextPoint tp = getPosition(col, row);
            // if first or last selected cell, then draw ends
            Texticle.TextPoint prevPoint = tp.previousPoint();
            int serifWidth = 3;
            // A null previous point marks the document start, which always ends a selection on its
            // left side.
            if(prevPoint == null ||
               !selectionManager.sameSelection(prevPoint,
                                               tp)) {
              g2.setColor(selectionEndsColor);
              // draw the endpoint
              g2.drawLine(cellRect.x, cellRect.y, cellRect.x,
                          cellRect.y + cellRect.height);
              // draw the top blob
              g2.drawLine(cellRect.x, cellRect.y, cellRect.x + serifWidth,
                          cellRect.y);
              // draw the bottom blob
              g2.drawLine(cellRect.x,
                          cellRect.y + cellRect.height,
                          cellRect.x + serifWidth,
                          cellRect.y + cellRect.height);
            }
            // same check and color, but opposite position
            Texticle.TextPoint nextPoint = tp.nextPoint();
            if(nextPoint == null ||
               !selectionManager.sameSelection(nextPoint,
                                               tp)) {
              g2.setColor(selectionEndsColor);

              g2.drawLine(cellRect.x+cellRect.width, cellRect.y,
                          cellRect.x+cellRect.width,
                          cellRect.y + cellRect.height);
              // draw the top blob
              g2.drawLine(cellRect.x+cellRect.width-serifWidth, cellRect.y,
                          cellRect.x + cellRect.width,
                          cellRect.y);
              // draw the bottom blob
              g2.drawLine(cellRect.x+cellRect.width - serifWidth,
                          cellRect.y + cellRect.height,
                          cellRect.x+cellRect.width,
                          cellRect.y + cellRect.height);
            }
          }
          // Tag marks for elements opening and closing at this cell are painted into the cell
          // rectangle by the TagPainter.
          Collection openTagEds = r.getOpenElementDescriptors(col);
          Collection closeTags = r.getCloseElementDescriptors(col);
          // paint tag marks according to whether it's open, closed or both
          tagPainter.paintTags(g2, cellRect, openTagEds, closeTags);
          ElementDescriptor simpleElementDescriptor = r.getSimpleElementDescriptor(col);
          // A simple element is shown as its own character in its descriptor's color, drawn on the
          // same baseline as the text.
          if(simpleElementDescriptor != null) {
            g2.setColor(simpleElementDescriptor.getColor());
            g2.drawString(String.valueOf(simpleElementDescriptor.getCharacter()),
                          cellRect.x,
                          cellRect.y + textDownset + textAscent);
          }
          cellRect.x += colWidth;
        }
        g2.setFont(textFont);
        // Character codes map to display characters: 0 is an empty cell (underscore when
        // showBlanks), newline is a backslash when showLinefeeds, tab and negative codes are
        // spaces, others are drawn as themselves.
        int[] chars = r.getCharacters();
        StringBuffer sb = new StringBuffer(chars.length);

        for(int i = 0; i < chars.length; i++) {
          int aChar = chars[i];
          if(aChar == 0) {
            sb.append(showBlanks ? '_' : ' ');
          }
          else if(aChar == '\n') {
            sb.append(showLinefeeds ? '\\' : ' ');
          }
          else if(aChar == '\t' || aChar < 0)
            sb.append(' ');
          else
            sb.append((char)aChar);
        }
        g2.setColor(Color.BLACK);
        // The whole row's text is drawn as one string starting at the clip's first column; the
        // monospaced font keeps each character in its cell.
        g2.drawString(sb.toString(), xa, y + textDownset + textAscent);
        // Margin labels are drawn only when the clip reaches past the text area; the label box is
        // cleared to white before drawing.
        if(endCol > cols) {
          Collection tagStrings = r.getElementDescriptors();
          Rectangle marginLabelSpace = new Rectangle(getW() + rightMarginsLeftMargin,
              y, rightMarginWidth - rightMarginsLeftMargin, rowHeight);
          g2.setColor(Color.WHITE);
          g2.fill(marginLabelSpace);
          if(tagStrings.size() > 0) {
            g2.setColor(Color.BLACK);
            // paint the tag labels in the right margin
            if(log.isLoggable(Level.FINER))
              log.finer("painting labels at y=" + y + " row=" + row);
            tagPainter.paintLabels(g2, marginLabelSpace,
                                   tagStrings);
          }
        }
        y += rowHeight;
        row++;
      }
      // The caret is painted only when its whole rectangle lies inside the clip; carrotMoved
      // repaints exactly that rectangle whenever the caret moves.
      if(clip.contains(carrot.getBounds())) {
        carrot.paint(g2);
      }
    }

    /**
     * Configured in the constructor not to paint text, so it draws only tag marks and labels.
     */
    TagPainter tagPainter = new TagPainter(Color.white,
                                           false);
    /**
     * Created with the default 120 columns, since cols is initialized earlier in the class;
     * setWidth later passes the real column count.
     */
    Texticle texticle = new Texticle(getCols());

    public Dimension getPreferredSize() {
      // Width is the text area plus the 140 pixel margin; height is one row height per document
      // line.
      return new Dimension(getW() + rightMarginWidth, getH());

     }

    public boolean isShowLinefeeds() {
      return showLinefeeds;
    }

    public void setShowLinefeeds(boolean showLinefeeds) {
      this.showLinefeeds = showLinefeeds;
      repaint();
      // The new flag takes effect on the next repaint and is stored under the same key the
      // constructor reads.
      prefs.putBoolean("ralveria.gui.textgrid.showlinefeeds",
                       showLinefeeds);
    }

    public boolean isShowBlanks() {
      return showBlanks;
    }

    public void setShowBlanks(boolean showBlanks) {
      this.showBlanks = showBlanks;
      repaint();
      prefs.putBoolean("ralveria.gui.textgrid.showblanks", showBlanks);
    }

    public static void main(String[] args) {
      JFrame jf = new JFrame();
      JPanel jp = new JPanel();
      jf.getContentPane().add(jp);
      jp.setLayout(new BorderLayout());
      // Stand-alone run with a null UserInterface, placing the grid inside a scroll pane;
      // getLinesToMove needs that viewport parent.
      TextGrid tg = new TextGrid(jf,null);
      JScrollPane jsp = new JScrollPane(tg);
      jp.add(jsp);
      jf.setSize(500,500);
      jf.show();
    }

    public int getCols() {
      return cols;
    }

    public int getRows() {
      // Falls back to 10 rows while texticle is still unassigned, which lasts until its field
      // initializer runs.
      return texticle == null ? 10 : texticle.getLineCount();
    }

    public int getW() {
      return getCols() * colWidth;
    }

    public int getH() {
      return getRows() * rowHeight;
    }

    public Collection getElementDescriptors() {
      return esm.getElementDescriptors();
    }

    public int getDocumentLength() {
      return texticle.getCharacterCount();
    }

    /**
     * insert the root element and all the elements beneath it.
     */
    public void insertXml(InputStream xmlStream) throws CannotReadException {
      try {
        SAXBuilder builder = new SAXBuilder();
        // The parser is configured to resolve neither external general nor external parameter
        // entities and not to load an external DTD, so only the stream's own content is read.
        builder.setFeature(
            "http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature(
            "http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature(
            "http://apache.org/xml/features/nonvalidating/load-external-dtd",
            false);
        Document d = builder.build(xmlStream);
        org.jdom.Element tscapeDocJdomRoot = d.getRootElement();
        insertXml(tscapeDocJdomRoot, true);
      }
      catch(JDOMException e) {
        log.log(Level.WARNING, "JDOMException", e);
        // Parse and I/O failures are logged and rethrown as CannotReadException with a short
        // message.
        throw new CannotReadException("invalid document");
      }
      catch(IOException e) {
        log.log(Level.WARNING, "IOException", e);
        throw new CannotReadException("I/O error");
      }
    }

    /**
     * inserts all elements contained in the
     * root element
     *
     * @param root
     * @param collapseAdjacentEquivalentElements not used
     * @throws CannotReadException
     */
    public void insertXml(org.jdom.Element root,
                          boolean collapseAdjacentEquivalentElements) throws
        CannotReadException {
      try {
        // start from the beginning, inserting elements
        editDoc(texticle.insertXml(this, getPosition(0, 0),
                                   root));
      }
      catch(CannotEditException e) {
        log.log(Level.WARNING, "CannotEditException", e);
        throw new CannotReadException(e.getMessage());
      }
    }

    public void insertXml(org.jdom.Element root) throws CannotReadException {
      insertXml(root, true);
    }

    public org.jdom.Element getXmlRoot() throws CannotWriteException {
      // Serializes from cell (0,0) to column cols of the last row, one past the last column, so
      // the last row is included in full.
      return texticle.getXmlRoot(esm.getRootElement(), getPosition(0, 0)
                                 , getPosition(cols, getRows() - 1));
    }

    private Texticle.TextPoint getPosition(int col, int row) {
      return texticle.getTextPoint(row, col);
    }

    public void saveContent(File f) throws CannotWriteException {
      texticle.saveContent(f, getPosition(0, 0),
                           getPosition(cols, getRows() - 1));
    }

    public void insertTscapeFileContentAtCaret(File tscapeFile) throws
        CannotReadException {
      insertTscapeFileContent(tscapeFile, carrot.getColumn(),carrot.getRow());
    }

    public void insertTscapeFileContent(File tscapeFile, int col, int row)
    throws CannotReadException {
      try {
        // Inserts the file's content at the given cell as one undoable edit, then revalidates so
        // the enclosing layout picks up a changed size.
        editDoc(texticle.insertTscapeFileContent(tscapeFile,
                                     this,
                                     row,
                                     col));
        revalidate();
      }
      catch(CannotEditException e) {
        log.log(Level.WARNING, "CannotEditException", e);
        throw new CannotReadException(e.getMessage());
      }
    }

    public void clearUndoHistory() {
      undoManager.reset();
    }

    /**
     * Gets the content of the document as text
     */
    public String getText() {
      return texticle.getText(true, true);
    }

    public boolean isSelection() {
      return selectionManager.isSelection();
    }

    public Action getDeleteRowsAction() {
      return deleteRowsAction;
    }

    Action deleteRowsAction = new AbstractAction("delete rows") {
      public void actionPerformed(ActionEvent e) {
        try {
          // With selections, deletes the rows spanned by each one, in descending order of end;
          // without, deletes only the caret row.
          if(selectionManager.isSelection()) {
            boolean first = true;
            Collection l = selectionManager.
                getSelectionsDescOrderOfEnd();
            for(Iterator iterator = l.iterator(); iterator.hasNext(); ) {
              SelectionManager.Selection sl = (SelectionManager.Selection)iterator.next();
              // Only the first edit of the batch stores the selection state, so undoing back
              // through the whole batch ends by restoring the selections as they were before it.
              editDoc(texticle.deleteRows(sl.getStartPosition().row,
                                          sl.getEndPosition().row), first);

              first = false;
            }
            selectionManager.clearSelection();
          }
          else {
            int startRow = carrot.getRow();

            editDoc(texticle.deleteRows(startRow, startRow));
          }
        }
        catch(CannotEditException e1) {
          log.log(Level.WARNING, "couldn't delete", e1);
        }
      }
    };

    public void setRootElementDescriptor(ElementDescriptor rootEd) {
      esm.setRootElementDescriptor(rootEd);
    }

    public void setElementDescriptors(Collection elementDescriptors) {
      esm.setElementDescriptors(elementDescriptors);
      fireElementDescriptorsChanged();
    }

    public void addElementDescriptors(Collection elementDescriptors) {
      esm.addElementDescriptors(elementDescriptors);
      fireElementDescriptorsChanged();
    }
     /**
      * Returns a new Finder each time, so each caller has its own matcher and wrap state.
      */
     public Finder getFinder() {
      return new Finder();
    }
    /**
     * Searches the Texticle with a regular expression and moves the caret to matches;
     * highlightInstance starts a search and highlightNext continues it.
     */
    public class Finder {
      public class InvalidSearchException extends Exception {
        public InvalidSearchException(String message) {
          super(message);
        }
      }
      public boolean highlightInstance(String isearch, int startOff, boolean backwards) throws InvalidSearchException {
        try {
          // convert non-regex to regex if necessary
          if(isearch.indexOf('r') != 0) {
            log.fine("not regex");
            // A search not starting with 'r' is escaped into a literal pattern; the leading 'r' of
            // a regex is dropped.
            isearch = convertRegexNonRegex(isearch);
          } else {
            isearch = isearch.substring(1);
          }
          Pattern p = Pattern.compile(isearch);

          log.fine("searchtext=" + isearch);
          // The Texticle is passed as the matcher's CharSequence, so match offsets are character
          // offsets into the document, turned back into cells with getTextPoint.
          m = p.matcher(texticle);

          return highlightNext(backwards, startOff);
        }
        catch(PatternSyntaxException e) {
          // A malformed pattern is reported to the caller as InvalidSearchException; any other
          // failure is logged and reported as no match.
          throw new InvalidSearchException("invalid pattern");
        }
        catch(Exception e) {
          log.log(Level.WARNING, e.toString(), e);
          return false;
        }
      }

      /**
       * Prefixes every escapable character with a backslash so the text matches literally, e.g.
       * "a.b" becomes "a\.b"; when nothing was escaped the original string is returned.
       */
      private final String convertRegexNonRegex(String regex) {
        char[] cahrs = regex.toCharArray();
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < cahrs.length; i++) {
          char cahr = cahrs[i];
          for(int j = 0; j < escapables.length; j++) {
            char escapable = escapables[j];
            if(cahr == escapable) {
              sb.append('\\');
              break;
            }
          }
          sb.append(cahr);
        }
        if(sb.length() == regex.length())
          return regex;
        return sb.toString();
      }
      /**
       * Escaping a character that needs none is harmless, since java.util.regex reads a backslash
       * before a non-alphabetic character as that character literally.
       */
      final char[] escapables = new char[] {
          '\\',
          '[',
          ']',
          '(',
          ')',
          '^',
          '|',
          '&',
          '?',
          '{',
          '}',
          '$',
          '+',
          ',',
          ':',
          '-',
          '<',
          '>',
          '=',
          '!',
          '.',
          '*',

      };
      /**
       * Matcher shared by highlightInstance and highlightNext; null until a search starts and
       * again after reset.
       */
      private Matcher m;
      private boolean wrapped = false;

      public boolean highlightNext(boolean backwards) {
        return highlightNext(backwards, -1);
      }

      public boolean highlightNext(boolean backwards, int start) {
        try {
          //@todo add backwards support
          if(m == null) {
            log.warning("ignoring highlight next as m is null");
            return false;
          }

          // With start -1 the search continues after the previous match; otherwise find(start)
          // resets the matcher and searches from that offset.
          boolean found = start == -1 ? m.find() : m.find(start);

          if(found) {
            wrapped = false;
            int startOff = m.start();
            // get equivalent position
            Texticle.TextPoint startPoint = texticle.getTextPoint(startOff);
            carrot.moveTo(startPoint.col,startPoint.row);
            return true;
          }
          else {
            // On a miss the matcher is reset and the search retried once from the document start;
            // a second miss with wrapped set returns false, and any hit clears wrapped.
            if(wrapped)
              return false;
            wrapped = true;
            m.reset();
            return highlightNext(backwards);
          }
        }
        catch(Exception e) {
          log.log(Level.WARNING, e.toString(), e);
          return false;
        }
      }

      /**
       * Drops the matcher, so highlightNext returns false until a new highlightInstance, and
       * clears all selections.
       */
      public void reset() {
        m = null;
        selectionManager.clearSelection();
      }
    }

  /**
   * Caret state and movement: holds the row and column, binds movement keys, repaints old and new
   * caret areas, scrolls the caret into view and notifies CarrotListeners after each move.
   */
  class Carrot {
    private List listeners = new LinkedList();
      public void addListener(CarrotListener cl) {
        listeners.add(cl);
      }
      public void removeListener(CarrotListener cl) {
        listeners.remove(cl);
      }

      /**
       * Listeners are called in the order they were added, with the position before and after the
       * move.
       */
      private void fireMovement(Texticle.TextPoint oldPosition, Texticle.TextPoint newPosition) {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
          CarrotListener carrotListener = (CarrotListener) iterator.next();
          carrotListener.carrotMoved(oldPosition,newPosition);
        }
      }

      /**
       * Caret cell: row counts document lines from 0 and column runs from 0 to cols - 1.
       */
      int column = 0;
    int row = 0;
    private Action moveRight = new AbstractAction("right") {
      public void actionPerformed(ActionEvent e) {
        advance();
      }

    };

      public String toString() {
        return "carrot row="+getRow()+" col="+getColumn();
      }

      /**
       * Captures the old position before moving so carrotMoved can repaint the cell the caret
       * left.
       */
      private void advance() {
        Texticle.TextPoint bounds = getPosition();
        advanceTheCarrot();
        carrotMoved(bounds);
      }

      /**
       * Advances the carrot without repainting
       */
      private void advanceTheCarrot() {
        // Moves one column right and wraps to column 0 of the next row at the right edge; e.g.
        // with cols=120, column 119 on row 2 becomes column 0 on row 3. At the last cell nothing
        // moves.
        if(column + 1 < cols)
          column++;
        else if(row + 1 < getRows()) {
          column = 0;
          row++;
        }
        else if(log.isLoggable(Level.FINE))
          log.fine("cannot moveTo carrot right as at end of doc");
      }

      private Action moveDown = new AbstractAction("down") {
        public void actionPerformed(ActionEvent e) {
          Texticle.TextPoint bounds = getPosition();
          // Down and up keep the column and stop at the last and first lines.
          if(row + 1 < getRows())
            row++;
          else if(log.isLoggable(Level.FINE))
            log.fine("cannot moveTo carrot down as on last line");
          carrotMoved(bounds);
        }
      };
      private Action moveUp = new AbstractAction("up") {
        public void actionPerformed(ActionEvent e) {
          Texticle.TextPoint bounds = getPosition();
          if(row > 0)
            row--;
          else if(log.isLoggable(Level.FINE))
            log.fine("cannot moveTo carrot up as on first line");
          carrotMoved(bounds);
        }
      };
      private Action moveLeft = new AbstractAction("left") {
        public void actionPerformed(ActionEvent e) {
          retreat();
        }
      };

      /**
       * Moves one column left, wrapping to the last column of the previous row from column 0; at
       * (0,0) nothing moves.
       */
      private void retreat() {
        Texticle.TextPoint bounds = getPosition();
        if(column > 0)
          column--;
        else if(row > 0) {
          row--;
          column = cols - 1;
        }
        else if(log.isLoggable(Level.FINE))
          log.fine("cannot moveTo carrot left as at start of doc");
        carrotMoved(bounds);
      }

      private Action moveEol = new AbstractAction("eol") {
        public void actionPerformed(ActionEvent e) {
          Texticle.TextPoint bounds = getPosition();
          // Goes one past the last character of the row, e.g. a last character at column 9 puts
          // the caret at 10; an empty row puts it at the last column, and a full row stays on its
          // last column.
          column = texticle.getLastCharCol(row);
          // -1 is no characters on this line
          if(column == -1)
            column = cols - 1;
          else if(column < cols - 1)
            column++;
          carrotMoved(bounds);
        }
      };
      private Action enteraction = new AbstractAction("enteraction") {
        public void actionPerformed(ActionEvent e) {
          try {
            Texticle.TextPoint bounds = getPosition();
            // Inserts a line break at the caret and moves the caret to the end point reported by
            // the insert result.
            Texticle.InsertCrIcle docEdit = texticle.insertCr(getRow(), getColumn());

            // make sure you evaluate the editation first:
            editDoc(docEdit.getEditation());
            row = docEdit.getEndRow();
            column = docEdit.getEndCol();
            carrotMoved(bounds);
          }
          catch(CannotEditException e1) {
            log.log(Level.WARNING, "CannotEditException", e1);
          }
        }
      };

      private Texticle.TextPoint getPosition() {
        return texticle.getTextPoint(getRow(), getColumn());
      }

      private Action tab = new AbstractAction("tab") {
        public void actionPerformed(ActionEvent e) {
          if(log.isLoggable(Level.FINE))
            log.fine("tab action");
          Texticle.TextPoint bounds = getPosition();
          // Moves four columns right, clamped to the last column; e.g. with cols=120, column 118
          // becomes 119.
          if(column + 4 < cols)
            column += 4;
          else
            column = cols - 1;
          carrotMoved(bounds);
        }
      };
      private Action moveSol = new AbstractAction("sol") {
        public void actionPerformed(ActionEvent e) {
          Texticle.TextPoint bounds = getPosition();
          // Goes to the row's first character, or column 0 when the row has none.
          column = texticle.getFirstCharCol(row);
          // -1 is no characters on this line
          if(column == -1)
            column = 0;
          carrotMoved(bounds);
        }
      };
      private Action moveEnd = new AbstractAction("end") {
        public void actionPerformed(ActionEvent e) {
          Texticle.TextPoint bounds = getPosition();
          // Goes one past the document's last character, staying on it when it sits in the last
          // column; an empty document sends the caret to the last cell.
          Texticle.TextPoint p = texticle.getLastCharacterPosition();
          if(p == null) {
            log.info("no characters in document, so moving to last char...");
            row = getRows() - 1;
            column = cols - 1;
          }
          else {
            column = p.getCol();
            row = p.getRow();
            if(column < cols - 1) {
              advanceTheCarrot();
            }
          }
          carrotMoved(bounds);
        }
      };
      private Action moveStart = new AbstractAction("home") {
        public void actionPerformed(ActionEvent e) {
          Texticle.TextPoint bounds = getPosition();
          // Goes to the document's first character, or to (0,0) when the document has no
          // characters.
          Texticle.TextPoint p = texticle.getFirstCharacterPosition();
          if(p == null) {
            log.info("no characters in document, so moving to first char...");
            column = 0;
            row = 0;
          }
          else {
            column = p.getCol();
            row = p.getRow();
          }
          carrotMoved(bounds);
        }
      };
      private Action pageDown = new AbstractAction("pageDown") {
        public void actionPerformed(ActionEvent e) {
          log.fine("pageDown pressed");
          Texticle.TextPoint bounds = getPosition();

          // Moves down a page and clamps to the last row; the column is kept.
          int linesInScreen = getLinesToMove();
          row += linesInScreen;
          if(row >= getRows()) {
            row = getRows() - 1;
          }
          carrotMoved(bounds);
        }

      };

      private int getLinesToMove() {
        // The cast requires this grid's direct parent to be a JViewport, as it is inside a
        // JScrollPane.
        JViewport jvp = (JViewport)getParent();
       int h = jvp.getHeight();
       int linesInScreen = h / rowHeight;
       log.fine("ls="+linesInScreen);
       // Example: a 400 pixel viewport holds 400 / 16 = 25 rows, and one is held back for overlap,
       // so 24 rows are moved; 10 rows or fewer are moved in full.
       if(linesInScreen > 10)
         linesInScreen--;
       log.fine("linesToMove="+linesInScreen);
        return linesInScreen;
      }
      private Action pageUp = new AbstractAction("pageUp") {
        public void actionPerformed(ActionEvent e) {
          log.fine("pageUp pressed");
          Texticle.TextPoint bounds = getPosition();

          int linesInScreen = getLinesToMove();
          row -= linesInScreen;
          if(row < 0) {
            row = 0;
          }
          carrotMoved(bounds);
        }

      };
    /**
     * Position before the most recent move, set by carrotMoved and returned by
     * getPreviousPosition.
     */
    private Texticle.TextPoint oldPosition;

    public Texticle.TextPoint getPreviousPosition(){
      return oldPosition;
    }

      /**
       * Called whenever the carrot moves, repaint relative old and new positions
       *
       * @param p previous position of the carrot
       */
      private void carrotMoved(Texticle.TextPoint p) {
        // Repaints the caret rectangle at the old and new cells so the old bar is erased and the
        // new one drawn.
        oldPosition = p;
        Rectangle oldBounds = getBounds(p.col, p.row);
        repaint(oldBounds);
        Rectangle newBounds = getBounds();
        repaint(newBounds);
        if(log.isLoggable(Level.FINE)) {
          log.fine("repaint carrot oldBounds=" + oldBounds + " newbounds=" +
                   newBounds + " tgbounds=" + TextGrid.this.getBounds());
          log.fine("scrolling carrot visible");
        }
        // The scroll target is widened from the 2 pixel bar to a full cell so the whole character
        // under the caret becomes visible.
        newBounds.width = colWidth;
        scrollRectToVisible(newBounds);
        fireMovement(oldPosition, getPosition());
      }

    public Carrot() {
      // Local mask mirrors the outer one, since the outer field is not yet set while this
      // constructor runs during field initialization.
      int mask = KeyEvent.CTRL_MASK;
      if(System.getProperty("os.name").toLowerCase().indexOf("mac") != -1) {
        mask = KeyEvent.META_MASK;
      }
      // Each move has an arrow or paging key and, for the four single-step moves, a
      // modifier+letter alternative (F right, N down, P up, B left).
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), moveRight);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_F, mask), moveRight);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), moveDown);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_N, mask), moveDown);

      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), moveUp);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_P, mask), moveUp);

      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), moveLeft);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_B, mask), moveLeft);

      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, mask), moveEol);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, mask), moveSol);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), moveEnd);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
                    moveStart);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enteraction);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), tab);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), pageDown);
      installAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), pageUp);

      addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          // A click moves the caret to the clicked cell, clamped to the grid, and takes the
          // keyboard focus so typing goes here.
          Texticle.TextPoint p = viewToModel(e.getPoint());
          Texticle.TextPoint bounds = getPosition();
          if(p.col >= cols)
            p.col = cols - 1;
          if(p.row >= getRows()) {
            p.row = getRows() - 1;
          }
          column = p.col;
          row = p.row;
          carrotMoved(bounds);
          requestFocus();
        }
      });
    }

    public int getColumn() {
      return column;
    }

    public void setColumn(int column) {
      this.column = column;
    }

    public int getRow() {
      return row;
    }

    public void setRow(int row) {
      this.row = row;
    }

    /**
     * The caret is drawn as a 2 pixel wide bar the height of a row at the left edge of its cell.
     */
    Dimension size = new Dimension(2,rowHeight);
      public Rectangle getBounds() {
      return getBounds(column, row);
    }

      private Rectangle getBounds(int column, int row) {
        return new Rectangle(modelToView(column,row), size);
      }

    public void paint(Graphics2D g2) {

      Rectangle bounds = getBounds();
      g2.setColor(Color.black);
      g2.fill(bounds);
    }

    public boolean atStart() {
      return this.column == 0 && this.row == 0;
    }

    public boolean atEnd() {
      // True only on the last column of the last row, the cell after which advanceTheCarrot cannot
      // move.
      return this.column == cols - 1 && this.row == getRows() -1;
    }

    /**
     * Moves without clamping, so callers pass a valid cell; the move is repainted, scrolled to and
     * reported like any other.
     */
    public void moveTo(int col, int row) {
      Texticle.TextPoint r = getPosition();
      column = col;
      this.row = row;
      carrotMoved(r);
    }

    public int getOffset() {
      return texticle.getTextPoint(row, column).getOffset();
    }
  }

  /**
   *
   * @param elementAction ElementAction
   */
  public void installAction(Action elementAction) {
    // The action must carry an ACCELERATOR_KEY KeyStroke, which becomes its binding.
    KeyStroke keyStroke = (KeyStroke) elementAction.getValue(Action.
        ACCELERATOR_KEY);
    installAction(keyStroke,elementAction);
  }

  public void installAction(KeyStroke keyStroke,Action elementAction) {
    // Binds through the component's focused input map, keyed by the action's NAME; a second action
    // with the same name replaces the first in the action map.
    ActionMap am = getActionMap();
    InputMap imFoc = getInputMap(); // focus map
    imFoc.put(keyStroke,
              elementAction.getValue(Action.NAME));
    am.put(elementAction.getValue(Action.NAME),
           elementAction);
    if(log.isLoggable(Level.FINE))
      log.fine("keystroke=" + keyStroke + " -> "+elementAction.getValue(Action.NAME));
  }



  /**
   * Called after the element descriptor set changes, notifying listeners in registration order.
   */
  private void fireElementDescriptorsChanged() {
    for(Iterator iterator = edListeners.iterator(); iterator.hasNext(); ) {
      ElementDescriptorListener inputAttributeListener = (ElementDescriptorListener)
          iterator.next();
      inputAttributeListener.elementDescriptorsChanged();
    }
  }

  public interface ElementDescriptorListener {
    public void elementDescriptorsChanged();
  }

  private List edListeners = new ArrayList(1);

  public void addElementDescriptorListener(ElementDescriptorListener ial) {
    edListeners.add(ial);
  }

  // element set management

  ElementSetManager esm = new ElementSetManager();

  /**
   * Replacing the whole manager is reported to descriptor listeners like a change of its
   * descriptors.
   */
  public void setEsm(ElementSetManager esm) {
    this.esm = esm;
    fireElementDescriptorsChanged();
  }

  protected ElementSetManager getEsm() {
    return esm;
  }

  /**
   * Removes a non-simple element from each selected range, processed in descending order of end;
   * without a selection it only advances the caret, and simple or null descriptors are ignored.
   */
  public void minus(ElementDescriptor ed) {
    if(ed == null)
      return;
    // not supported
    if(ed.isSimpleElement())
      return;

    if(selectionManager.isSelection()) {
      try {
        // go by desc order
        boolean first = true;
        Collection l = selectionManager.getSelectionsDescOrderOfEnd();
        for(Iterator iterator = l.iterator(); iterator.hasNext(); ) {
          SelectionManager.Selection sl = (SelectionManager.Selection)iterator.next();

          editDoc(texticle.removeElement(ed, sl.getStartPosition(),
                                 sl.getEndPosition()), first);
          first = false;
        }
      }
      catch(CannotEditException e1) {
        log.log(Level.WARNING, "CannotEditException", e1);
      }
    }
    else { // just advance
      carrot.advance();
    }
  }

  /**
   * A simple element is inserted at the caret cell with -1 as end row and column, then the caret
   * moves one cell on.
   */
  public void insert(Element el1) {
    try {
      if(log.isLoggable(Level.FINE))
        log.fine("inserting simple element " + el1 + " @ " + carrot);
      editDoc(texticle.insertTag(el1, carrot.getRow(), carrot.getColumn(), -1,
                                 -1));
      carrot.advance();
    }
    catch(CannotEditException e1) {
      log.log(Level.WARNING, "CannotEditException", e1);
    }

  }

  /**
   * inserts and advances the carrot
   * @param element Element
   */
  public void plus(Element element) {
    try {
      // With selections, wraps each range in the element as part of one batch and then clears the
      // selections.
      if(isSelection()) {
        // selections are processed in descending order of their end
        Collection l = selectionManager.getSelectionsDescOrderOfEnd();
        boolean first = true;
        for(Iterator iterator = l.iterator(); iterator.hasNext(); ) {
          SelectionManager.Selection selection = (SelectionManager.Selection)
              iterator.next();
          final Texticle.TextPoint startPosition = selection.getStartPosition();
          final Texticle.TextPoint endPosition = selection.getEndPosition();



          // ensure later selections in the doc have their own element instance
          if(!first) {
            // Every range after the first gets its own clone, so no two tags share one Element
            // instance.
            element = (Element)element.clone();
          }
          editDoc(texticle.insertTag(element,
                                     startPosition.row, startPosition.col,
                                     endPosition.row, endPosition.col), first);
          first = false;
        }
        selectionManager.clearSelection();
      }
      else {
        int row = carrot.getRow();
        int column = carrot.getColumn();
        // Without a selection the element starts and ends at the caret cell, and the caret then
        // advances past it.
        editDoc(texticle.insertTag(element, row, column, row, column));

        carrot.advance();
      }
    }
    catch(CannotEditException e1) {
      log.log(Level.WARNING, "CannotEditException", e1);
    }
    catch(CloneNotSupportedException e1) {
      log.log(Level.SEVERE, "CloneNotSupportedException", e1);
    }
  }

  /**
   * Clipboard flavor for the document's own byte form; a paste prefers it to plain text.
   */
  private static final DataFlavor TSCAPE_BYTES_FLAVOR =
      new DataFlavor(byte[].class, "application/x-java-serialized-object");

  /**
   * Copies a single selection to the system clipboard in two flavors; zero or several selections
   * only show a warning dialog.
   */
  private void copy() {
      if(log.isLoggable(Level.FINE))
        log.fine("copy");
      try {
       if (!this.selectionManager.isSelection()) {
         JOptionPane.showMessageDialog(this,
                                       "please select an area to copy first",
                                       "copy",
                                       JOptionPane.WARNING_MESSAGE);
                                       return;
       }

       // copy doesn't handle multiple selections
        if(selectionManager.selectionCount() > 1) {
          JOptionPane.showMessageDialog(this,
                                        "copy doesn't support discontiguous selections\n" +
                                        "press escape to cancel the current " +
                                        selectionManager.selectionCount() +
                                        " selections" +
                                        " and \n"+
                                        "make a single selection before invoking the copy command",
                                        "copy",
                                        JOptionPane.WARNING_MESSAGE);
          return;
        }

        // Exactly one selection exists here, so the first list entry is the range to copy.
        SelectionManager.Selection s = (SelectionManager.Selection)
            selectionManager.getSelections().get(0);
        // first write out the standard tscape document
        final String selText = texticle.getText(s.getStartPosition(),
                                                s.getEndPosition(),
                                                true,true);
        // The byte form is produced once at copy time; the clipboard later hands out its content
        // rather than reading the document again.
        final ByteArrayOutputStream baos = texticle.getTscapeBytes(s.
            getStartPosition(), s.getEndPosition());

        if(log.isLoggable(Level.FINE)) {
          log.fine("TSCAPE_BYTES on clipboard\n"+new String(baos.toByteArray()));
        }

        final Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
        Clipboard c = tk.getSystemClipboard();
        // The Transferable offers the byte flavor first and plain text second; each request for
        // bytes returns a new array from the stream.
        c.setContents(new Transferable() {
          public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {
                TSCAPE_BYTES_FLAVOR,
                DataFlavor.stringFlavor};
          }

          public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
            return TSCAPE_BYTES_FLAVOR.equals(dataFlavor)||DataFlavor.stringFlavor.equals(dataFlavor);
          }

          public Object getTransferData(DataFlavor dataFlavor) throws
              UnsupportedFlavorException {
            if(dataFlavor.equals(DataFlavor.stringFlavor)) {
              return selText;
            }
            else
            if(dataFlavor.equals(TSCAPE_BYTES_FLAVOR)) {
              return baos.toByteArray();
            }
            throw new UnsupportedFlavorException(dataFlavor);
          }
        }
        , new ClipboardOwner() {
          public void lostOwnership(Clipboard clipboard, Transferable transferable) {
            if(log.isLoggable(Level.FINE))
              log.fine("lost clipbaord ownership");
          }
        });
        if(log.isLoggable(Level.FINE))
          log.fine("copied " + baos.toByteArray().length +
                   "bytes to clipboard");
      }
      catch(IOException e) {
        log.log(Level.INFO, "couldn't copy", e);
      }
      catch(CannotWriteException e) {
        log.log(Level.INFO, "couldn't copy", e);
      }
  }

  /**
   * Wraps the edit so undo restores the caret, plus the selections when storeSelection is true,
   * and runs it through the UndoManager.
   */
  final void editDoc(Editation docEdit, boolean storeSelection) throws CannotEditException {
    undoManager.doIt(new
        DelegEditation(docEdit, storeSelection));
  }

  /**
   * Single edits always record the selection state.
   */
  private void editDoc(Editation docEdit) throws CannotEditException {
    undoManager.doIt(new
        DelegEditation(docEdit, true));
  }

  /**
   * Wraps an editation, restoring the carrot position and optionally the
   * selections when it is undone.
   */
  public class DelegEditation implements Editation {
    /**
     * Adds the caret, and optionally the selections, to an edit's undo; size and description come
     * from the wrapped edit.
     */
    private Editation delegate;
    private int carrotRow;
    private int carrotCol;
    private boolean storeSelection;
    private SelectionManager.SelectionState selectionState;

    public DelegEditation(Editation delegate, boolean storeSelection) {
      this.delegate = delegate;
      this.storeSelection = storeSelection;
    }

    public int getSize() {
      // Size is the wrapped edit's size plus a fixed 8, plus the saved selection state when one is
      // kept; e.g. 100 with two saved selections gives 100 + 8 + 36 = 144.
      int s = delegate.getSize()+8;
      if(storeSelection&&selectionState!=null)
        s+=selectionState.getSizeBytes();
      return s;
    }

    public String toString() {
      return delegate.toString();
    }

    /**
     * The caret and selections are captured before the edit runs, so they describe the state undo
     * must return to.
     */
    public void doIt() throws CannotEditException {
      carrotRow = carrot.getRow();
      carrotCol = carrot.getColumn();

      if(storeSelection)
        selectionState = selectionManager.getSelectionState();

      delegate.doIt();
    }

    public String getDescription() {
      return delegate.getDescription();
    }

    /**
     * Undo reverses the edit first, then restores the selections and finally moves the caret back,
     * which repaints and scrolls to it.
     */
    public void undoIt() throws CannotUndoItException {
      delegate.undoIt();

      if(storeSelection)
        selectionState.restore();

      carrot.moveTo(carrotCol, carrotRow);
    }
  }

  /**
   * Inserts clipboard content at the caret as one undoable edit, preferring the byte flavor to
   * plain text, then clears the selections.
   */
  private void paste() {
    try {
      if(log.isLoggable(Level.FINE))
        log.fine("paste()");

      Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
      Transferable t = clip.getContents(this);
      if(t.isDataFlavorSupported(TSCAPE_BYTES_FLAVOR)) {
        byte[] b = (byte[])
            t.getTransferData(TSCAPE_BYTES_FLAVOR);
        editDoc(texticle.insertTscapeBytes(b, this,
                                        carrot.getRow(), carrot.getColumn()));
      }
      else if(t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        editDoc(texticle.insertString( (String) t.getTransferData(DataFlavor.
            stringFlavor),
                                    carrot.getRow(), carrot.getColumn()));
      }
      else {
        log.info("no supported dataflavors");
      }
      // Reached whether or not a flavor matched, so selections are cleared even when nothing was
      // pasted.
      selectionManager.clearSelection();
    }
    catch(CannotReadException e) {
      log.warning(e.getMessage());
    }
    catch(UnsupportedFlavorException e) {
      log.log(Level.WARNING, "unsupportedflavor", e);
    }
    catch(IOException e) {
      log.log(Level.WARNING, "io exception", e);
    }
    catch(CannotEditException e) {
      log.log(Level.WARNING, "CannotEditException", e);
    }
  }

  /**
   * Set by the instance initializer below; decides whether isControlDown tests Meta or Ctrl and
   * enables Mac compose handling.
   */
  private boolean mac;

  private boolean isControlDown(InputEvent e) {
    if(mac)
      return e.isMetaDown();
    return e.isControlDown();
  }

  {
    mac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
  }

  /**
   * Turns typed keys into document edits and, on Mac systems, tracks Alt-prefixed compose
   * sequences across key presses.
   */
  private KeyListener myKeyListener = new KeyAdapter() {

    private void deleteCarrotChar() throws CannotEditException {
      editDoc(texticle.deleteChar(carrot.getRow(),
                                  carrot.getColumn()));
    }

    // needs to handle composing characters! e.g. ~n
    public void keyPressed(KeyEvent e) {
      log.fine("keypresseed=" + e.getKeyChar() + " code=" + e.getKeyCode() +
               " mods=" + e.getModifiersEx() + "\n" + e);
      // mac ignores modifiers for some reason
      if(mac&&e.getModifiersEx() == InputEvent.ALT_DOWN_MASK) {
        composeCode = e.getKeyCode();
        nonComposedCount = 0;
      }
      else
        ++nonComposedCount;
      // Example: Alt+E sets composeCode and the count to 0; the next press raises the count to 1
      // and its typed letter is composed; a further press raises it to 2 and drops the sequence.
      if(nonComposedCount>1){
        composeCode = -1;
        nonComposedCount = 0;
      }
    }

    private int nonComposedCount = 0;
    private int composeCode = -1;

    // Maps a compose key code and a following letter to a replacement character code; unknown
    // pairs return -1 and leave the typed character unchanged.
    private int getMacKeyChar(int composeCode,char keyChar) {
      switch(composeCode) {
        case KeyEvent.VK_E:
          switch(keyChar) {
            case 'a':
              // acute a
              return 225;
            case 'o':
              return 243;
            case 'e':
              return 233;
            case 'i':
              return 237;
            case 'u':
              return 250;
          }
          break;
          case KeyEvent.VK_N:
          switch(keyChar) {
            case 'o':
              return 245;
            case 'n':
              return 241;
            case 'a':
              return 227;
          }
          break;
          case KeyEvent.VK_I:
          switch(keyChar) {
            case 'e':
              return 234;
            case 'i':
              return 238;
            case 'o':
              return 244;
            case 'u':
              return 251;
            case 'a':
              return 226;
          }
          break;
          case KeyEvent.VK_U:
          switch(keyChar) {
            case 'o':
              return 246;
            case 'e':
              return 235;
            case 'i':
              return 239;
            case 'u':
              return 252;
            case 'a':
              return 228;
          }
          break;
          case KeyEvent.VK_BACK_QUOTE:
          switch(keyChar) {
            case 'o':
              return 242;
            case 'e':
              return 232;
            case 'i':
              return 236;
            case 'u':
              return 249;
            case 'a':
              return 224;
          }
          break;

        default:
          return -1;
      }
      return -1;
    }

    public void keyTyped(KeyEvent e) {
      char keyChar = e.getKeyChar();
      log.fine("keytyped=" + e.getKeyChar() + " code=" + e.getKeyCode() +
               " modsex=" + e.getModifiersEx() + "\n" + e);
      // mac ignores modifiers for some reason
      if(mac&&e.getModifiersEx() == InputEvent.ALT_DOWN_MASK||
         (e.getModifiersEx() & mask) != mask && !e.isControlDown() &&
          !e.isAltDown() && !e.isConsumed() && !e.isMetaDown()) {

         // this may be the next character in a composing alt sequence
         if(mac&&composeCode != -1) {
           int i = getMacKeyChar(composeCode,keyChar);
           if(i != -1)
             keyChar = (char)i;
         }

         try {
          log.fine("inserting " + keyChar);
            // Enter only clears selections here; the line break itself is inserted by the
            // enteraction binding.
            switch(keyChar) {
              case '\n':
                // enter key pressed
                e.consume();
                selectionManager.clearSelection();
                break;
              case '\t':
                // let someone else handle it
                break;
              case 27: // escape
                selectionManager.clearSelection();
                break;
              case 8: // backspace
                if(isSelection()) {
                  deleteSelection();
                }
                else {
                  // Backspace at (0,0) does nothing; otherwise the caret steps back, wrapping to
                  // the previous row, and the character under it is deleted.
                  if(carrot.atStart())
                    break;
                  carrot.retreat();
                  deleteCarrotChar();
                }
                e.consume();
                break;
              // Code 127 is the delete key: it removes the selections when there are any, the
              // caret row's cells with Shift, and otherwise the character under the caret.
              case 127:
                // is it a selection? delete it
                if(isSelection()) {
                  deleteSelection();
                }
                else {
                  // shift+delete deletes the whole row
                  if(e.isShiftDown()) {
                    // Deletes from column 0 to column cols of the caret row, the whole row width,
                    // as one undoable edit.
                    editDoc(texticle.deleteChars(texticle.getTextPoint(carrot.getRow(),0),texticle.getTextPoint(carrot.getRow(),cols)));
                    selectionManager.clearSelection();
                  }
                  else {
                    // delete key
                    if(!carrot.atEnd()) {
                      deleteCarrotChar();
                    }
                  }
                }
                e.consume();
                break;
              default:
                // Any other character is inserted at the caret, after which the caret advances and
                // the selections are cleared.
                editDoc(texticle.insertChar(keyChar,
                                            carrot.getRow(), carrot.getColumn()));
                carrot.advance();
                selectionManager.clearSelection();
                e.consume();
                break;
            }
        }
        catch(CannotEditException e1) {
          log.log(Level.WARNING, "CannotEditException", e1);
        }
      }
    }
  };

  SelectionManager selectionManager;

  /**
   * Deletes every selected range in descending order of end, so each deletion lies at or after the
   * ranges still waiting; only the first edit records the selections for undo.
   */
  private void deleteSelection() {
    try {
      Collection l = selectionManager.getSelectionsDescOrderOfEnd();
      boolean first = true;
      for(Iterator iterator = l.iterator(); iterator.hasNext(); ) {
        SelectionManager.Selection s = (SelectionManager.Selection) iterator.
            next();
        editDoc(texticle.deleteChars(s.getStartPosition(),
                                     s.getEndPosition()), first);

        // The caret follows each deletion, ending at the start of the last range processed, the
        // one that ends earliest.
        carrot.moveTo(s.getStartCol(), s.getStartRow());
        first = false;
      }
      selectionManager.clearSelection();
    }
    catch(CannotEditException e) {
      log.log(Level.WARNING, "CannotEditException", e);
    }
  }

  /**
   * SelectionManager manages handling selections and ensuring that they reflect
   * the current model, and allow various actions to be performed considering
   * them
   * @todo whenever there is a mutation update the selections accordingly
   */

   class SelectionManager extends MouseAdapter implements MouseMotionListener {
    /**
     * Separate logger name so selection logging can be tuned apart from the grid's.
     */
    private final Logger log = Logger.getLogger(TextGrid.class.getName() + ".selectionManager");

    /**
     * Builds a selection between two points as if dragged, optionally after clearing the others,
     * then commits it so the next drag adds a new selection instead of replacing it.
     */
    public void select(Texticle.TextPoint start, Texticle.TextPoint end, boolean clearCurrentSelections) {
      log.fine("select start="+start+" end="+end+" clearcurrent="+clearCurrentSelections);
      if(clearCurrentSelections)
        clearSelection();
      startingPoint = start;
      selectTo(end);
      // make the selection permanent
      lastSelCommitted = true;
    }

    /**
     * Registers itself for mouse presses and drags on the grid and adds a key listener that clears
     * selections on an unconsumed escape.
     */
    public SelectionManager() {
      TextGrid.this.addMouseListener(this);
      addMouseMotionListener(this);
      addKeyListener(new KeyAdapter() {
        public void keyTyped(KeyEvent e) {
          if(e.isConsumed())
            return;
          if(e.getKeyChar() == 27) {
            if(log.isLoggable(Level.FINE))
              log.fine("escape pressed, clearing selection");
            clearSelection();
          }
        }
      });
    }

    /**
     * Tells you whether two points are on the same selection
     * @param tp1 TextPoint
     * @param tp2 TextPoint
     * @return boolean
     */
    public boolean sameSelection(Texticle.TextPoint tp1, Texticle.TextPoint tp2) {
      // True only when a single selection contains both cells; used by paint to find the ends of
      // each selection.
      if(!isSelection())
        return false;
      int r1 = tp1.getRow();
      int r2 = tp2.getRow();
      int c1 = tp1.getCol();
      int c2 = tp2.getCol();
      for(Iterator iterator = selections.iterator(); iterator.hasNext(); ) {
        Selection selection = (Selection) iterator.next();
        if(selection.contains(r1,c1)&&selection.contains(r2,c2))
          return true;
      }
      return false;
    }

    public boolean isSelected(Texticle.TextPoint tp) {
      return isSelected(tp.getRow(), tp.getCol());
    }

    /**
     * Gets whether a particular character cell is part of a selection or not
     *
     * @param row row from 0 in document
     * @param col x coordinates of char cell on the row
     * @return part of a selection
     */
    public boolean isSelected(int row, int col) {
      // Scans every selection for each painted cell, so painting cost grows with the number of
      // selections.
      if(!isSelection())
        return false;

      for(Iterator iterator = selections.iterator(); iterator.hasNext(); ) {
        Selection selection = (Selection) iterator.next();
        if(selection.contains(row, col))
          return true;
      }
      return false;
    }

    public boolean isSelection() {
      return selections.size() > 0;
    }

    public void clearSelection() {
      log.fine("clearselection isselection="+isSelection());
      if(isSelection()) {

        // A copy of the old list is kept so the areas they covered can be repainted after the list
        // is emptied.
        List oldSelections = (List) selections.clone();
        selections.clear();
        repaintSelections(oldSelections);
        this.lastSelCommitted = false;
        currIndex = 0;
      }
    }

    public void carrotMoved(Point oldPosition, Point newPosition) {
    }

    /**
     * Shift+press extends from the previous press point; Ctrl/Meta+press commits the current
     * selection so a new one is added; a plain press clears all and starts a new anchor.
     */
    public void mousePressed(MouseEvent e) {
      log.finer("smanager: mousepressed");
      if(lastMousePressedPoint != null && e.isShiftDown()) {
        if(!isSelection())
          startingPoint = viewToModel(lastMousePressedPoint);
        selectTo(viewToModel(e.getPoint()));
      }
      else {
        if(isControlDown(e)) {
          // commit any existing selection
          if(isSelection())
            lastSelCommitted = true;
        }
        else
          clearSelection();
        startingPoint = viewToModel(e.getPoint());
        if(log.isLoggable(Level.FINE))
          log.fine("startingpoint=" + startingPoint);
      }

      lastMousePressedPoint = e.getPoint();
    }
    /**
     * Each drag event rebuilds the uncommitted selection from the anchor to the cell under the
     * mouse.
     */
    public void mouseDragged(java.awt.event.MouseEvent e) {
      log.finer("smanager: mouseDragged");
      Texticle.TextPoint endingPoint = viewToModel(e.getPoint());
      selectTo(endingPoint);
    }

     /**
      * creates a new selection from starting point to endingPoint
      *
      * @param endingPoint TextPoint
      * @todo replace current selections which are completely subsumed by the new selection
      */
     private void selectTo(Texticle.TextPoint endingPoint) {
      // endingPoint is exclusive, so if it equals startpoint it would be a
      // 0 length selection
      if(startingPoint == null)
        return;
      // A point equal to the anchor would give a zero-length selection, so nothing changes.
      if(endingPoint.equals(startingPoint)) {
        return;
      }
      Selection newSelection = new Selection(startingPoint, endingPoint);
      Selection last = null;

      // replace the last selection if it isn't committed
      if(!lastSelCommitted&&isSelection()) {
        // An uncommitted last selection is replaced rather than kept, which is what makes dragging
        // reshape one selection.
        last = (Selection)selections.removeLast();
      }
      selections.add(newSelection);
      lastSelCommitted = false;

      // Both the replaced area and the new area are repainted, so shrinking a selection erases the
      // cells it left.
      if(last!=null)
        repaint(last.getSelectionBounds());
      repaint(newSelection.getSelectionBounds());
     }

    public void mouseMoved(MouseEvent e) {}

    Point lastMousePressedPoint;

    /**
     * A single contiguous selection
     */
    public class Selection implements Cloneable {
      /**
       * Start is inclusive and end exclusive; the constructor orders the two points so the start
       * comes first.
       */
      private int startRow;
      private int startCol;
      private int endRow;
      private int endCol;

      public Object clone() throws CloneNotSupportedException {
        return super.clone();
      }

      /**
       * Creates a selection between the two points, the earliest of them
       * becoming the start
       *
       * @pre point1 must not be equal to point2, there is supposed to be
       *      one character between the points
       */
      public Selection(Texticle.TextPoint point1, Texticle.TextPoint point2) {
        if(point1.equals(point2)) {
          log.warning("0-len (invalid) selection, point1==point2 whereas point1 is supposed to be inclusive, point2 exclusive");
        }
        Texticle.TextPoint s = earliest(point1, point2);
        // The end is whichever argument earliest did not return, compared by identity.
        Texticle.TextPoint e = s == point1 ? point2 : point1;

        endRow = e.row;
        endCol = e.col;
        startCol = s.col;
        startRow = s.row;
        if(startOffset() > endOffset()) {
          log.warning("startOffset()>endOffset()!:" + offsetString() + "(" +
                      toString() + ") ");
        }
      }

      /**
       * Compares by row and then by column; on a tie the second point is returned.
       */
      private Texticle.TextPoint earliest(Texticle.TextPoint point1, Texticle.TextPoint point2) {
        int r1 = point1.row;
        int r2 = point2.row;
        int c1 = point1.col;
        int c2 = point2.col;
        if(r1 != r2) {
          return r1 < r2 ? point1 : point2;
        }
        return c1 < c2 ? point1 : point2;
      }

      /**
       * does this selection contain the column on the row (inclusive of start,
       * exclusive of end point)
       *
       * @param col char column 0 base
       * @param row row 0 base
       * @return inside selection
       */
      public boolean contains(int row, int col) {
        // Example with start (row 1, col 3) and end (row 3, col 5): row 1 holds columns 3 and up,
        // row 2 every column, row 3 columns 0 to 4.
        if(row == getStartRow()) {
          // single
          if(getStartRow() == getEndRow()) {
            return col >= getStartCol() &&
                col < getEndCol();
          }
          return col >= getStartCol();
        }
        else if(row == getEndRow()) {
          return col < getEndCol();
        }
        return row > getStartRow() &&
            row < getEndRow();
      }

      public String toString() {
        return " startCol=" + getStartCol() + " startRow=" + getStartRow() +
            " endCol=" + getEndCol() + " endRow=" + getEndRow();
      }

      public String offsetString() {
        return "soff=" + startOffset() + " eoff=" + endOffset();
      }

      /**
       * Linear cell offset col + cols * row; e.g. cols=120, row 2, col 5 gives 245. Used for
       * ordering and logging.
       */
      private int startOffset() {
        return getStartCol() + cols * getStartRow();
      }

      public Texticle.TextPoint getStartPosition() {
        return getPosition(getStartCol(), getStartRow());
      }

      public Texticle.TextPoint getEndPosition() {
        return getPosition(getEndCol(), getEndRow());
      }

      private Rectangle getSelectionBounds() {
        return modelToView(getStartCol(), getStartRow(),
                           getEndCol(), getEndRow()).getBounds();
      }

      public int endOffset() {
        return getEndCol() + cols * getEndRow();
      }

      public int getStartRow() {
        return startRow;
      }

      public int getStartCol() {
        return startCol;
      }

      public int getEndRow() {
        return endRow;
      }

      public int getEndCol() {
        return endCol;
      }
    }

    /**
     * Selections in creation order; the last one is the uncommitted one while dragging.
     */
    LinkedList selections = new LinkedList();
      /**
       * This is the starting point for the operation (can find legal doc X,Y
       * from mouse event)
       */
      private Texticle.TextPoint startingPoint;
    /**
     * False while the last selection may still be reshaped by dragging; set by select, by
     * Ctrl/Meta-press, and reset by clearSelection.
     */
    boolean lastSelCommitted;

    protected LinkedList getSelections() {
      return selections;
    }

    /**
     * Sorted copy with the latest end first, which callers use to edit later ranges before earlier
     * ones.
     */
    public Collection getSelectionsDescOrderOfEnd() {
      Set s = new TreeSet(comp);
      s.addAll(selections);
      if(log.isLoggable(Level.FINE)) {
        StringBuffer sb = new StringBuffer();
        for(Iterator iterator = s.iterator(); iterator.hasNext(); ) {
          Selection sel = (Selection) iterator.next();
          sb.append(sel.offsetString() + "\n");
        }
        log.fine(sb.toString());
      }
      return s;
    }

    Comparator comp = new Comparator() {
      public int compare(Object o1, Object o2) {
        Selection s1 = (Selection) o1;
        Selection s2 = (Selection) o2;
        // Descending by end offset; two selections with the same end offset compare equal, so the
        // TreeSet keeps only one of them.
        return s2.endOffset() - s1.endOffset();
      }
    };

    /**
     * Index of the next selection handed out by getNextSelection; reset to 0 when selections are
     * cleared or restored.
     */
    int currIndex=0;
    /**
     * allows you to cycle through selections for implementing the "find next"
     * feature
     * @return next selection
     */
    public Selection getNextSelection(){
      // Round robin over the selections: with three, successive calls return the first, second,
      // third and then the first again.
      if(!isSelection())
        return null;
      if(currIndex>=selections.size())
        currIndex=0;
      // return next
      return (Selection)selections.get(currIndex++);
    }

    public int selectionCount() {
      return selections.size();
    }

    /**
     * Snapshot of the selections for undo, holding clones so later changes to the live list do not
     * alter it.
     */
    class SelectionState {
      private int size=4;
      LinkedList clonedSelections = new LinkedList();

      public SelectionState() throws CloneNotSupportedException {
        for(Iterator iterator = selections.iterator(); iterator.hasNext(); ) {
          Selection selection = (Selection) iterator.next();
          clonedSelections.add(selection.clone());
          // Size estimate starts at 4 and adds 16 per selection, e.g. three selections give 52.
          size+=16;
        }
        log.fine("saved selectionstate "+clonedSelections.size()+" sels");
      }

      protected void restore() {
        // Installs the cloned list as the live list, repaints its areas and restarts the round
        // robin at the first selection.
        selections = clonedSelections;
        log.fine("restroed selectionstate "+clonedSelections.size()+"sels");
        repaintSelections(selections);
        currIndex=0;
      }
      public int getSizeBytes(){
        return size;
      }
    }

    protected void repaintSelections(List selections) {
      log.fine("repaintSelections s.size()=" + selections.size());
      for(Iterator iterator = selections.iterator(); iterator.hasNext(); ) {
        Selection selection = (Selection) iterator.next();
        repaint(selection.getSelectionBounds());
      }
    }

    /**
     * Returns null when a selection cannot be cloned, after logging a warning.
     */
    protected SelectionState getSelectionState() {
      try {
        return new SelectionState();
      }
      catch(CloneNotSupportedException e) {
        log.warning("couldn't save selection state: clone not supported FIX THIS BUG: "+e);
        return null;
      }
    }
  }

  /**
   * Dialog that lists element descriptors by name and namespace and returns the chosen one.
   */
  class ElementPrompter
      extends ListPrompter {
    private TreeSet ts;

    public ElementPrompter(JFrame parentFrame, String title) throws
        HeadlessException {
      super(parentFrame,title);

      setStringifier(new Stringifier(){
        public String toString(Object o) {
          return ((ElementDescriptor)o).getName();
        }
      });
      // Orders by name, then namespace; descriptors equal in both are kept only once.
      ts = new TreeSet(new Comparator() {
        public int compare(Object o1, Object o2) {
          return compare((ElementDescriptor) o1, (ElementDescriptor) o2);
        }

        public int compare(ElementDescriptor o1, ElementDescriptor o2) {
          int i = o1.getName().compareTo(o2.getName());
          if(i == 0) {
            i = o1.getNamespace().compareTo(o2.getNamespace());
          }
          return i;
        }
      });

      // Each row shows a 10 by 10 swatch of the descriptor's color and its name, followed by its
      // character in parentheses when it has one.
      jl.setCellRenderer(new DefaultListCellRenderer() {
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
          JLabel jl = (JLabel) super.getListCellRendererComponent(list, value,
              index, isSelected, cellHasFocus);
          ElementDescriptor a = (ElementDescriptor) value;
          jl.setIcon(new SolidColorIcon(a.getColor(), 10, 10));
          jl.setText(a.getName() +
                     (a.hasCharacter() ? ( " (" + a.getCharacter() + ")") :
                      ""));
          return jl;
        }
      });
    }

    // offers the descriptors sorted by name, then namespace
    public ElementDescriptor showAndGetElementDescriptor(Collection
        possibleObjects) {
      // The sorted set is refilled on each call, so descriptors added since the last prompt
      // appear.
      ts.clear();
      ts.addAll(possibleObjects);

      return (ElementDescriptor)super.showAndGetSelection(ts);
    }
  }

  /**
   * Listener that listens for document changes (whenever there is a mutation applied)
   */
  public interface DocumentChangeListener {
    public void documentChanged();
  }

  public interface CarrotListener {
    public void carrotMoved(Texticle.TextPoint oldPosition, Texticle.TextPoint newPosition);
  }

  /**
   * Adapts the listener to a Texticle mutation listener, so it is called once per document
   * mutation; no removal method exists here.
   */
  public void addDocumentChangeListener(final DocumentChangeListener ed) {
      texticle.addMutationListener(new Texticle.MutationListener() {
        public void textMutated(Texticle.MutationEvent me) {
          ed.documentChanged();
        }
      });
  }
}
