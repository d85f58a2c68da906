package ralveria;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.swing.JMenuBar;

import org.junit.Test;

import ralveria.gui.DocWindow;

public class MainTest {

    @Test
    public void startOpensAPlainDocumentWindow() throws Exception {
        java.awt.Window[] before = Gui.showing();
        Main.main(new String[0]);
        final DocWindow dw = Gui.newWindow(before);
        String menus = (String) Gui.onEdt(new Callable() {
            public Object call() {
                JMenuBar mb = dw.getJMenuBar();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mb.getMenuCount(); i++) sb.append(mb.getMenu(i).getText()).append(' ');
                return sb.toString().trim();
            }
        });
        assertEquals("ralveria", dw.getTitle());
        assertEquals("File Edit View Scripts Window Help", menus);
    }
}
