/*
 * Validates a manifest of sequencing files, checks that paired FASTQ files agree read by read,
 * estimates the output size, and writes the files into one encrypted archive. Each item first
 * passes validateDriverManifestItem, and then the list passes validateFastqPairs. runToFile picks
 * a numbered .tar.gpg name and records an MD5 of the bytes written. It hands its stream to run,
 * which stacks tar, PGP literal data, ZIP compression and public-key encryption, in that order
 * from the inside out. The manifest writer, message listener and version must be set before run.
 * The constructor registers the BouncyCastle provider.
 */
package ac.uk.sanger.cgp.dataSubmission;

import ac.uk.sanger.cgp.dataSubmission.exceptions.DataIntegratyException;
import ac.uk.sanger.cgp.dataSubmission.exceptions.ManifestParsingException;
import ac.uk.sanger.cgp.dataSubmission.io.BasicTextWriter;
import ac.uk.sanger.cgp.dataSubmission.io.ExportManifestWriter;
import ac.uk.sanger.cgp.dataSubmission.io.ResourceBundleMessageListener;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

public class Generate {
	/**
	 * Every error and status text is looked up here by key and filled in with String.format, so
	 * each key's text must accept the arguments passed with it.
	 */
	private ResourceBundle labels = ResourceBundle.getBundle("LanguageResources");

	/**
	 * 32768 bytes, shared by the FASTQ readers, the buffered file output and each PGP generator's
	 * packet buffer.
	 */
	private static final int BUFFER_SIZE = 1 << 15;
	/**
	 * Resource name resolved through the thread's context class loader in getPublicKey, so the key
	 * must be on the classpath.
	 */
	private static final String PUBLIC_KEY_LOCATION = "public.key";
	private static final Pattern TRAILLING_PATTERN = Pattern.compile(".*\\/(1|2)$");
	/**
	 * Algorithm name handed to MessageDigest.getInstance, both for the whole output file and for
	 * each archived file.
	 */
	private static final String CHECKSUM_ALG = "MD5";
	/**
	 * Suffix for checksum files, both the sidecar next to the output and the entries inside the
	 * tar.
	 */
	private static final String CHECKSUM_SUFFIX = "md5";
	private BasicTextWriter basicTextWriter;
	/**
	 * Must be set before run, which opens it on an in-memory buffer, writes a header and one line
	 * per item, and closes it.
	 */
	private ExportManifestWriter exportManifestWriter;
	// FIXME - Should probably make this message type for message bundle generic
	private ResourceBundleMessageListener resourceBundleMessageListener;
	/**
	 * Written into the manifest's "#version=" line; if it was never set, string concatenation
	 * writes "null".
	 */
	private String version;

	public Generate() {
		// Security.addProvider returns -1 without adding anything when a provider of that name is
		// already installed, so creating several instances registers BouncyCastle only once.
		Security.addProvider(new BouncyCastleProvider());
	}

	/*
	 * FIXME: Validation of each of the driver manifest items should really be handled by separate class
	 * that can be tested properly.
	 */
	public void validateDriverManifestItem(Set<ExportManifestItem> driverManifestItems,
			ExportManifestItem currentDriverManifestItem) throws IOException, DataIntegratyException {

		// One-based position this item would take among the accepted items, used only in messages;
		// with 3 items already accepted it is 4. The set is not changed here, so the caller adds
		// the item after this returns.
		int current_item_count = driverManifestItems.size() + 1;

		// Duplicates are found through the set's equals and hashCode on ExportManifestItem, before
		// any field is checked.
		if (driverManifestItems.contains(currentDriverManifestItem)) {
			throw new ManifestParsingException(String.format(labels.getString("dupManifestEntries"),
					currentDriverManifestItem));
		} else if (currentDriverManifestItem.getSampleName() == null
				|| currentDriverManifestItem.getSampleName().isEmpty()) {
			throw new DataIntegratyException(String.format(labels.getString("missingDMSampleName"),
					current_item_count));
		}

		// Shown under the later errors so the user can see the failing item's whole text on an
		// indented line.
		String message = String.format(":%n    %s%n", currentDriverManifestItem);
		// Library, run and lane are checked in that order, and only the first missing one is
		// reported.
		if (currentDriverManifestItem.getLibraryName() == null
				|| currentDriverManifestItem.getLibraryName().isEmpty()) {
			throw new DataIntegratyException(String.format(labels.getString("missingDMLibraryName"),
					current_item_count, message));
		} else if (currentDriverManifestItem.getRun() == null || currentDriverManifestItem.getRun().isEmpty()) {
			throw new DataIntegratyException(String.format(labels.getString("missingDMRunName"),
					current_item_count, message));
		} else if (currentDriverManifestItem.getLane() == null || currentDriverManifestItem.getLane().isEmpty()) {
			throw new DataIntegratyException(String.format(labels.getString("missingDMLaneName"),
					current_item_count, message));
		}

		// Only existence is checked here; run later requires the file to be readable and fails if
		// it is not.
		if (!currentDriverManifestItem.getFile().exists()) {
			throw new DataIntegratyException(String.format(labels.getString("missingDMFileEntry"),
					current_item_count, message));
		}

		if (currentDriverManifestItem.getFileType() == FileType.OTHER) {
			throw new DataIntegratyException(String.format(labels.getString("badFileType"), current_item_count,
					message));
		}

		String fNameBits[] = currentDriverManifestItem.getFile().getName().split("\\.");
		if (fNameBits.length > 1) {
			String finalExt = fNameBits[fNameBits.length - 1].toLowerCase();
			// The lower-cased last extension is used as the regular expression and tested against
			// "sam"; for "x.SAM" it becomes "sam", matches, and the item is rejected. A name with
			// no dot gives a single element and skips this check.
			if ("sam".matches(finalExt)) {
				throw new DataIntegratyException(String.format(labels.getString("restrictedFileFormat"),
						current_item_count, currentDriverManifestItem.getFile().getName()));
			}
		}
	}

	/**
	 * Each read-1 item is paired with the first read-2 item that has the same sample, library, run
	 * and lane. Its contents are then compared through validateFastqPair with a limit of 100. A
	 * read-1 item with no partner fails at once, and read-2 items still unmatched after the loop
	 * fail at the end.
	 */
	public void validateFastqPairs(List<ExportManifestItem> driverManifestItems) throws IOException,
			DataIntegratyException {
		// Reset for every read-1 item so that a partner found for an earlier item is never reused.
		ExportManifestItem exportManifestItemFq2 = null;
		// A HashSet copy, so removing matched items leaves the caller's list untouched.
		Set<ExportManifestItem> fq2ManifestItems = new HashSet<ExportManifestItem>(driverManifestItems);

		// Keep only the read 2 items, matched ones are removed below
		for (Iterator<ExportManifestItem> workingIterator = fq2ManifestItems.iterator(); workingIterator.hasNext();) {
			ExportManifestItem item = workingIterator.next();
			if (item.getFileType() != FileType.FASTQ2 && item.getFileType() != FileType.FASTQ2_GZIPPED) {
				workingIterator.remove();
			}
		}

		for (ExportManifestItem driverManifestItemFq1 : driverManifestItems) {
			if (driverManifestItemFq1.getFileType() == FileType.FASTQ1
					|| driverManifestItemFq1.getFileType() == FileType.FASTQ1_GZIPPED) {
				exportManifestItemFq2 = null;
				for (ExportManifestItem driverManifestItemSearch : driverManifestItems) {
					if ((driverManifestItemSearch.getFileType() == FileType.FASTQ2 || driverManifestItemSearch
							.getFileType() == FileType.FASTQ2_GZIPPED)
							&& driverManifestItemSearch.getSampleName().equals(driverManifestItemFq1.getSampleName())
							&& driverManifestItemSearch.getLibraryName().equals(
									driverManifestItemFq1.getLibraryName())
							&& driverManifestItemSearch.getRun().equals(driverManifestItemFq1.getRun())
							&& driverManifestItemSearch.getLane().equals(driverManifestItemFq1.getLane())) {
						exportManifestItemFq2 = driverManifestItemSearch;
						fq2ManifestItems.remove(exportManifestItemFq2);
						break;
					}
				}
			} else {
				// Items that are not read-1 files are skipped here, so read-2 items are handled
				// only by the search and the leftover check.
				continue;
			}
			if (exportManifestItemFq2 == null) {
				throw new DataIntegratyException(labels.getString("unbalancedFastqFiles"));
			}

			try {
				// Make this a constant.
				validateFastqPair(driverManifestItemFq1, exportManifestItemFq2, 100);
			} catch (DataIntegratyException e) {
				// Both file names are put before the underlying message so the failing pair can be
				// identified; IOExceptions are wrapped the same way below.
				throw new DataIntegratyException(String.format(labels.getString("processingFastqPair"),
						driverManifestItemFq1.getFile().getName(), exportManifestItemFq2.getFile().getName())
						+ e.getLocalizedMessage());
			} catch (IOException e) {
				throw new IOException(String.format(labels.getString("processingFastqPair"), driverManifestItemFq1
						.getFile().getName(), exportManifestItemFq2.getFile().getName()) + e.getLocalizedMessage());
			}
		}

		// Any read-2 item left in the set had no read-1 partner.
		if (fq2ManifestItems.size() > 0) {
			throw new DataIntegratyException("bob " + labels.getString("unbalancedFastqFiles"));
		}
	}

	/**
	 * Only read-1 types are accepted for the first item and read-2 types for the second; the
	 * gzipped variants are read through a GzipCompressorInputStream. Each loop pass reads two
	 * lines from each file, so one four-line FASTQ record takes two passes. The first pass checks
	 * the "@" header and skips the sequence, and the second checks the "+" line and skips the
	 * quality. Reading stops without error at the end of the shorter file.
	 */
	public void validateFastqPair(ExportManifestItem driverManifestItem1, ExportManifestItem driverManifestItem2,
			Integer limit) throws IOException, DataIntegratyException {
		BufferedReader br1 = null, br2 = null;
		Reader reader1 = null, reader2 = null;
		InputStream fileStream1 = null, fileStream2 = null;

		// -1 is never reached by read_index, which counts up from 0, so a null limit reads until
		// either file ends.
		if (limit == null) {
			limit = -1;
		}
		int read_index = 0;
		try {
			if (driverManifestItem1.getFileType() == FileType.FASTQ1_GZIPPED) {
				fileStream1 = new FileInputStream(driverManifestItem1.getFile());
				InputStream gzipStream = new GzipCompressorInputStream(fileStream1);
				reader1 = new InputStreamReader(gzipStream);
			} else if (driverManifestItem1.getFileType() == FileType.FASTQ1) {
				reader1 = new FileReader(driverManifestItem1.getFile());
			} else {
				throw new DataIntegratyException("Unsupported FileType: " + driverManifestItem1.getFileType());
			}

			if (driverManifestItem2.getFileType() == FileType.FASTQ2_GZIPPED) {
				fileStream2 = new FileInputStream(driverManifestItem2.getFile());
				InputStream gzipStream = new GzipCompressorInputStream(fileStream2);
				reader2 = new InputStreamReader(gzipStream);
			} else if (driverManifestItem2.getFileType() == FileType.FASTQ2) {
				reader2 = new FileReader(driverManifestItem2.getFile());
			} else {
				throw new DataIntegratyException("Unsupported FileType: " + driverManifestItem2.getFileType());
			}

			// Plain readers use the platform default charset, both from FileReader and from
			// InputStreamReader.
			br1 = new BufferedReader(reader1, BUFFER_SIZE);
			br2 = new BufferedReader(reader2, BUFFER_SIZE);
			String fq1Line = null, fq2Line = null;

			String seqPrefix = "@";
			String qulPrefix = "+";
			String currentPrefix = seqPrefix;

			while (true) {
				// Short-circuit evaluation means file 2 is not read once file 1 has ended.
				if ((fq1Line = br1.readLine()) == null || (fq2Line = br2.readLine()) == null) {
					break;
				}
				// Keep just the characters up to the first space
				fq1Line = fq1Line.split(" ")[0];
				fq2Line = fq2Line.split(" ")[0];

				// Compares the two header lines with everything after the first space already
				// removed, so "@r7/1 1:N" is checked as "@r7/1".
				validateReadIdPairs(fq1Line, fq2Line, currentPrefix, labels);

				// Read other lines to keep in sync
				br1.readLine();
				br2.readLine();

				// Alternate between sequence and quality header prefixes
				currentPrefix = currentPrefix.equals(seqPrefix) ? qulPrefix : seqPrefix;

				// The post-increment compares the old value, so a limit of 100 stops after the
				// pass where read_index was 100. That is 101 passes, or 202 lines from each file.
				if (read_index++ == limit) {
					break;
				}
			}
		} finally {
			// The readers, and the files under a gzip header that failed to read, are closed even
			// when the other file could not be opened.
			if (reader1 != null) {
				reader1.close();
			}
			if (reader2 != null) {
				reader2.close();
			}
			if (fileStream1 != null) {
				fileStream1.close();
			}
			if (fileStream2 != null) {
				fileStream2.close();
			}
		}
	}

	/**
	 * Static and given its own bundle, so it can be called without an instance. Only the first
	 * line's prefix is checked; the second line is held to the first by the comparisons below.
	 */
	public static void validateReadIdPairs(String fq1Line, String fq2Line, String currentPrefix,
			ResourceBundle labels) throws DataIntegratyException {
		Matcher matcher1 = TRAILLING_PATTERN.matcher(fq1Line);

		// Check the header line prefix, then that both ids refer to the same read pair
		if (!fq1Line.startsWith(currentPrefix)) {
			throw new DataIntegratyException(String.format(labels.getString("badFqPrefix"), currentPrefix, fq1Line));
		}
		// When the first id ends in "/1" or "/2", the digit must be 1, the second id's last
		// character must be "2", and both ids must agree apart from their last two characters. So
		// "@A:5/1" and "@A:5/2" both reduce to "@A:5" and pass.
		if (matcher1.matches()) {
			String read2SubStr = fq2Line.substring(fq2Line.length() - 1);
			if (!matcher1.group(1).equals("1")) {
				throw new DataIntegratyException(String.format(labels.getString("badFqReadNumber"), fq1Line));
			}
			if (!read2SubStr.equals("2")) {
				throw new DataIntegratyException(read2SubStr + " " + String.format(labels.getString("badFqReadNumber"), fq2Line));
			}
			if (!fq1Line.substring(0, fq1Line.length() - 2).equals(fq2Line.substring(0, fq2Line.length() - 2))) {
				throw new DataIntegratyException(String.format(labels.getString("badFqReadIds"),
						fq1Line.substring(0, fq1Line.length() - 2), fq2Line.substring(0, fq2Line.length() - 2)));
			}
		} else if (!fq1Line.equals(fq2Line)) {
			// Ids without a "/1" or "/2" ending must be identical, for example "@r9" in both files
			// or a bare "+" in both.
			throw new DataIntegratyException(String.format(labels.getString("badFqReadIds"), fq1Line, fq2Line));
		}
	}

	/**
	 * Sums file sizes and divides by 3 each file whose last extension is not zip, gzip, gz or bam;
	 * names without a dot count in full. For example, a 900-byte "a.fastq" adds 300, and a
	 * 900-byte "b.bam" adds 900. The extension test is case-sensitive, so "c.GZ" is divided.
	 */
	public static long estimateFinalSize(List<ExportManifestItem> driverManifestItems) throws IOException {
		long ret = 0L;
		for (ExportManifestItem d : driverManifestItems) {
			long length = d.getFile().length();
			String fNameBits[] = d.getFile().getName().split("\\.");
			if (fNameBits.length > 1) {
				String finalExt = fNameBits[fNameBits.length - 1];
				if (!finalExt.matches("zip|gzip|gz|bam")) {
					length /= 3;
				}
			}
			ret += length;
		}
		return ret;
	}

	public void runToFile(List<ExportManifestItem> driverManifestItems, File destination, Integer submissionId,
			boolean overwrite) throws IOException {
		// Post-incremented as each name is built, so the first name uses 1 and the counter then
		// holds 2.
		int outputFileCounter = 1;
		File outputFile = new File(String.format("%s%ssubmission_%s.%s.tar.gpg", destination.getAbsoluteFile(),
				File.separator, submissionId.toString(), outputFileCounter++));

		// Without overwrite, names 2 to 99 are tried until one is free, and an IOException is
		// raised if name 99 also exists. With overwrite, name 1 is reused and truncated by
		// FileOutputStream.
		if (outputFile.exists() && !overwrite) {
			int outputFileCounterLimit = 100;
			while (outputFile.exists() && outputFileCounter < outputFileCounterLimit) {
				outputFile = new File(String.format("%s%ssubmission_%s.%s.tar.gpg", destination.getAbsoluteFile(),
						File.separator, submissionId.toString(), outputFileCounter++));
			}

			if (outputFile.exists()) {
				throw new IOException(String.format(labels.getString("existingOutputFile"), outputFile));
			}
		}

		File outputFileMD5 = new File(outputFile.getAbsoluteFile() + "." + CHECKSUM_SUFFIX);
		OutputStream fileOs = new BufferedOutputStream(new FileOutputStream(outputFile), BUFFER_SIZE);
		DigestOutputStream digestStream = null;
		// Set only when run returns normally, so a failed run writes no checksum file, although
		// the partly written output file stays on disk.
		boolean written = false;
		try {
			// The checksum covers the encrypted bytes exactly as they land in the file. It is
			// written in the "hex  name" layout that md5sum reads, and only for a complete output.
			digestStream = new DigestOutputStream(fileOs, MessageDigest.getInstance(CHECKSUM_ALG));
			run(digestStream, outputFile.getName(), driverManifestItems, submissionId);
			written = true;
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		} finally {
			// The digest was updated as each byte passed through digestStream, so closing the file
			// first does not change the checksum read below.
			fileOs.close();
			if (written) {
				FileWriter fwMd5 = new FileWriter(outputFileMD5);
				digestStream.flush();
				String result = digestToHexString(digestStream.getMessageDigest());
				fwMd5.write(result + "  " + outputFile.getName());
				digestStream.close();
				fwMd5.close();
			}
		}
	}

	/**
	 * The tar stream has everything under "submission_<id>/<timestamp>/". Each readable item gets
	 * its file entry, then a ".md5" entry holding "hex  name", and the item is appended to the
	 * manifest. After all items, manifest.txt is written as the last entry. os is flushed but
	 * never closed, so the caller keeps ownership of it.
	 */
	public void run(OutputStream os, String name, List<ExportManifestItem> driverManifestItems, Integer submissionId)
			throws IOException {
		OutputStream eOut = null;
		OutputStream cOut = null;
		OutputStream lOut = null;
		PGPCompressedDataGenerator comData = null;
		PGPLiteralDataGenerator lData = null;
		BcPGPDataEncryptorBuilder deBuilder = null;
		PGPEncryptedDataGenerator encGen = null;
		TarArchiveOutputStream archOs = null;

		// The manifest is collected in memory because a tar entry's size must be known before its
		// data, and the checksums exist only after every file is written.
		ByteArrayOutputStream manifestBOut = new ByteArrayOutputStream();

		// Date stamped root directory inside the archive
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddkkmmss");
		// kk is the 1-to-24 hour, so the stamp is twelve digits, from the two-digit year down to
		// the seconds.
		String dateString = sdf.format(new Date());
		String rootDir = "submission_" + submissionId + "/" + dateString + "/";

		try {
			comData = new PGPCompressedDataGenerator(PGPCompressedDataGenerator.ZIP);
			lData = new PGPLiteralDataGenerator();
			deBuilder = new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.CAST5);
			// Adds a modification-detection packet to the CAST5-encrypted data, so a reader can
			// detect changes to the encrypted content.
			deBuilder.setWithIntegrityPacket(true);
			encGen = new PGPEncryptedDataGenerator(deBuilder);

			PGPPublicKey encKey = getPublicKey();
			if (encKey == null) {
				throw new IOException(labels.getString("emptyGpgKeyring"));
			}

			encGen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encKey));
			// Supplying a buffer makes each generator write its packet in chunks, so no total
			// length is needed up front; each layer wraps the stream opened before it.
			eOut = encGen.open(os, new byte[BUFFER_SIZE]);
			cOut = comData.open(eOut, new byte[BUFFER_SIZE]);
			lOut = lData.open(cOut, PGPLiteralDataGenerator.BINARY, name, new Date(), new byte[BUFFER_SIZE]);

			archOs = (TarArchiveOutputStream) new ArchiveStreamFactory().createArchiveOutputStream("tar", lOut);
			// POSIX modes write PAX headers, so entries larger than the classic tar size field and
			// names longer than 100 characters are stored instead of rejected.
			archOs.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
			archOs.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);

			exportManifestWriter.open(manifestBOut, "\n");
			exportManifestWriter.appendLine("#version=" + getVersion());
			exportManifestWriter.appendLine("#submissionId=" + submissionId);

			for (ExportManifestItem exportManifestItem : driverManifestItems) {

				resourceBundleMessageListener.sendResourceBundleMessage("printCurrentPos", exportManifestItem
						.getFile().getName());

				// An unreadable file aborts the whole run, leaving the entries already written in
				// a tar that is never finished.
				if (exportManifestItem.getFile().canRead()) {
					// Building the entry from the File takes its size and modification time from
					// disk, and the copied bytes must match that size.
					TarArchiveEntry tarEntry = new TarArchiveEntry(exportManifestItem.getFile(), rootDir
							+ exportManifestItem.archivePath());
					// Wraps archOs only to hash the bytes entering this entry; the wrapper is
					// never closed, because closing it would close archOs too.
					DigestOutputStream digestStream = new DigestOutputStream(archOs,
							MessageDigest.getInstance(CHECKSUM_ALG));

					archOs.putArchiveEntry(tarEntry);
					try (InputStream fileIs = new FileInputStream(exportManifestItem.getFile())) {
						IOUtils.copy(fileIs, digestStream);
					}
					// Pushes all copied bytes into the entry before it is closed, because tar
					// checks that the written length equals the declared size.
					digestStream.flush();
					archOs.closeArchiveEntry();

					String result = digestToHexString(digestStream.getMessageDigest());
					// Stored on the item before it is appended to the manifest below.
					exportManifestItem.setChecksum(result);

					// FIXME: May be easier to create a TarEntryOutputStream subclass
					// with a writeChecksum method.

					ByteArrayOutputStream checksumBOut = new ByteArrayOutputStream();
					// Default charset; the checksum line names only the bare file name, not its
					// path inside the archive.
					OutputStreamWriter checksumWriter = new OutputStreamWriter(checksumBOut);
					checksumWriter.write(result + "  " + exportManifestItem.getFile().getName());
					checksumWriter.flush();

					TarArchiveEntry checksumTarEntry = new TarArchiveEntry(rootDir + exportManifestItem.archivePath()
							+ "." + CHECKSUM_SUFFIX);
					// The size is taken from the finished in-memory text, as tar needs it before
					// the data.
					checksumTarEntry.setSize(checksumBOut.size());
					archOs.putArchiveEntry(checksumTarEntry);
					checksumBOut.writeTo(archOs);
					archOs.closeArchiveEntry();

					exportManifestWriter.appendLine(exportManifestItem);
					resourceBundleMessageListener.sendResourceBundleMessage("printItemChecksum",
							exportManifestItem.getFile().getName(), CHECKSUM_ALG, result);
				} else {
					throw new IOException(String.format(labels.getString("missingDMFileEntry"), exportManifestItem
							.getFile().getName()));
				}
			}

			// Closing the writer first makes sure all manifest text has reached manifestBOut
			// before its size is read.
			exportManifestWriter.close();

			TarArchiveEntry tarEntry = new TarArchiveEntry(rootDir + "manifest.txt");
			tarEntry.setSize(manifestBOut.size());
			archOs.putArchiveEntry(tarEntry);
			manifestBOut.writeTo(archOs);
			archOs.closeArchiveEntry();
			// finish writes the tar end-of-archive blocks into the literal data stream.
			archOs.finish();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		} catch (ArchiveException e) {
			throw new IOException(e);
		} catch (PGPException e) {
			throw new IOException(e);
		} finally {
			// Closed from the innermost layer outward, so tar, literal, compressed and encrypted
			// packets are each completed before the layer around them is finished.
			if (archOs != null) {
				archOs.close();
			}
			if (lData != null) {
				lData.close();
			}
			if (lOut != null) {
				lOut.close();
			}
			if (comData != null) {
				comData.close();
			}
			if (cOut != null) {
				cOut.close();
			}
			if (encGen != null) {
				encGen.close();
			}
			if (eOut != null) {
				eOut.close();
			}
			if (manifestBOut != null) {
				manifestBOut.close();
			}
			// Flushed rather than closed; runToFile closes the file stream itself and then reads
			// the digest.
			if (os != null) {
				os.flush();
			}
		}
	}

	/**
	 * Reads the key resource as either ASCII-armoured or binary data through
	 * PGPUtil.getDecoderStream. Only the first key of the first key ring is considered, and only
	 * if it is an encryption key. Otherwise IllegalArgumentException is thrown, so this never
	 * returns null.
	 */
	protected PGPPublicKey getPublicKey() throws IOException, PGPException {
		InputStream publicKeyStream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(PUBLIC_KEY_LOCATION);
		if (publicKeyStream == null) {
			throw new IOException(String.format(labels.getString("nullPublicStreamResourse"), PUBLIC_KEY_LOCATION));
		}
		PGPPublicKeyRingCollection pgpPub;
		try {
			pgpPub = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(publicKeyStream));
		} finally {
			publicKeyStream.close();
		}
		PGPPublicKey encKey = null;

		// iterate since there may be multiple keyrings found
		//    just take the first key found.
		// FIXME I should probably be searching for the specified key ID to make this more generic...
		@SuppressWarnings("unchecked")
		Iterator<PGPPublicKeyRing> keyRingIter = pgpPub.getKeyRings();
		if (keyRingIter.hasNext()) {
			PGPPublicKeyRing keyRing = keyRingIter.next();

			@SuppressWarnings("unchecked")
			Iterator<PGPPublicKey> keyIter = keyRing.getPublicKeys();
			if (keyIter.hasNext()) {
				PGPPublicKey key = keyIter.next();
				// A first key that cannot encrypt is not replaced by a later subkey, and the check
				// below then fails.
				if (key.isEncryptionKey()) {
					encKey = key;
				}
			}
		}

		if (encKey == null) {
			throw new IllegalArgumentException(labels.getString("emptyGpgKeyring"));
		}

		return encKey;
	}

	public BasicTextWriter getBasicTextWriter() {
		return basicTextWriter;
	}

	public void setBasicTextWriter(BasicTextWriter basicTextWriter) {
		this.basicTextWriter = basicTextWriter;
	}

	public ExportManifestWriter getExportManifestWriter() {
		return exportManifestWriter;
	}

	public void setExportManifestWriter(ExportManifestWriter exportManifestWriter) {
		this.exportManifestWriter = exportManifestWriter;
	}

	/**
	 * Calling digest() finishes and resets the digest, so each digest is converted only once.
	 * Adding 0x100 and dropping the first hex digit keeps leading zeros: byte 0x0a gives 266, then
	 * "10a", then "0a", and byte -1 gives 255 plus 256, which is 511, then "1ff", then "ff".
	 */
	protected static String digestToHexString(MessageDigest messageDigest) {
		byte[] b = messageDigest.digest();
		String result = "";
		for (int i = 0; i < b.length; i++) {
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	/**
	 * Must be set before run, which sends "printCurrentPos" before each item and
	 * "printItemChecksum" after each checksum.
	 */
	public void setResourceBundleMessageListener(ResourceBundleMessageListener resourceBundleMessageListener) {
		this.resourceBundleMessageListener = resourceBundleMessageListener;
	}

	public ResourceBundleMessageListener getResourceBundleMessageListener() {
		return resourceBundleMessageListener;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
