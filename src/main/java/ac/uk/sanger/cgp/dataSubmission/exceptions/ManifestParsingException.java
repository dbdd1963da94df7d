package ac.uk.sanger.cgp.dataSubmission.exceptions;

import java.io.IOException;

/**
 * An exception that arises as a result of problems parsing the driver manifest file.
 *
 */
public class ManifestParsingException extends IOException {
	/**
	 * Extends IOException, so any catch of IOException also catches it; more specific catch blocks
	 * must come first.
	 */
	private static final long serialVersionUID = 936067365840128275L;
	
	public ManifestParsingException() {
		super();
	}
	
	public ManifestParsingException(final String message) {
		super(message);
	}
	
	public ManifestParsingException(final Throwable cause) {
		super(cause);
	}

	public ManifestParsingException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
