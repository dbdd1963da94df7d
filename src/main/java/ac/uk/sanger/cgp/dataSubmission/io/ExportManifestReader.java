package ac.uk.sanger.cgp.dataSubmission.io;

import ac.uk.sanger.cgp.dataSubmission.ExportManifestItem;
import ac.uk.sanger.cgp.dataSubmission.FileType;
import ac.uk.sanger.cgp.dataSubmission.exceptions.ManifestParsingException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

/**
 * Read the lane files for the sample.
 *
 */
public class ExportManifestReader {
	private ResourceBundle labels			= ResourceBundle.getBundle("LanguageResources");
	private BufferedReader reader			= null;
	/**
	 * Regular expression for String.split; the default splits on any run of whitespace, so fields
	 * cannot contain spaces.
	 */
	private String separator				= "\\s+";
	private String currentLine				= null;
	private boolean closeStreamOnClose		= false;
	
	/**
	 * Set the input export manifest to be read.
	 * 
	 * @param is The input stream to read from
	 */
	public void open(final InputStream is) {
		reader = new BufferedReader(new InputStreamReader(is));
	}
	
	/**
	 * Set the input export manifest to be read.
	 * 
	 * @param file The file to read from
	 * @throws IOException
	 */
	public void open(final File file) throws IOException {
		reader = new BufferedReader(new FileReader(file));
		closeStreamOnClose = true;
	}
	
	/**
	 * Read the next line from the input and return it if it is a header line starting with a "#".
	 * 
	 * @return the header line, or null if the line read is not a header line or the end of the file has been reached.
	 * @throws IOException
	 * 
	 */
	public String nextHeaderLine() throws IOException {
		// Read comment header
		currentLine = reader.readLine();
		if (currentLine != null) {
			if (currentLine.startsWith("#")) {
				return currentLine;
			}
		}
		// The non-header line stays in currentLine, so nextLine() parses it next instead of losing
		// it.
		return null;
	}
	
	/**
	 * Retrieve the next line from the input. Lines that start with a "#" will be skipped. Each line must hold six
	 * entries, the first being the sample name.
	 * 
	 * @return the next export manifest item, or null if the end of the file has been reached.
	 * @throws ManifestParsingException
	 * @throws IOException
	 * 
	 */
	public ExportManifestItem nextLine() throws IOException {
		
		// Reading starts from currentLine, so nextHeaderLine() must be called at least once first;
		// otherwise currentLine is still null and no items are returned.
		while (currentLine != null && currentLine.startsWith("#")) {
			currentLine = reader.readLine();
		}
		if (currentLine == null) {
			return null;
		}
		
		String[] bits = currentLine.split(separator);
		// Exactly six fields. A leading space yields an empty first field, so " a b c d e f"
		// splits into seven and is rejected.
		if (bits.length == 6) {
			// Read ahead before returning so the next call starts on the following line.
			currentLine = reader.readLine();
			// Column order is sample, library, run, lane, file type tag, path; the file type
			// column comes before the path. No checksum is read.
			return new ExportManifestItem(bits[0], bits[1], bits[2], bits[3], new File(bits[5]), FileType.getFileType(bits[4]), null);
		}
		
		// The bad line stays in currentLine, so calling nextLine() again throws the same error.
		throw new ManifestParsingException(String.format(labels.getString("incorrectManifestLineLength"), bits.length) + " :" + currentLine);
	}
	
	/**
	 * Close the reader if it was opened on a file by this class. A stream passed in to {@code open()} is left open.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		if (reader != null && closeStreamOnClose) {
			reader.close();
		}
	}
	
	/**
	 * @return the column separator character
	 */
	public String getSeparator() {
		return separator;
	}
	
	/**
	 * @param separator the column separator character to set
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}
}
