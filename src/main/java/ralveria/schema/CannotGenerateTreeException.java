/*
 * Checked exception carrying an optional message and no other state.
 */
package ralveria.schema;

public class CannotGenerateTreeException extends Exception {

  public CannotGenerateTreeException  () {}
  public CannotGenerateTreeException(String s) {
    super(s);
  }
}
