package ac.uk.sanger.cgp.dataSubmission.ui;

/**
 * How an app operates.
 * 
 */
public interface AppInterface {
	/**
	 * Takes the raw command-line arguments; declares no checked exceptions, so implementations
	 * must report failures themselves.
	 */
	public void run(String[] args);
}
