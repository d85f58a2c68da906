/*
 * Robot-driven tests of the java mode plugin: running a structured Java document, showing the
 * numbered source on a compile error, showing the generated source, and writing the .java and
 * .class files. The shared DOC uses the plugin's namespace, with elements for the package, the
 * class, a string literal and an int array, which the plugin turns into ordinary Java source. Each
 * test opens DOC, or a broken variant of it, in a java-mode window and checks the dialogs or files
 * that the menus and shortcuts produce.
 */
package ralveria.plugin;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ralveria.Gui;
import ralveria.gui.DocWindow;

public class JavaTest {
    static final String DOC = "<j:root xmlns:j=\"http://ralveria/plugin/java\"><j:package>demo</j:package>"
        + "<j:class name=\"Hello\">public static void main(String[] args) { System.out.println(<j:stringliteral>say \"hi\"</j:stringliteral>);"
        + " int s = 0; for (int x : <j:intarr>1 2 3</j:intarr>) s += x; System.out.println(\"sum \" + s); }</j:class></j:root>";

    @Test
    public void runCompilesAndRunsTheProgram() throws Exception {
        DocWindow dw = Gui.modeDocument("java", DOC);
        Gui.menu(dw, new String[] {"java", "edit java"});
        // The edit-java entry asks for a command, which is answered with the java launcher of the
        // running JVM.
        Gui.answerInput(new File(System.getProperty("java.home"), "bin/java").getPath());
        Gui.focus(dw);
        Gui.ctrl(KeyEvent.VK_Y);
        Gui.answerInput("");
        // The program prints the sum of the intarr values 1, 2 and 3, which is 6.
        String out = Gui.dialogText("java!", "sum 6");
        // The output must keep the escaped quotes of the string literal.
        assertTrue(out, out.contains("say \"hi\""));
    }

    @Test
    public void aCompileErrorShowsTheNumberedSource() throws Exception {
        // Dropping the value after "int s =" makes the generated source fail to compile.
        DocWindow dw = Gui.modeDocument("java", DOC.replace("int s = 0;", "int s = ;"));
        Gui.menu(dw, new String[] {"java", "java!"});
        Gui.answerInput("");
        String src = Gui.dialogText("java", "int s = ;");
        assertTrue(src, src.contains("1    package demo;"));
    }

    @Test
    public void sourceJavaFileAndClassFile() throws Exception {
        DocWindow dw = Gui.modeDocument("java", DOC);
        Window[] before = Gui.showing();
        Gui.menu(dw, new String[] {"java", "show java source..."});
        // The intarr element is rendered as an int array initializer.
        assertTrue(Gui.dialogText("java", "public class Hello").contains("for (int x : new int[]{1, 2, 3})"));
        File java = new File(System.getProperty("java.io.tmpdir"), "demo/Hello.java");
        // The old file is deleted so that waitFile can only succeed on a newly written one.
        java.delete();
        Gui.focus(dw);
        Gui.ctrl(KeyEvent.VK_U);
        Gui.waitFile(java);
        assertTrue(new String(Files.readAllBytes(java.toPath()), "UTF-8").startsWith("package demo;"));
        // The class file is expected under java/classes in the home folder, in the package's demo
        // subfolder.
        File cls = new File(System.getProperty("user.home"), "java/classes/demo/Hello.class");
        Gui.menu(dw, new String[] {"java", "generate .class file"});
        Gui.waitFile(cls);
    }
}
