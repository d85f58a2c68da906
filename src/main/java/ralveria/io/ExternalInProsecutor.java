package ralveria.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Class that is able to execute an external process/command line program.
 *  
 */
public class ExternalInProsecutor {
	/**
	 * Uses ExternalProsecutor's logger name, so both classes write to the same logger.
	 */
	private static Logger log = Logger.getLogger(ExternalProsecutor.class.getName());

	private String cmd;

	private File workingdir;

	/**
	 * Default 20000 ms: how long execute waits for the reader thread before reading the exit code.
	 */
	private long timeout = 20000;

	/**
	 * The exit code that counts as success; 0 by default.
	 */
	private int successCode = 0;

	public int getSuccessCode() {
		return successCode;
	}

	public void setSuccessCode(int successCode) {
		this.successCode = successCode;
	}

	/**
	 * Constructor
	 * 
	 * @param cmd
	 *            the command to be executed
	 */
	public ExternalInProsecutor(String cmd) {
		this.cmd = cmd;
	}

	/**
	 * Constructor
	 * 
	 * @param cmd
	 *            command to be executed
	 * @param timeout
	 *            timeout in milliseconds for this command to return
	 */
	public ExternalInProsecutor(String cmd, long timeout) {
		this(cmd);
		this.timeout = timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * @param workingdir
	 *            sets the workingdirectory for the external tool
	 */
	public void setWorkingdir(File workingdir) {
		this.workingdir = workingdir;
	}

	String sout;

	String serr;

	public String getSout() {
		return sout;
	}

	public String getSerr() {
		return serr;
	}

	/**
	 * 
	 * executes the process IN ALL SYNCHRONICITY
	 * 
	 * 
	 * 
	 * @throws ExternalProcessException
	 *             if exit value is other than the success code or the process wasn't able to
	 *             complete within the given time limit.
	 */
	public void execute() throws ExternalProcessException {
		// Created up front so command, output and message can all be attached before it is thrown.
		final ExternalProcessException epe = new ExternalProcessException(cmd);
		log.info("executing external processScriptElement cmd=" + cmd + " wdir=" + workingdir);
		try {

			final Process p;
			if (workingdir == null) {
				p = Runtime.getRuntime().exec(cmd);
			} else {
				// A null environment inherits this process's environment, as the branch without a
				// working directory does.
				p = Runtime.getRuntime().exec(cmd, null, workingdir);
			}

			final StringBuffer outsb = new StringBuffer();
			final StringBuffer errsb = new StringBuffer();
			Thread t2 = new Thread() {
				public void run() {
					try {
						final InputStreamReader es = new InputStreamReader(p.getErrorStream());
						InputStreamReader is = new InputStreamReader(p.getInputStream());

						// stderr is read on its own thread while stdout is read here, so neither
						// pipe fills up. Both are also echoed to System.out.
						Thread t3 = new Thread() {
							public void run() {
								try {
									int c;
									while ((c = es.read()) != -1) {
										errsb.append((char) c);
										System.out.print((char) c);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						};
						t3.start();
						int c;
						while ((c = is.read()) != -1) {
							outsb.append((char) c);
							System.out.print((char) c);
						}
						t3.join();
						log.fine("stdout, stderr read");
						/*
						 * stdout, stderr are closed once the process p is terminated, so it is
						 * enough to wait on p.
						 */
						p.waitFor();
						log.fine("p.waitFor() returned");

					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			};
			t2.start();
			try {
				// join returns when the timeout passes even if the reader is still running; sout
				// and serr then hold only what was read so far.
				t2.join(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			log.fine("t2 joined or timed out");
			this.sout = outsb.toString();
			this.serr = errsb.toString();
			epe.setStdOut(sout);
			epe.setStdErr(serr);
			final int successCode = getSuccessCode();
			// exitValue() throws IllegalThreadStateException while the process is still running;
			// that case destroys the process and is reported below as a timeout.
			try {
				p.exitValue();
			} catch (IllegalThreadStateException e) {
				p.destroy();
				throw e;
			}
			if (p.exitValue() != successCode) {
				epe.setMessage("processScriptElement returned exitvalue =  " + p.exitValue() + " (value of anything other than "
						+ successCode + " usually indicates an error)");
				throw epe;
			} // else ok
			return;

		} catch (IOException e) {

			log.log(Level.WARNING,e.getMessage(),e);
			epe.setMessage("IO exception: " + e.getMessage());
			throw epe;
		} catch (IllegalThreadStateException e) {
			// Integer division: a timeout of 20000 ms shows as 20, and 1500 ms shows as 1.
			epe.setMessage("timed out after waiting " + (timeout / 1000) + "seconds");
			throw epe;
		}
	}

	/**
	 * Non-static inner class, so an instance always belongs to an ExternalInProsecutor. getMessage
	 * returns the field set by setMessage, not a message passed to Exception.
	 */
	public class ExternalProcessException extends Exception {
		private String command;

		public String getCommand() {
			return command;
		}

		public void setCommand(String command) {
			this.command = command;
		}

		public ExternalProcessException() {
		}

		public ExternalProcessException(String command) {
			this.command = command;
		}

		private String message;

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setStdErr(String stdErr) {
			this.stdErr = stdErr;
		}

		public void setStdOut(String stdOut) {
			this.stdOut = stdOut;
		}

		public String getStdErr() {
			return stdErr;
		}

		public String getStdOut() {
			return stdOut;
		}

		private String stdErr, stdOut;

		/**
		 * The first argument is stored as stderr.
		 */
		public ExternalProcessException(String stdIn, String stdOut) {
			this.stdErr = stdIn;
			this.stdOut = stdOut;
		}

		/**
		 * @return this error message was created using stdout, stderr information
		 */
		public String getPlaintextMessage() {

			StringBuffer sb = new StringBuffer();
			// A message that was never set is appended as "null".
			sb.append(getMessage());

			sb.append("\n\ncommand:\n" + getCommand());

			sb.append("\n\nstd Out:\n" + getStdOut());
			sb.append("\n\nstd Err:\n" + getStdErr());
			return sb.toString();
		}

		/**
		 * @return this error message was created using stdout, stderr information
		 */
		public String getHtmlMessage() {
			Element e = new Element("html");
			Element body = new Element("body");
			e.addContent(body);
			final Element head = new Element("h3");
			body.addContent(head);
			head.setText(getMessage());
			addStanza(body, "green", "command:", getCommand());

			addStanza(body, "blue", "std Out:", getStdOut());
			addStanza(body, "red", "std Err:", getStdErr());

			Format f = Format.getPrettyFormat();

			f.setOmitDeclaration(true);
			f.setOmitEncoding(true);

			// Pretty-printed HTML with no XML declaration or encoding. XMLOutputter escapes markup
			// characters in the texts set above.
			return new XMLOutputter(f).outputString(new Document(e));
		}

		private void addStanza(Element body, String headColor, String headText, String text) {
			Element out;
			out = new Element("h4");
			Element ofont = new Element("font");
			ofont.setAttribute("color", headColor);
			ofont.setText(headText);
			out.addContent(ofont);
			body.addContent(out);
			Element otext = new Element("p");
			otext.setText(text);
			body.addContent(otext);
		}
	}
}
