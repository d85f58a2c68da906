/*
 * Shows a collection of objects as a list in a GlassDialog and blocks the calling thread until the
 * user picks one or escapes. showAndGetSelection schedules showDialog on the event dispatch
 * thread, then waits on the prompter's monitor. The key and mouse handlers call selectIndex, which
 * stores an index and notifies the waiter. The method then returns that element from the list
 * model, or null, and hides the dialog. Typing builds a lowercase prefix that selects and scrolls
 * to the first matching item. Items are rendered and matched through a replaceable Stringifier.
 */
package ralveria.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import ns.gui.GlassDialog;
import ns.gui.TableLayout;
import ns.gui.TextDisplay;

public class ListPrompter {
    private final static Logger log=Logger.getLogger(ListPrompter.class.getName());
    private JPanel jp;
    private GlassDialog gd;
    protected JList jl=new JList();
    private JTextArea messageArea=new JTextArea();
    /**
     * Incremental search prefix, which showDialog resets for each prompt.
     */
    String isearch="";
    private final static String defaultMessage= 
        "select an item from the list by typing the first few letters "+
        "of its name and RET.\nPress backspace to correct.\n"+
        "Press ESC to exit menu.";
    private final static String noItemsMessage=
        "no items available.\nPress ESC to exit menu";
    private final static Font messageFont=new Font("monospaced",Font.BOLD,15);
    private final String title;
    private int selectedIndex=-1;
    /**
     * Guarded by this object's monitor together with selectedIndex; it is cleared only by
     * selectIndex.
     */
    private boolean doWait;
    private DefaultListModel dlm;
    public ListPrompter(JFrame parentFrame, String title) throws HeadlessException {
        this.title=title;
        
        jp=new JPanel();
        gd=new GlassDialog(parentFrame,null,jp);
        jp.setOpaque(false);
        messageArea=new JTextArea();
        messageArea.setFont(messageFont);
        messageArea.setForeground(Color.LIGHT_GRAY);
        messageArea.setBackground(new Color(0,0,0,127));
        messageArea.setWrapStyleWord(true);
        messageArea.setLineWrap(true);
        
        int width=150;
        // The message area is placed at cell (0,2) and the scrolling list at (0,1).
        TableLayout tl=new TableLayout(new double[][]{{-1,-2,-1},{-1}});
        jp.setLayout(tl);
        jp.add(new TextDisplay(messageArea),tl.getConstraintText(0,2));
        JScrollPane js=new JScrollPane(jl);
        
        
        
        js.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        js.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        jp.add(js,tl.getConstraintText(0,1));
        
     // Fixed cell sizes let the list lay out rows without measuring every item.
     jl.setFixedCellHeight(15); 
     jl.setFixedCellWidth(width);
     jl.setCellRenderer(new DefaultListCellRenderer(){
         public Component getListCellRendererComponent(
                 JList list, Object value, int index,
                 boolean isSelected, boolean cellHasFocus){
             // If setStringifier is given null, items fall back to their own toString.
             String s=stringy==null?value.toString():stringy.toString(value);
             return super.getListCellRendererComponent(list,s,
                     index,isSelected,cellHasFocus);
         }
     });
     jl.addMouseListener(new MouseAdapter(){
         public void mouseClicked(MouseEvent e){
             if(e.getClickCount()==2){
                 int i=jl.getSelectedIndex();
                 if(i==-1){
                     log.warning("double-click detected but no selected index: ignoring");
                 } else {
                     selectIndex(i);
                 }
             }
         }
     });
     
     KeyListener kl=new KeyAdapter(){

         private boolean mac=System.getProperty("os.name").startsWith("Mac");
         public void keyReleased(KeyEvent e){
             if(mac && e.VK_ESCAPE==e.getKeyCode()){
                 selectIndex(-1); 
             }
         }
         public void keyTyped(KeyEvent e){
             char charTyped=e.getKeyChar();
             log.fine("sel listener keytyped char="+charTyped);
             if(charTyped==27){
                 log.fine("escape pressed");
                 selectIndex(-1);
             } else if(charTyped=='\n'){
                 log.fine("enter pressed");
                 // With nothing selected this passes -1, so Enter behaves like Escape and the
                 // caller gets null.
                 selectIndex(jl.getSelectedIndex()); 
             } else {
                 // Backspace drops the last character and leaves an empty prefix empty: "ab"
                 // becomes "a", then "", then stays "".
                 if(charTyped=='\b'){
                     if(isearch.length()==1){
                         isearch="";
                     } else if(isearch.length()>1){
                         isearch=isearch.substring(0,isearch.length()-1);
                     }
                 } else {
                     isearch=isearch+charTyped;
                 }
                 // Both the prefix and each item string are lowercased, so typing "Ba" matches
                 // "bank". If no item matches, the previous selection stays.
                 isearch=isearch.toLowerCase();
                 // select and scroll to the first item starting with the typed prefix
                 ListModel lm=jl.getModel();
                 for(int i=0;i<lm.getSize();++i){
                     Object o=lm.getElementAt(i);
                     String s=stringy==null?o.toString():stringy.toString(o);
                     log.fine("s="+s);
                     if(s.toLowerCase().startsWith(isearch)){
                         jl.setSelectedIndex(i);
                         // The visible rectangle keeps its size but is moved to the matched cell's
                         // origin, so scrolling brings that cell into view.
                         Point p=jl.indexToLocation(i);
                         Rectangle r=jl.getVisibleRect();
                         r.x=p.x;
                         r.y=p.y;
                         log.fine("str="+r);
                         jl.scrollRectToVisible(r);
                         return;
                     }
                 }
             }
         }
     };
     jl.addKeyListener(kl);
     gd.addKeyListener(kl);
     // Focus that arrives at the dialog is passed to the list, so typed keys reach the list's
     // listener.
     gd.addFocusListener(new FocusAdapter(){
         public void focusGained(FocusEvent e){
            jl.requestFocus();
         }
         public void focusLost(FocusEvent e){
         }
     });
    }
    /**
     * Runs on the event dispatch thread from the handlers. Being synchronized, it can only get in
     * once the waiting thread's wait has released the monitor.
     */
    private synchronized void selectIndex(int i) {
        selectedIndex=i;
        doWait=false;
        notifyAll();
    }
    private Stringifier stringy=new Stringifier(){
        public String toString(Object o) {
            return o==null?"":o.toString();
        }
    };
    public void setStringifier(Stringifier s){
        stringy=s;
    }
    
    private String getMessage() {
        String s;
        if(jl.getModel().getSize()==0){
            s=noItemsMessage;
        } else {
            s=defaultMessage;
        }
        if(title!=null)
            return title+":\n"+s;
        return s;
    }


    /**
     * Runs on the event dispatch thread. Each showing copies the collection into a new model, so
     * later changes to the collection are not reflected.
     */
    private void showDialog(Collection possibleObjects) {
        dlm=new DefaultListModel();
        for(Iterator i=possibleObjects.iterator();i.hasNext();){
            dlm.addElement(i.next());
        }
        jl.setModel(dlm);
        String message=getMessage();
        if(!messageArea.getText().equals(message)){
            messageArea.setText(message);
        }
        if(jl.getSelectedIndex()>-1){
            jl.ensureIndexIsVisible(jl.getSelectedIndex());
        }
        selectedIndex=-1;
        isearch="";
        gd.setVisible(true);

    }
    
    

    /**
     * Holds the monitor for the whole call, and wait releases it so that selectIndex can get in.
     * On the event dispatch thread the call would block the very thread that delivers the
     * selecting events.
     */
    public synchronized Object showAndGetSelection(final Collection possibleObjects) {
        if(SwingUtilities.isEventDispatchThread()){
            log.warning("I warned you to call this OFF the edt!!");
        }
        
        
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                showDialog(possibleObjects);
            }
        });
        selectedIndex=-1;
        doWait=true;
        do {
            try {
                wait();
            } catch (InterruptedException e1) {
            }
        } while (doWait);
        
        // The index refers to the model built by showDialog, so an index of -1 gives null.
        final Object ret=selectedIndex==-1?null:dlm.get(selectedIndex);
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                gd.setVisible(false);
            }
        });
        return ret;
    }
}
