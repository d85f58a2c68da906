/*
 * Adds a JSP output mode on top of the XHTML editing plugin. Installing it loads a JSP base schema
 * into the window's text grid, picks the descriptor named html as the root element, and adds a jsp
 * menu plus a menu-shortcut+U binding for a single action. That action asks for a target file,
 * serializes the document with a raw format as UTF-8 and writes it, then remembers the chosen file
 * for the next run. uninstall removes the menu that install created, so it needs install to have
 * run first.
 */
package ralveria.plugin.jsp2;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenu;

import org.jdom.output.Format;

import ralveria.InstallException;
import ralveria.gui.DocWindow;
import ralveria.gui.FileChooser;
import ralveria.gui.TextGrid;
import ralveria.gui.UserInterface;
import ralveria.io.IoFunctions;
import ralveria.plugin.xhtml.XhtmlPlugin;
import ralveria.schema.ElementDescriptor;

/**
 * jsp plugin.
 */
public class Jsp2Plugin extends XhtmlPlugin {
  
  private static Logger log=
    Logger.getLogger(Jsp2Plugin.class.getName());

  protected String menuName = "jsp";
  public static final String JSP_NAMESPACE="http://java.sun.com/JSP/Page";

  JMenu menu;

  /**
   * Returns a new plugin, not this one, so state such as the menu and the remembered output file
   * is not shared with the new instance.
   */
  public Object newInstance() {
    return new Jsp2Plugin();
  }

  public Jsp2Plugin() {
    omitDoctypeDeclaration = true;
  }

  List menuItems=new ArrayList();

  public void install (DocWindow dv) throws InstallException {
    TextGrid textGrid = dv.getTextGrid();
      // The schema resource is loaded into the grid before the base install runs, and its
      // descriptors are searched below for the root.
      Collection eds=
      loadElementDescriptors("/jsp2_baseschema.xml", textGrid);
    super.install(dv);
    dv.setDecorator("jsp2", this);

    ElementDescriptor rootEd = null;
    // The loop does not break, so if several descriptors are named html, the last one wins.
    for (Iterator iterator = eds.iterator(); iterator.hasNext();) {
      ElementDescriptor ed = (ElementDescriptor)iterator.next();
      if ("html".equals(ed.getName()))
        rootEd = ed;
    }
    // The fallback root keeps the grid usable when the schema has no html element, but it uses the
    // plain XHTML namespace and none of the schema's settings.
    if (rootEd == null) {
      log.warning(
        "html elementdescriptor not found, using default html; may not have right prefixes etc.");
      rootEd = new ElementDescriptor("html", "http://www.w3.org/1999/xhtml");
    }
    textGrid.setRootElementDescriptor(rootEd);

    menu=new JMenu("jsp");
    menu.add(genJsp);
    
    dv.getJMenuBar().add(menu);
    
    String jspName=(String) genJsp.getValue(Action.NAME);
    // Binds the action to U plus the platform's menu-shortcut modifier, under the action's own
    // name.
    dv.installAction(genJsp, KeyEvent.VK_U,
                     Toolkit.getDefaultToolkit()
                     .getMenuShortcutKeyMask(), jspName);
    String metaName = DocWindow.getMetaName();
    // Appends the shortcut hint, tab-separated, to the status text the base class kept.
    dv.setStatusText(prevStatusText+"\t"+metaName+"+U="+jspName);
  }

  public void uninstall() throws InstallException {
    super.uninstall();
    // Runs after the base uninstall and relies on menu having been set by install.
    documentView.getJMenuBar().remove(menu);
  }

  private Action genJsp=
    new AbstractAction("generate JSP file") {

      // The last file written. It is null until the first success, after which the dialog opens on
      // it instead of a derived .jsp name.
      File genHtmlOutFile=null;

      public void actionPerformed(ActionEvent ae) {
        try {
          File outputfile;
          if (genHtmlOutFile == null)
            outputfile=getOutputFile(".jsp");

          else
            outputfile=genHtmlOutFile;
          FileChooser chooser=new FileChooser();
          chooser.setSelectedFile(outputfile);

          int rval=chooser.showSaveDialog(documentView);

          // Cancelling or closing the dialog leaves both the disk and the remembered path
          // untouched.
          if (rval != JFileChooser.APPROVE_OPTION)
            return;

          outputfile=chooser.getSelectedFile();

          if (outputfile == null)
            return;

          Format f=Format.getRawFormat();
          // The same encoding name is used for serialization and for getBytes below.
          String html=getHtmlString(f, "UTF-8");

          log.fine("outputfile="+outputfile);
          IoFunctions.getInstance().writeFile(outputfile, html
                                                  .getBytes("UTF-8"));
          // Only reached after writeFile returns, so a failed write keeps the previously
          // remembered file.
          genHtmlOutFile=outputfile;
          log.info("generated outputfile="+outputfile);
        }
        catch (Exception e) {
          // Any failure, I/O or encoding, is logged and shown to the user as an error instead of
          // escaping the Swing event handler.
          log.log(Level.WARNING, "generate jsp file", e);
          documentView.interruptWithMessage("couldn't generate jsp file: "
                                            +e, UserInterface.MESSAGETYPE_ERROR);
        }
      }

    };

}
