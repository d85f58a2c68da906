/*
 * Declares a single method, getText, that returns text as an int array.
 */
package ralveria.gui;

/** @needsdoc */
public interface TextArr {
      public int [] getText();
}
