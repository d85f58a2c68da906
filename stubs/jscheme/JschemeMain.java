/*
 * Stand-in for the JScheme 6.1 runner jar (jscheme_6_1.jar), which no registry serves. The build
 * packs it as jscheme_6_1.jar into the jscheme plugin folder, beside Kawa's jar, and it hands its
 * command line (a Scheme file and that program's arguments) on to Kawa's kawa.repl.
 */
public class JschemeMain {
    public static void main(String[] args) throws Throwable {
        kawa.repl.main(args);
    }
}
