/*
 * A Glasspane with a non-editable message area across its top. Callers set the message text and
 * then show the pane. The same mouse listener and key listener are added to and removed from the
 * message area as well as the pane, so keys typed while the area has focus still reach the
 * prompt's listener.
 */
package ralveria.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class MessageGlasspane extends Glasspane {

    private final JTextArea messageArea=createMessageArea();
    private final static Font messageFont=new Font("dialog",Font.BOLD,20);
    public MessageGlasspane(){
        super(new BorderLayout());
        add(messageArea,BorderLayout.NORTH);
    }
    
    /**
     * Each call builds and styles a new text area; the class uses one as its message field.
     */
    public static JTextArea createMessageArea() {
        JTextArea messageArea=new JTextArea();
        messageArea.setEditable(false);
        messageArea.setOpaque(true);
        
        messageArea.setForeground(Color.LIGHT_GRAY);
        messageArea.setBackground(new Color(0,0,0,127));
        messageArea.setFont(messageFont);
        // zero-sized caret that never paints
        DefaultCaret dc=new DefaultCaret(){

            public Dimension getSize(){
                return new Dimension((int)getWidth(),(int)getHeight());
            }
            
            public double getWidth() {
                return 0;
            }
            public void paint(Graphics g){
                
            }
            public double getHeight() {
               return 0;
            }
            
        };
        
        messageArea.setCaret(dc);
        messageArea.setWrapStyleWord(true);
        messageArea.setLineWrap(true);
        
        return messageArea;
    }
    
    /**
     * The listeners are added to the message area before the superclass shows the pane and
     * requests focus.
     */
    protected void showPaneEdt(KeyListener kl){
        log.fine("adding listeners");
        messageArea.addMouseListener(ma);
        messageArea.addKeyListener(kl);
        super.showPaneEdt(kl);
    }
    
    public void showPane(String message, KeyListener kl){
        messageArea.setText(message);
        showPane(kl);
    }


    /**
     * Removes the listener that the superclass stored in kl, then hides the pane.
     */
    protected void hidePaneEdt() {
        messageArea.removeMouseListener(ma);
        messageArea.removeKeyListener(kl);
        super.hidePaneEdt();
    }
    
    /**
     * Sets the text before delegating, so the message is already in place when the pane appears.
     * Returns the typed character, or -1 when cancelled.
     */
    public int showAndWaitForKeypress(String message, char[] options, int defaultIndex){
        messageArea.setText(message);
      return super.showAndWaitForKeypress(options, defaultIndex);
    }
}
