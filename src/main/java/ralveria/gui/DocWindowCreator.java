/*
 * Single-method factory for a document view's UserInterface that may fail with InstallException.
 */
package ralveria.gui;

import ralveria.InstallException;

public interface DocWindowCreator {
    UserInterface createDocumentView() throws InstallException;
}
