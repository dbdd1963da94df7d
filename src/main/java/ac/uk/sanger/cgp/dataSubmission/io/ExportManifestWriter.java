package ac.uk.sanger.cgp.dataSubmission.io;

import ac.uk.sanger.cgp.dataSubmission.ExportManifestItem;

import java.io.IOException;

/**
 * Write the lane files for the sample.
 *
 */
public class ExportManifestWriter extends BasicTextWriter {
	private String seperator = "\t";
	
	/**
	 * Add a new line to the manifest.
	 * 
	 * @param exportManifestItem a lane in the sample
	 */
	public void appendLine(final ExportManifestItem exportManifestItem) throws IOException {
		// Writes seven columns, the first six in the order ExportManifestReader reads them, plus
		// the checksum. With the default separators, ExportManifestReader rejects these lines
		// because they have seven fields.
		StringBuilder line = new StringBuilder(exportManifestItem.getSampleName())
			.append(seperator)
			.append(exportManifestItem.getLibraryName())
			.append(seperator)
			.append(exportManifestItem.getRun())
			.append(seperator)
			.append(exportManifestItem.getLane())
			.append(seperator)
			.append(exportManifestItem.getFileType().getTag())
			.append(seperator)
			.append(exportManifestItem.archivePath())
			.append(seperator)
			.append(exportManifestItem.getChecksum());
		
		// Ends the line with the newline chosen in open().
		super.appendLine(line.toString());
	}
	
	/**
	 * @return the column separator character
	 */
	public String getSeperator() {
		return seperator;
	}
	
	/**
	 * @param seperator the column separator character to set
	 */
	public void setSeperator(String seperator) {
		this.seperator = seperator;
	}
}
