package ac.uk.sanger.cgp.dataSubmission.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * A text file writer.
 */
public class BasicTextWriter {
	private BufferedWriter writer = null;
	private String newLine = null;
	private boolean closeStreamOnClose = false;

	/**
	 * Open a stream to write to.
	 * 
	 * @param out
	 *            the OutputStream
	 * @param newLine
	 *            the new-line character for the output. If null {@code System.getProperty("line.separator")} is used.
	 * @throws IOException
	 */
	public void open(final OutputStream out, final String newLine) throws IOException
	{
		// Flushes any writer left open by an earlier call before replacing it.
		close();
		// OutputStreamWriter without a charset uses the platform default encoding.
		writer = new BufferedWriter(new OutputStreamWriter(out));
		closeStreamOnClose = false;
		this.newLine = newLine;
		if (this.newLine == null) {
			this.newLine = System.getProperty("line.separator");
		}
	}

	/**
	 * Set the output file to write.
	 * 
	 * @param out
	 *            the file to write to
	 * @param newLine
	 *            the new-line character for the output. If null {@code System.getProperty("line.separator")} is used.
	 * @throws IOException
	 */
	public void open(final File out, final String newLine) throws IOException {
		close();
		writer = new BufferedWriter(new FileWriter(out));
		this.newLine = newLine;
		if (this.newLine == null) {
			this.newLine = System.getProperty("line.separator");
		}
		// Only a writer opened on a file here is closed by close(); a stream passed in by the
		// caller is only flushed.
		closeStreamOnClose = true;
	}

	/**
	 * Append the string form of an object.
	 * 
	 * @param obj
	 * @throws IOException
	 */
	public BasicTextWriter append(final Object obj) throws IOException {
		// Throws NullPointerException if called before open(), after close(), or with a null obj.
		writer.append(obj.toString());
		return this;
	}

	public BasicTextWriter appendLine(final Object obj) throws IOException {
		writer.append(obj.toString()).append(newLine);
		return this;
	}
	
	/**
	 * Finish writing. If the output stream was an object that was opened specifically for the operation by this class the
	 * underlying stream will be closed.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		if (writer != null) {
			// Flush first so buffered text reaches a caller's stream that stays open.
			writer.flush();
			if (closeStreamOnClose) {
				writer.close();
			}
		}
		// Set writer null so that it can be opened and closed and opened again.
		writer = null;
	}
}
