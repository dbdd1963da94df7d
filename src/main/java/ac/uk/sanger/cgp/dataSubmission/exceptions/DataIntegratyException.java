/*
 * A checked exception, extending Exception, for integrity problems found in data; its four
 * constructors pass an optional message and cause straight to the superclass.
 */
package ac.uk.sanger.cgp.dataSubmission.exceptions;

/**
 * Data integrity problem.
 * 
 */
public class DataIntegratyException extends Exception {
	
	private static final long serialVersionUID = 647330835426871502L;

	public DataIntegratyException() {
		super();
	}

	public DataIntegratyException(final String message) {
		super(message);
	}

	public DataIntegratyException(final Throwable cause) {
		super(cause);
	}

	public DataIntegratyException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
