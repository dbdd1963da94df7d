package ac.uk.sanger.cgp.dataSubmission;

import java.io.File;
import java.util.Objects;

/**
 * One file of the submission: a line of the driver manifest, and the checksum taken while it is
 * archived.
 *
 */
public class ExportManifestItem {
	private String sampleName;
	private String libraryName;
	private String run;
	private String lane;
	private File file;
	private FileType fileType;
	private String checksum;

	public ExportManifestItem(String sampleName, String libraryName, String run, String lane, File file,
			FileType fileType, String checksum) {
		this.sampleName = sampleName;
		this.libraryName = libraryName;
		this.run = run;
		this.lane = lane;
		this.file = file;
		this.fileType = fileType;
		this.checksum = checksum;
	}

	/**
	 * The item's path inside the archive: sample, library, run and lane folders, then the file's
	 * own name, so that equal file names of different lanes do not collide.
	 */
	public String archivePath() {
		return sampleName + "/" + libraryName + "/" + run + "/" + lane + "/" + file.getName();
	}

	public String getSampleName() {
		return sampleName;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public String getRun() {
		return run;
	}

	public String getLane() {
		return lane;
	}

	public File getFile() {
		return file;
	}

	public FileType getFileType() {
		return fileType;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * The checksum takes no part, since it is set while items sit in sets.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ExportManifestItem)) {
			return false;
		}
		ExportManifestItem other = (ExportManifestItem) obj;
		return Objects.equals(sampleName, other.sampleName) && Objects.equals(libraryName, other.libraryName)
				&& Objects.equals(run, other.run) && Objects.equals(lane, other.lane)
				&& Objects.equals(file, other.file) && fileType == other.fileType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(sampleName, libraryName, run, lane, file, fileType);
	}

	@Override
	public String toString() {
		return String.format("sample=%s library=%s run=%s lane=%s type=%s file=%s", sampleName, libraryName, run, lane,
				fileType, file);
	}
}
