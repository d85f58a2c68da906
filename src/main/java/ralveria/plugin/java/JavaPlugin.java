/*
 * Installs a Java tool set into a document window. It loads element descriptors from a bundled
 * schema into the text grid, adds a "java" menu with two keyboard shortcuts, and extends the
 * status bar. To produce Java source, the document's XML tree is first rewritten in place: string
 * literals are escaped and array elements become Java array expressions. The tree is then run
 * through an XSLT stylesheet. JavaLarva takes the package and class names from the tree, writes
 * the .java file, and builds javac and java command lines from settings kept in user preferences.
 * uninstall reads documentView, menu and prevStatusText, so it only works after install.
 */
package ralveria.plugin.java;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import ns.gui.ProgressDialog;
import ns.gui.SwingWorker3;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ralveria.DocumentViewDecorator;
import ralveria.InstallException;
import ralveria.gui.CannotGenerateXmlException;
import ralveria.gui.DocWindow;
import ralveria.gui.TextDialog;
import ralveria.gui.TextGrid;
import ralveria.io.CannotWriteException;
import ralveria.io.ExternalInProsecutor;
import ralveria.io.ExternalProsecutor;
import ralveria.io.IoFunctions;
import ralveria.io.JdomOutputter;
import ralveria.schema.ElementDescriptor;

public class JavaPlugin implements DocumentViewDecorator
{
  /**
   * Settings are stored in user-level preferences for this package. Every plugin instance shares
   * them, and they persist between runs.
   */
  private static Preferences prefs =
      Preferences.userNodeForPackage(JavaPlugin.class);
  private static Logger log = Logger.getLogger(JavaPlugin.class.getName());
  /**
   * Namespace object built from NAMESPACE in the constructor; JavaLarva uses it to find the
   * package and class elements.
   */
  Namespace jdomNs;

  public JavaPlugin()
  {
    jdomNs = Namespace.getNamespace(NAMESPACE);
  }

  /**
   * Returns a new plugin with no window; install must run before its actions are used, because
   * they read documentView.
   */
  public Object newInstance()
  {
    return new JavaPlugin();
  }

  /**
   * Clears the decorator, removes the menu and restores the status text captured by install; the
   * element descriptors set by install are left in place.
   */
  public void uninstall() throws InstallException
  {
    documentView.setDecorator(null, null);
    documentView.getJMenuBar().remove(menu);
    documentView.setStatusText(prevStatusText);
  }
  private DocWindow documentView;
  private String prevStatusText;
  JMenu menu;

  public void install(DocWindow dv) throws InstallException
  {
    documentView = dv;
    dv.setDecorator("java", this);
    TextGrid textGrid = dv.getTextGrid();
    
    // The grid's root descriptor lives in NAMESPACE, the namespace the preprocessing and JavaLarva
    // lookups match against.
    ElementDescriptor rootEd = new ElementDescriptor("root", NAMESPACE);
    
    textGrid.setRootElementDescriptor(rootEd);
    
    try {
      // The leading slash resolves the resource from the classpath root, not from this class's
      // package.
      String s = "/baseschema.xml";
      URL url = getClass().getResource(s);
      log.fine("url=" + url);
      
      // A missing schema aborts install, but read or parse errors below are only logged, so
      // install still adds the menu without loaded descriptors.
      if(url == null)
      {
        throw new InstallException("resource not found url=" + s);
      }
      SAXBuilder docb = new SAXBuilder();
      Document d = docb.build(url.openStream());
      // Each child of the schema's root element is read as one element descriptor.
      List els = d.getRootElement().getChildren();
      Collection eds = new ArrayList();
      for(Iterator iterator = els.iterator(); iterator.hasNext();)
      {
        Element el = (Element) iterator.next();
        ElementDescriptor ed = ElementDescriptor.readDescriptorJdomElement(el);
        eds.add(ed);
      }
      Collection elementDescriptors = eds;
      textGrid.setElementDescriptors(elementDescriptors);
      if(log.isLoggable(Level.FINEST))
        log.finest("loaded elementDescriptors= " + elementDescriptors);
      

    } catch(IOException e) {

      log.log(Level.WARNING,"couldn't load eds",e);
    } catch(JDOMException e) {
      log.log(Level.WARNING,"couldn't load eds",e);
      
    }
   
    // The menu holds the run action, a separator, then show source, generate .java and generate
    // .class, another separator, then one edit entry per setting.
    menu = new JMenu("java");
    menu.add(runAction);
    menu.add(new JSeparator());
    menu.add(showJavaSource);
    menu.add(genJava);
    menu.add(genClass);
    menu.add(new JSeparator());
      // The setting order here is the order of the edit entries in the menu.
      Variable[] vars = {cp, sp, d, javac, java};
    for(int i =0; i < vars.length; i++)
    {
      Variable var = vars[i];
      menu.add(var.getSetAction());
    }
    dv.getJMenuBar().add(menu);


    // Each action's NAME serves both as the shortcut's label and as its text in the status bar.
    String runName = (String)runAction.getValue(Action.NAME);
    dv.installAction(runAction,KeyEvent.VK_Y,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),
        runName
    );
    String genSrcName = (String)genJava.getValue(Action.NAME);
    dv.installAction(genJava,KeyEvent.VK_U,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),
        genSrcName
    );

    String metaName = DocWindow.getMetaName();
    // The previous status text is saved so uninstall can restore it; tabs separate the added
    // shortcut hints.
    prevStatusText = dv.getStatusText();
    dv.setStatusText(
        prevStatusText + "\t" +
        metaName + "+Y=" + runName + "\t" +
        metaName + "+U=" + genSrcName
    );


    // The menu bar changed after the window was shown, so layout and painting are requested again.
    dv.invalidate();
    dv.repaint();
  }
  /**
   * A named setting stored in preferences under propKey, which falls back to defaultVal until the
   * user edits it.
   */
  private class Variable
  {
    /** human readable name, like 'classpath' */
    private String name;
    private String propKey;
    private String defaultVal;
    public Variable(String name, String propKey, String defaultVal)
    {
      this.defaultVal = defaultVal;
      this.name = name;
      this.propKey = propKey;
    }
    /** returns the value of the variable, from the user preferences if it is there */
    public String getValue()
    {
      // Preferences.get returns defaultVal when no value has been stored under the key.
      String s = prefs.get(propKey,defaultVal);
      log.fine("name=" + name + " propKey=" + propKey + " defaultVal=" + defaultVal + " val=" + s);
      return s;
    }
    /**
     * True when the value is blank or whitespace only; the javac command then leaves out the
     * option that would carry it.
     */
    public boolean isEmpty()
    {
      String s = getValue();
      return s == null || "".equals(s.trim());
    }
    /** return an action to change the value of this variable */
    public Action getSetAction()
    {
      // The label reads, for example, "edit classpath".
      Action action = new AbstractAction("edit " + this.name)
      {
        public void actionPerformed(ActionEvent e)
        {
          String s = Variable.this.getValue();
          log.fine("valuef=" + s);
          String cp = JOptionPane.showInputDialog(documentView,
              "enter value for " + name + "\n" +
              "the value is stored with your user preferences\n" +
              "and will be used globally",
              s
          );
          // Cancel leaves the stored value unchanged. Confirming an empty field stores an empty
          // string, which makes isEmpty true.
          if(cp == null) return;
          prefs.put(propKey,cp);

        }
      };
      return action;
    }
  }

  /**
   * These defaults are computed once, when the plugin is constructed. The classpath and the
   * destination directory both default to user.home/java/classes.
   */
  Variable cp = new Variable(
      "classpath", "ralveria.plugins.java.classpath", getClassRoot().getAbsolutePath()
  );
  Variable sp = new Variable(
      "sourcepath","ralveria.plugins.java.sourcepath", getSourceRoot().getAbsolutePath()
  );
  Variable d = new Variable(
      "destinationdir", "ralveria.plugins.java.destinationdir", getClassRoot().getAbsolutePath()
  );
  Variable javac = new Variable(
      "javac", "ralveria.plugins.java.javac","javac");
  Variable java = new Variable(
      "java", "ralveria.plugins.java.java","java");

  /**
   * Shows the generated source with line numbers; a generation failure is reported in an error
   * dialog.
   */
  Action showJavaSource = new AbstractAction("show java source...")
  {
    public void actionPerformed(ActionEvent e)
    {
      try {
        showJava();
      } catch(CannotGenerateXmlException e1) {
        JOptionPane.showMessageDialog(
            documentView,
            "couldn't generate java source: " +
            e1.getMessage(),
            "java",
            JOptionPane.ERROR_MESSAGE
        );
      }
    }
  };
  final public static String NAMESPACE = "http://ralveria/plugin/java";

  class CannotWriteJavaFileException extends Exception
  {
    public CannotWriteJavaFileException(String s)
    {
      super(s);
    }
  }

  /** generates and returns the javasource */
  private byte[] generateJavaSource (final Element xmlRoot)
      throws CannotGenerateXmlException
  {
    // Generation runs on a separate thread while the progress dialog is shown. Any exception is
    // captured and rethrown on the caller's thread, then wrapped in a CannotGenerateXmlException.
    // preprocessXml changes xmlRoot itself, so the rewrites remain in the document's tree after
    // the call.
    try {
      final ProgressDialog pd = new ProgressDialog(
          documentView, "generate java source", true, 2,
          new Dimension(400,150)
      );
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // A list is used as a holder because the anonymous thread cannot assign a local variable;
      // only its first entry is rethrown.
      final List exceptionHolder = new ArrayList();
      Thread t = new Thread()
      {
        public void run()
        {
          try {
            int progress=0;
            // progress++ posts the current step number, then advances it, giving steps 0, 1 and 2
            // across the three stages.
            pd.setStatus("generating XML", progress++);
            preprocessXml(xmlRoot);
            Document jd = new Document(xmlRoot);

            // The tree is written as raw UTF-8 and read back as a stream, so the transformer
            // receives it as SAX input.
            Format f = Format.getRawFormat();
            f.setEncoding("UTF-8");
            XMLOutputter xmlo = new XMLOutputter(f);
            JdomOutputter jo = new JdomOutputter(xmlo);
            InputStream result =  jo.getXmlInputStream(jd);
            InputStream is = result;

            pd.setStatus("loading XSLT stylesheet", progress++);
            URL stylesheetUrl = getClass().getResource("/javafy.xsl");
            log.fine("loading stylesheet from url=" + stylesheetUrl);
            Source xslSource = new StreamSource(stylesheetUrl.openStream());

            SAXParserFactory spf = SAXParserFactory.newInstance();

            // Not validating
            spf.setNamespaceAware(true);
            spf.setValidating(false);

            SAXParser sp = spf.newSAXParser();
            XMLReader xmlr = sp.getXMLReader();
            // The reader is namespace-aware, so the stylesheet can match the plugin's elements by
            // namespace.
            Source xmlSource = new SAXSource(xmlr, new InputSource(is));
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer(xslSource);
            StreamResult sr = new StreamResult(baos);

            pd.setStatus("transforming", progress++);
            t.transform(xmlSource, sr);
            // By this point the transform has finished writing into baos.
            baos.close();

          } catch(Exception e) {
            exceptionHolder.add(e);
          } finally {
            // Disposing in finally closes the progress dialog on success and on failure.
            pd.dispose();
          }
        }
      };
      pd.showWhileRunning(t);
      // baos is read only when no exception was captured.
      if(exceptionHolder.size() > 0)
        throw (Exception) exceptionHolder.get(0);
      return baos.toByteArray();
    } catch(Exception e) {
      log.log(Level.WARNING,"couldn't runJava",e);
      throw new CannotGenerateXmlException
          ("couldn't generate latex source: " + e.getMessage());
    }

  }

  /**
   *  does some GUI-to-java adapters:
   * * escape \" and stuff in java strings (we're using double quotes)
   * * convert arrXX elements (where XX=int, long, double...whatever...probably int)
   * to java invocations
   * @param xmlRoot
   */
  private void preprocessXml(final Element xmlRoot)
  {
    // The anonymous Runnable only groups the helper methods and the array tables. It runs at once
    // on the calling thread and walks the tree recursively, rewriting element text in place.
    new Runnable() {
      public void run()
      {
        process(xmlRoot);
      }
      private void escapeText(Element element)
      {
        // Backslashes must be doubled first; otherwise the backslashes added for newline, tab and
        // quote would be doubled again. For example, the text a"b becomes a\"b, and a tab becomes
        // the two characters \t.
        String s = element.getText();
        String ss = s.replaceAll("\\\\", "\\\\\\\\");
        ss = ss.replaceAll("\\n", "\\\\n");
        ss = ss.replaceAll("\\t", "\\\\t");
        ss = ss.replaceAll("\"", "\\\\\"");
        element.setText(ss);
      }

      private boolean inThisNamespace(Element el) {
        String s = el.getNamespaceURI();
        return NAMESPACE.equals(s);
      }

      // These three tables are parallel: one index gives the element name, the Java element type
      // and the literal suffix. For example, index 1 gives longarr, long and L.
      final String[] arrTypes =
          {"intarr","longarr","doublearr","floatarr"};
      final String[] arrNames =
          {"int","long","double","float"};
      final String[] arrSuffixes =
          {"", "L", "D", "F"};

      /**
       * returns the index into the arr_XX_s, or -1 if none found
       * @param name
       * @return
       */
      private int getArrIndex(String name)
      {
        // Linear search; for example, "doublearr" returns 2 and "stringarr" returns -1.
        for(int i =0; i < arrTypes.length; i++)
        {
          if(arrTypes[i].equals(name))
            return i;
        }
        return -1;
      }
      private void processArrType(Element el) {
        // process only calls this after getArrIndex has matched, so the exception marks a call
        // from anywhere else.
        int index = getArrIndex(el.getName());
        if(index == -1)
          throw new IllegalArgumentException("el is not an arrtype element=" + el);
        String s = el.getText();

        // double and float values keep their '.' and '-'
        String regex = index > 1 ? "[^\\d.\\-]++" : "[^\\d]++";
        log.fine("regex=" + regex);

        // Only runs of digits are kept, and any other character ('-' and '.' too, except for
        // double and float) separates values. Example: " 1, 2,3" in a longarr splits to "", "1",
        // "2", "3" and becomes new long[]{1L, 2L, 3L}.
        String[] elements = s.split(regex);
        log.fine("s=" + s);
        StringBuffer sb = new StringBuffer();
        sb.append("new ");
        sb.append(arrNames[index]);
        sb.append("[]{");
        // Empty pieces are skipped. With the possessive separator pattern they occur only at the
        // start, and split drops trailing ones. A double array " 1.5 -2" becomes new
        // double[]{1.5D, -2D}.
        for(int i =0; i  < elements.length; i++)
        {
          String element = elements[i];
          if(element.length() == 0) continue;
          sb.append(element);
          sb.append(arrSuffixes[index]);
          if(i+1 < elements.length)
            sb.append(", ");
        }
        sb.append("}");
        el.setText(sb.toString());
      }
      private void processStringArr(Element el) {
        String s = el.getText();
        // The element must carry delimiter_regex in NAMESPACE. Its value is used as a regular
        // expression, and String.split throws NullPointerException when it is null.
        String delimiter = el.getAttributeValue("delimiter_regex", NAMESPACE);
        log.fine("delimiter=" + delimiter);
        String[] elements = s.split(delimiter);
        log.fine("elen=" + elements.length);
        StringBuffer sb = new StringBuffer();
        sb.append("new String[]{");
        for(int i =0; i  < elements.length; i++)
        {
          String element = elements[i];
          if(element.length() == 0) continue;
          // Each piece is quoted, with its backslashes and double quotes escaped. For example, a"b
          // becomes "a\"b".
          sb.append("\"" + element.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
          // With delimiter "," the text "a,,b" splits into "a", "" and "b". The empty piece is
          // skipped, which yields new String[]{"a", "b"}.
          if(i+1 < elements.length)
            sb.append(", ");
        }
        sb.append("}");
        el.setText(sb.toString());
      }
      private void process(Element el)
      {
        // An element is rewritten only when both its name and its namespace match. A rewritten
        // element is not descended into; every other element is searched recursively, and
        // non-element content is ignored.
        for(ListIterator iterator = el.getContent().listIterator(); iterator.hasNext();)
        {
          Object child = iterator.next();
          if(!(child instanceof Element))
            continue;
          Element childEl = (Element) child;
          if("stringliteral".equals(childEl.getName()) &&
              inThisNamespace(childEl))
          {
            escapeText(childEl);
          } else if(getArrIndex(childEl.getName()) != -1
              && inThisNamespace(childEl)) {
            processArrType(childEl);
          } else if("stringarr".equals(childEl.getName()) &&
              inThisNamespace(childEl)) {
            processStringArr(childEl);
          } else {
            process(childEl);
          }
        }
      }
    }.run();
  }

  /**
   * The dialog is built on the calling thread and shown later on the event thread. If showing it
   * raises an Error, the text is written to the log instead.
   */
  private void showDialog(final String s)
  {
    final TextDialog monitor = new TextDialog(documentView, "java");
    monitor.setLocationRelativeTo(documentView);
    SwingUtilities.invokeLater(new Runnable() {
      public void run()
      {
        try {
            monitor.setText(s);
            monitor.setVisible(true);
        } catch(Error e) {
          log.log(Level.WARNING,"couldn't display source", e);
          log.info("source (which I couldn't display:\n" + s);
        }
      }
    });

  }
  private void showJava() throws CannotGenerateXmlException
  {
    final String enc = "UTF-8";
    try {
      // The bytes are decoded as UTF-8, the encoding set on the serializer in generateJavaSource.
      String javaString = new String(
          generateJavaSource(documentView.getTextGrid().getXmlRoot()), "UTF-8");
      // In MULTILINE mode, ^.*$ matches each line without its terminator, and a final line
      // terminator does not add an extra empty numbered line.
      Pattern p = Pattern.compile("^.*$", Pattern.MULTILINE);
      Matcher m = p.matcher(javaString);
      StringBuffer sb = new StringBuffer();
      int i =1;
      while (m.find()) {
        sb.append(getMarginText(i++) + m.group() + "\n");
      }

      showDialog(sb.toString());

    } catch(UnsupportedEncodingException e) {
      log.severe("unsupported encoding=" + e +
          " wtf? coding is " + enc);
    } catch(CannotWriteException e) {
      log.log(Level.WARNING,"CannotWriteException",e);
      throw new CannotGenerateXmlException
          ("couldn't create xml root");
    }

  }
  /**
   * Line numbers are padded with spaces to this width. For example, 7 becomes "7" plus four
   * spaces, while 12345 gets no padding and runs straight into the code.
   */
  int marginWidth = 5;
  private String getMarginText(int lineNumber)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(String.valueOf(lineNumber));
    while(sb.length() < marginWidth)
    {
      sb.append(' ');
    }
    return sb.toString();
  }
  /**
   * The default for the sourcepath setting, java/src under the user's home directory.
   */
  protected File getSourceRoot() {
    return new File(System.getProperty("user.home"), "java/src");
  }
  /**
   * The default for the classpath and destination settings; it also decides where getJavaClassFile
   * looks.
   */
  protected File getClassRoot() {
    return new File(System.getProperty("user.home"), "java/classes");
  }
  /**
   * Writes the generated .java file; any failure is shown in an error dialog.
   */
  private Action genJava = new AbstractAction("generate .java file")
  {
    public void actionPerformed(ActionEvent ae)
    {
      try {
        new JavaLarva(documentView.getTextGrid().getXmlRoot()).generateJavaFile();
      } catch(Exception e) {
        log.log(Level.WARNING,"generate jsp file",e);
        JOptionPane.showMessageDialog(
            documentView,
            "couldn'tgenerate .java file: "
            + e,
            "generate .java file",
            JOptionPane.ERROR_MESSAGE
        );
      }
    }
  };
  /**
   * One run of the tool chain for the current tree. Package and class names are read once in the
   * constructor, and the generated source is cached after its first request.
   */
  class JavaLarva
  {
    Element xmlRoot;
    String packageName;
    String className;
    private byte[] javaBytes;

    public JavaLarva(Element xmlRoot) throws CannotWriteException
    {
      this.xmlRoot = xmlRoot;
      // Package elements are searched anywhere in the tree, and the first one in document order
      // wins.
      Iterator packages = xmlRoot.getDescendants(new ElementFilter("package", jdomNs));
      if(false == packages.hasNext())
      {
        log.info("no package element, assuming default package");
        // An empty name means the default package; getQualifiedClassName then returns the bare
        // class name.
        packageName = "";
      } else {
        packageName = ((Element) packages.next()).getTextTrim();
        if(packages.hasNext())
        {
          log.warning(">1 package elements found, " +
              "assuming this class is in the first that occurs in the document");
        }
      }
      log.fine("packagename="+packageName);

      // Unlike the package, the class element must be a direct child of the root. Its name
      // attribute is read without a namespace.
      Element cls = xmlRoot.getChild("class", jdomNs);
      if(cls == null)
        throw new CannotWriteException("couldn't find class element");
      className = cls.getAttributeValue("name");
      log.fine("classname=" + className);
    }

    public String getClassName()
    {
      return className;
    }

    public String getPackageName()
    {
      return packageName;
    }
    public byte[] getJavaBytes()
        throws CannotGenerateXmlException
    {
      // The source is generated only on the first call, so later calls in the same run reuse the
      // same bytes.
      if(javaBytes == null)
      {
        javaBytes = generateJavaSource(xmlRoot);
      }
      return javaBytes;
    }
    public File getJavaSourceFile()
    {
      // The .java file goes next to the saved document, or into the temp directory when the
      // document has no file yet.
      File sourceDir = documentView.getDocumentFile();
      if(sourceDir == null)
      {
        sourceDir = new File(System.getProperty("java.io.tmpdir"));
        log.info("document file is null, assuming doc hasn't been saved yet, using "
            + sourceDir + " instead");
      } else {
        sourceDir = sourceDir.getParentFile();
      }
      return new File(getFilePath(sourceDir, ".java"));

    }

    public File getJavaClassFile()
    {
      // Uses getClassRoot, not the destinationdir setting.
      return new File(getFilePath(getClassRoot(), ".class"));
    }

    private String getFilePath(File parentDir, String suffix)
    {
      // For directory /home/u/docs, package com.x and class Foo, the path is
      // /home/u/docs/com/x/Foo.java.
      String fname = parentDir.getAbsolutePath() + File.separatorChar;

      fname += getPackageName().replace('.', File.separatorChar);
      fname += File.separatorChar + getClassName();
      return fname + suffix;
    }
    public void generateJavaFile() throws CannotGenerateXmlException, IOException
    {
      File outputfile = getJavaSourceFile();
      File parent = outputfile.getParentFile();
      // Creates the package directories; the return value of mkdirs is not checked.
      parent.mkdirs();
      IoFunctions.getInstance().writeFile(outputfile, getJavaBytes());
      log.fine("wrote javaBytes to " + outputfile);
    }
    private String getClassfileCmd()
    {
      // builds the javac command line; paths are quoted on windows
      String cmd;
      // Any os.name containing "win", in any case, selects the quoted form.
      if(System.getProperty("os.name").toLowerCase().indexOf("win") == -1)
      {
        // -classpath is always passed, while -sourcepath and -d are dropped when blank. An example
        // with the defaults is: javac -sourcepath /h/java/src -classpath /h/java/classes -d
        // /h/java/classes /h/docs/Foo.java.
        cmd =
            javac.getValue() +
            (sp.isEmpty() ? "" :
            " -sourcepath " + sp.getValue()) +
            " -classpath " + cp.getValue() +
            (d.isEmpty() ? "" :
            " -d " + d.getValue()) +
            " " + getJavaSourceFile().getAbsolutePath();
      } else {
        cmd =
            "\"" + javac.getValue() +"\"" +
            (sp.isEmpty() ? "" :
            " -sourcepath \"" + sp.getValue() +"\"") +
            " -classpath \"" + cp.getValue()+"\""+
            (d.isEmpty() ? "" :
            " -d \"" + d.getValue() + "\"") +
            " \"" + getJavaSourceFile().getAbsolutePath()+"\"";
      }
      log.fine("executing: " + cmd);
      return cmd;
    }
    public String getQualifiedClassName()
    {
      // Package com.x and class Foo give com.x.Foo; the default package gives Foo.
      return "".equals(packageName) ?
          getClassName() :
          (packageName + "." + getClassName());
    }


    /**
     * generates the .java, compiles it, then executes it
     */
    public void execute()
        throws IOException, CannotGenerateXmlException
    {
      // The .java file is written before any command is built, so javac has a file to compile.
      generateJavaFile();
      ExternalProsecutor externalProsecutor =
          new ExternalProsecutor(documentView, "java!")
          {
            // When a command fails, this handler shows the numbered generated source so the user
            // can match compiler messages to lines.
            public boolean handleException(String cmd, int returnCode)
            {
              try {
                showJava();
              } catch(CannotGenerateXmlException e) {
                log.log(Level.WARNING,"couldn't showJava",e);
              }
              return false;
            }

          };
      String javacCmd = getClassfileCmd();
      String cmd;
      // The run command shares the classpath setting with javac; on Windows only the classpath is
      // quoted.
      if(System.getProperty("os.name").toLowerCase().indexOf("win") == -1)
      {
        cmd = java.getValue() + " -classpath " + cp.getValue() + " " +
            getQualifiedClassName();
      } else {
        cmd = java.getValue() + " -classpath \"" + cp.getValue() + "\" " +
            getQualifiedClassName();
      }
      // The last arguments entered are offered again as the default, because args is a plugin
      // field shared by every run.
      args = JOptionPane.showInputDialog(
          documentView,
      "enter any commandline args",
        args
      );
      // cancelled: nothing runs
      if(args == null) return;
      cmd = cmd + " " + args;
      log.fine("executing: " + cmd);
      // javac comes first and the program second, in one call.
      externalProsecutor.execute(new String[] {
        javacCmd,
        cmd
      }, null);
    }
  }
  /**
   * The last command-line arguments entered; null until the first run, so the first dialog starts
   * empty.
   */
  String args;
  /**
   * A callback that runs a javac command line and may raise ExternalProcessException.
   */
  public interface JavacRunner
  {
    public void javac(String cmd) throws ExternalInProsecutor.ExternalProcessException;
  }
  /**
   * Each run builds a new JavaLarva, so it reflects the current tree and the current settings.
   */
  Action runAction = new AbstractAction("java!")
  {
    public void actionPerformed(ActionEvent e)
    {
      try {
        new JavaLarva(documentView.getTextGrid().getXmlRoot()).execute();
      } catch(Exception e2) {
        log.log(Level.WARNING,"execute java",e2);
        JOptionPane.showMessageDialog(
            documentView,
            "couldn'tjava!: "
            + e2,
            "java!",
            JOptionPane.ERROR_MESSAGE
        );
      }
    }
  };
  private Action genClass = new AbstractAction("generate .class file")
  {
    public void actionPerformed(ActionEvent ae)
    {
      try {
        // The .java file is written on the event thread, and only the compile runs in the
        // background.
        final JavaLarva jl = new JavaLarva(documentView.getTextGrid().getXmlRoot());
        jl.generateJavaFile();
        final String cmd = jl.getClassfileCmd();
        SwingWorker3 worker = new SwingWorker3()
        {
          // Returns the exception instead of throwing it, so finished can show it; null means the
          // compile succeeded.
          public Object construct()
          {
            try {
              new ExternalInProsecutor(cmd, 20000L).execute();
            } catch(ExternalInProsecutor.ExternalProcessException e) {
              return e;
            }
            return null;
          }

          // On failure it shows two dialogs: the numbered source and the process's plain-text
          // message.
          public void finished()
          {
            if(get() != null)
            {
              Object o = get();
              if(o instanceof ExternalInProsecutor.ExternalProcessException)
              {
                try {
                  showJava();
                } catch(CannotGenerateXmlException e) {
                  log.log(Level.WARNING, "couldn't showJava", e);
                }
                ExternalInProsecutor.ExternalProcessException e = (ExternalInProsecutor.ExternalProcessException) o;
                showDialog(e.getPlaintextMessage());
              } else {
                log.warning("how did we get here?");
              }
            }
          }
        };
        worker.start();

      } catch(Exception e) {
        log.log(Level.WARNING,"generate class file",e);
        JOptionPane.showMessageDialog(
            documentView,
            "couldn'tgenerate .class file: "
            + e,
            "generate .class file",
            JOptionPane.ERROR_MESSAGE
        );
      }
    }
  };

}
