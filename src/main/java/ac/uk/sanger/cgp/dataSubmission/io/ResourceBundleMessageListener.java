package ac.uk.sanger.cgp.dataSubmission.io;

/**
 * For passing messages out to a front end.
 * 
 */
public interface ResourceBundleMessageListener {
	
	/**
	 * Pass a message out to the calling user interface.
	 * 
	 * @param message a resource bundle key that can include formatting
	 * @param args any arguments
	 */
	public void sendResourceBundleMessage(String message, Object... args);

	/**
	 * Pass a message out to the calling user interface.
	 * 
	 * @param message a message
	 */
	public void sendMessage(String message);
}
