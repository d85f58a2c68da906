/*
 * Swing action that asks for a regular expression and selects every match, in the whole document
 * or only inside the current selections. actionPerformed opens a dialog that is built once and
 * reused. The dialog waits for input on a background thread, then passes the pattern back to the
 * event thread, where highlightRegexSections runs the search as an Editation through
 * textGrid.editDoc. If nothing ends up selected, the last undo entry is rolled back and the dialog
 * reopens with the pattern in red. A bad pattern becomes a CannotEditException, shown in an error
 * box.
 */
package ralveria.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ns.gui.TableLayout;

class RegexSelectAction extends AbstractAction {
	/**
	 * Only one instance exists per action, so the field keeps the last pattern between openings.
	 */
	class RegexDialog extends FrameDialog {

		private JTextField regexField = new JTextField();

		private JPanel jp;

		private JLabel instructionLabel = new JLabel("RET=OK, ESC=cancel");

		private JLabel statusLabel = new JLabel();

		public RegexDialog() {
			super(parentFrame, new JPanel());
			jp = getControlPanel();
			decorateComponent(jp);

			// gm is a 4-pixel empty border on every side. The single column is 300 wide, and the
			// field row is 20 + 2 × 2.5 = 25 tall against 20 for each label row.
			int gm = 4;
			double bestWidth = 300;
			int labelHeight = 20;
			double gap = 2.5;
			double fieldHeight = labelHeight + 2 * gap;
			double[][] size = { { bestWidth }, { labelHeight, fieldHeight,
					labelHeight, labelHeight } };
			TableLayout tl = new TableLayout(size);

			jp.setLayout(tl);
			jp.setBorder(BorderFactory.createEmptyBorder(gm, gm, gm, gm));

			JLabel jl = new JLabel("regular expression:");
			decorateComponent(jl);
			jp.add(jl, "0,0");

			jp.add(regexField, "0,1");
			decorateComponent(instructionLabel);
			jp.add(instructionLabel, "0,2");
			jp.setFocusCycleRoot(true);

			decorateComponent(regexField);

			decorateComponent(statusLabel);
			jp.add(statusLabel, "0,3");
			// Any focus gained by gd is forwarded to the regex field, so typing goes straight into
			// the pattern.
			gd.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					regexField.requestFocus();
				}

				public void focusLost(FocusEvent e) {
				}
			});

		}

		public String getRegex() {
			return regexField.getText();
		}

		/** shows the dialog on a new thread; failed marks the previous pattern as having no matches */
		public void showGatherRegex(boolean failed) {
			// On a normal open the old text is selected so typing replaces it; after a search with
			// no match it stays unselected and turns red so it can be edited.
			if (!failed) {
				regexField.selectAll();
				regexField.setForeground(Color.black);
			} else {
				regexField.setForeground(Color.red);
			}
			// The status line shows the scope the coming search will use, counted before the
			// dialog opens.
			if (textGrid.selectionManager.isSelection()) {
				statusLabel.setText("search within "
						+ textGrid.selectionManager.getSelections().size()
						+ " selections");
			} else {
				statusLabel.setText("search entire document");
			}
			// showAndWait blocks until the dialog closes, so it runs on a new thread; the result
			// is applied back on the event thread through invokeLater because it touches Swing and
			// document state.
			Runnable runnable = new Runnable() {
				public void run() {
					RegexDialog.this.showAndWait();
					// Cancelling leaves the current selections as they were.
					if (wasCancelled()) {
						return;
					}
					final String regex = getRegex();
					log.fine("r=" + regex);
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							try {
								highlightRegexSections(regex);
								// A selection now means at least one match: the cursor jumps to
								// the next highlight and the count is flashed for 2000 ms.
								if (textGrid.selectionManager.isSelection()) {
									textGrid.moveCursorNextHighlightAction.actionPerformed(null);
									ui.flashMessage(
											textGrid.selectionManager.getSelections().size()
													+ " matches highlighted",
											2000, UserInterface.MESSAGETYPE_INFORMATION);
								} else {
									// With no match the last undo entry is reverted, and the
									// dialog reopens via a fresh thread; this repeats until a
									// match is found or the user cancels.
									try {
										textGrid.undoManager
												.undoLast();
									} catch (CannotUndoItException e) {
										log
												.warning("counldn't undo: "
														+ e);
									}
									showGatherRegex(true);
								}
							} catch (CannotEditException e) {
								// Reached for an invalid pattern, with the syntax description in
								// the message.
								JOptionPane
										.showMessageDialog(
												parentFrame,
												"couldn't highlight pattern="
														+ regex
														+ "\n"
														+ e.getMessage(),
												"regex",
												JOptionPane.ERROR_MESSAGE);
							}

						}
					});
				}
			};
			new Thread(runnable).start();
		}

	}

	RegexDialog rDialog;

	RegexSelectAction(TextGrid textGrid, String name, JFrame parentFrame,
			UserInterface ui) {
		super(name);
		this.textGrid = textGrid;
		this.parentFrame = parentFrame;
		this.ui = ui;
		// Created after parentFrame, ui and textGrid are set, because the dialog's constructor
		// passes parentFrame to its superclass.
		rDialog = new RegexDialog();
	}

	/** main regex dialog */

	public void actionPerformed(ActionEvent e) {
		rDialog.showGatherRegex(false);
	}

	final Logger log = Logger.getLogger(TextGrid.class.getName() 
			+ ".regex");

	final JFrame parentFrame;
	final UserInterface ui;
	final TextGrid textGrid;
	/** selects all matches of regex, as an Editation */
	final void highlightRegexSections(final String regex)
			throws CannotEditException {
		textGrid.editDoc(new Editation() {

			private void highlightRegex(Pattern pattern, int startOff,
										int endOff) {
				// Matcher positions are relative to this extracted text, so startOff is added
				// back; a range starting at 100 with a match at 3..7 selects offsets 103..107.
				String text = textGrid.texticle.getText(startOff, endOff,
						false, false);
				log.fine("s=" + text);
				log.fine("slen=" + text.length() + " soff=" + startOff
						+ " endoff=" + endOff);
				Matcher m = pattern.matcher(text);
				log
						.fine("indexof s=" + regex + " ="
								+ text.indexOf(regex));
				// Each match is added as its own selection.
				while (m.find()) {
					log.fine("found match s=" + m.start() + " end="
							+ m.end());
					textGrid.selectionManager.select(
							textGrid.texticle.getTextPoint(startOff
									+ m.start()), textGrid.texticle.getTextPoint(startOff
									+ m.end()), false);
				}
			}

			public void doIt() throws CannotEditException {
				try {
					// Compiled inside the try so a syntax error reaches the caller as
					// CannotEditException.
					Pattern p = Pattern.compile(regex);
					// With no selection the range is the whole document, from offset 0 to the last
					// character; the end offset is exclusive, so it is one past that character.
					if (!textGrid.selectionManager.isSelection()) {
						log.fine("no selection, assuming whole doc");
						highlightRegex(p, 0,
								textGrid.texticle
										.getLastCharacterPosition()
										.getOffset() + 1);
					} else {
						// The old ranges are copied before clearSelection, so the loop walks them
						// while new matches are added to the same manager.
						LinkedList ll = (LinkedList) textGrid.selectionManager.getSelections()
								.clone();
						textGrid.selectionManager.clearSelection();
						for (Iterator iterator = ll.iterator(); 
								iterator.hasNext();) {
							TextGrid.SelectionManager.Selection s = 
								(TextGrid.SelectionManager.Selection) iterator
									.next();
							highlightRegex(p, s.getStartPosition()
									.getOffset(), s.getEndPosition()
									.getOffset());
						}
					}
					log.fine("sels="
							+ textGrid.selectionManager.getSelections());
				} catch (PatternSyntaxException e) {
					log.fine("invalid patternsequence=" + e);
					throw new CannotEditException(
							"invalid pattern syntax: " + e.getDescription());
				}

			}

			public String getDescription() {
				return "select pattern=" + regex;
			}

			// The pattern length is reported as the size an UndoManager counts against its byte
			// cap.
			public int getSize() {
				return regex.length();
			}

			public void undoIt() throws CannotUndoItException {

			}

		}, true);
	}
}
