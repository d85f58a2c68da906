/*
 * Defines the editing modes as a fixed set of shared singleton constants, each an anonymous
 * subclass whose install fetches a plugin from PluginManager by class name and key, casts it to
 * DocumentViewDecorator and installs it into the given window. newWindow creates a window, runs
 * install on it and discards the window if installation does not complete. getModes finds the
 * constants by reflection over public static fields, and getModeActions wraps each found mode in a
 * TsAction that opens and shows a new window for it, reporting install failures in an error dialog
 * and ignoring user cancellation.
 */
package ralveria;

import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import ralveria.gui.DocWindow;
import ralveria.gui.TsAction;
import ralveria.gui.UserCancelledException;
import ralveria.pluginservice.PluginException;
import ralveria.pluginservice.PluginManager;

/**
 * absract class that describes a decorator mode in which ralveria operates. 
 */
public abstract class TsMode implements DocumentViewDecorator
{
    private static Logger log = Logger.getLogger(TsMode.class.getName());
    private static Preferences prefs = Preferences.userNodeForPackage(TsMode.class);
    
    /**
     * Set once by the constructor and returned by both getName and toString, so it is the label on
     * each mode's action and the title of its error dialog.
     */
    String name;

    /**
     * The window is returned unshown; callers such as the actions built in getModeActions call
     * show themselves.
     */
    public DocWindow newWindow() throws InstallException, UserCancelledException
    {
        DocWindow dv = DocWindow.createDocumentView();
        boolean installed = false;
        try
        {
            install(dv);
            installed = true;
        }
        finally
        {
            // Because the flag is set only after install returns, any exception from install,
            // including UserCancelledException and unchecked errors, discards the half-built
            // window before propagating.
            if (!installed) dv.discard();
        }
        return dv; 
    }

    /**
     * @see ralveria.DocumentViewDecorator#newInstance()
     */
    public Object newInstance()
    {
        // Returns the same object rather than a copy, so every caller shares one instance of each
        // mode constant.
        return this;
    }

    /**
     * @return the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set.
     */
    public TsMode(String name)
    {
        this.name =  name;
    }
    /**
     * @see ralveria.DocumentViewDecorator#uninstall()
     */
    public void uninstall() throws InstallException
    {
        
    }
    
    public String toString()
    {
        return this.name;
    }
    
    /**
     * declare a list of modes available in ralveria.
     * @return a list of all modes.
     */
    public static List getModes()
    {
        // Class.getFields returns public fields in no particular order, so the order of modes, and
        // of the actions built from them, is not fixed.
        List modes = new ArrayList();
        Field[] fields = TsMode.class.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            try
            {
                log.fine("field=" + field);
                // Only static fields declared by TsMode or a subclass pass; the private logger and
                // preferences fields are never returned by getFields, so every public static field
                // declared here must hold a TsMode, since getModeActions casts each result.
                if (Modifier.isStatic(field.getModifiers())
                    && TsMode.class.isAssignableFrom(field.getDeclaringClass()))
                {
                    log.fine("is const!");
                    // A null target is valid because the field is static.
                    modes.add(field.get(null));
                }
            }
            catch (IllegalAccessException e)
            {
                // A field that cannot be read is logged and skipped, so the remaining modes are
                // still returned.
                log.severe("illegal access InstallException for field=" + field 
                	+ ": " + e);
            }
        }
        return modes;
    }

    /**
     * return all the actions for modes.
     * @return a list of actions, one per mode.
     */
    public static List getModeActions(final DocWindow dv)
    {
        // The window argument is used only as the parent of the error dialog; each action opens a
        // separate new window.
        List actions = new ArrayList();
        List modes = TsMode.getModes();
        for (Iterator i=modes.iterator(); i.hasNext();)
        {
            final TsMode mode = (TsMode) i.next();
            actions.add(new TsAction(mode.getName(), false)
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        // Each activation creates a fresh window, so repeated clicks open
                        // independent windows for the same mode.
                        DocWindow dw = mode.newWindow();
                        dw.show();
                    }
                    catch (InstallException e1)
                    {
                        // The exception is logged with its stack trace, while the user sees only
                        // its message under the mode's name.
                        log.log(Level.SEVERE, "couldn't new sb=" + mode, e1);
                        JOptionPane.showMessageDialog(dv, "error: " + e1.getMessage(), 
                            mode.toString(), JOptionPane.ERROR_MESSAGE);
                    }
                    catch (UserCancelledException e1)
                    {
                        // ignore.
                    }
                }
            });
        }
        return actions;
    }

    /**
     * Every mode constant follows this pattern, and only the plugin class name and the key passed
     * to PluginManager differ between them.
     */
    public final static TsMode LatexMode = new TsMode("latex")
    {
        public void install(DocWindow dv) throws InstallException,
            UserCancelledException
        {
            try
            {
                PluginManager pm = PluginManager.getInstance();
                // The plugin object must implement DocumentViewDecorator; a ClassCastException
                // from this cast is not caught and is not converted into an InstallException.
                DocumentViewDecorator dvd = (DocumentViewDecorator) 
                    pm.getInstance(dv, 
                    	"ralveria.plugin.latex.LatexPlugin", "latex");
                dvd.install(dv);
            }
            catch (PluginException e)
            {
                // InstallException takes only a message, so the PluginException's cause and stack
                // trace are not carried along.
                throw new InstallException(e.getMessage());
            }
        }
        
    };

    public final static TsMode HtmlMode = new TsMode("xhtml")
    {
        public void install(DocWindow dv) throws InstallException,
            UserCancelledException
        {
            try
            {
                PluginManager pm = PluginManager.getInstance();
                DocumentViewDecorator dvd = (DocumentViewDecorator) 
                    pm.getInstance(dv, 
                    	"ralveria.plugin.xhtml.XhtmlPlugin", "xhtml");
                dvd.install(dv);
            }
            catch (PluginException e)
            {
                throw new InstallException(e.getMessage());
            }
        }
        
    };

    /**
     * Loads the jsp2 plugin class but passes the same "xhtml" key that HtmlMode uses.
     */
    public final static TsMode JspMode = new TsMode("jsp2")
    {
        public void install(DocWindow dv) throws InstallException,
            UserCancelledException
        {
            try
            {
                PluginManager pm = PluginManager.getInstance();
                DocumentViewDecorator dvd = (DocumentViewDecorator) 
                    pm.getInstance(dv, 
                    	"ralveria.plugin.jsp2.Jsp2Plugin", "xhtml");
                dvd.install(dv);
            }
            catch (PluginException e)
            {
                throw new InstallException(e.getMessage());
            }
        }
        
    };


    public final static TsMode JavaMode = new TsMode("java")
    {
        public void install(DocWindow dv) throws InstallException,
            UserCancelledException
        {
            try
            {
                PluginManager pm = PluginManager.getInstance();
                DocumentViewDecorator dvd = 
                    (DocumentViewDecorator)pm.getInstance(dv, 
                    	"ralveria.plugin.java.JavaPlugin", "java");
                dvd.install(dv);
            }
            catch (PluginException e)
            {
                throw new InstallException(e.getMessage());
            }
        }
    };


    public final static TsMode JschemeMode = new TsMode("jscheme")
    {
        public void install(DocWindow dv) throws InstallException,
            UserCancelledException
        {
            try
            {
                PluginManager pm = PluginManager.getInstance();
                DocumentViewDecorator dvd = (DocumentViewDecorator) 
                    pm.getInstance(dv, 
                    	"ralveria.plugin.jscheme.JschemePlugin", "jscheme");
                dvd.install(dv);
            }
            catch (PluginException e)
            {
                throw new InstallException(e.getMessage());
            }
        }
    };

 
}
