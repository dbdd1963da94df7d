/*
 * Runs the command line end to end on a four-item manifest of two FASTQ pairs, one plain and one
 * gzipped, built fresh by setUp before each test, with printed output captured from System.out and
 * restored by tearDown. The dry-run test checks the printed version and size estimate and that
 * nothing is written. The other test decrypts the output with a test secret key, unpacks the tar
 * and compares each file, checksum and manifest line with the inputs, then checks how later runs
 * are numbered and what -w does.
 */
package ac.uk.sanger.cgp.dataSubmission.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ac.uk.sanger.cgp.dataSubmission.Generate;
import ac.uk.sanger.cgp.dataSubmission.io.ExportManifestReader;
import ac.uk.sanger.cgp.dataSubmission.io.ExportManifestWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's jobs through CommandLineInterface, joined to its parts as DataRequest.main joins
 * them.
 */
public class CommandLineInterfaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;
	private File manifest;
	private File destination;

	@Before
	public void setUp() throws Exception {
		// The real stream is kept for tearDown; the replacement flushes on each line into out.
		stdout = System.out;
		System.setOut(new PrintStream(out, true));
		destination = tmp.newFolder("out");
		String fq1 = "@r1/1\nACGT\n+\nIIII\n@r2/1\nGGCA\n+\nIIII\n";
		// Read 2 ids differ from read 1 only in the /2 suffix, so every pair matches.
		String fq2 = fq1.replace("/1", "/2");
		write(tmp.newFile("a_1.fq"), fq1, false);
		write(tmp.newFile("a_2.fq"), fq2, false);
		write(tmp.newFile("b_1.fq.gz"), fq1, true);
		write(tmp.newFile("b_2.fq.gz"), fq2, true);
		manifest = tmp.newFile("manifest.txt");
		// Columns are sample, library, run, lane, type and path; lane 1 holds the plain pair and
		// lane 2 the gzipped pair.
		write(manifest, "#driver manifest\n"
				+ "S1 L1 R1 1 fq1 " + tmp.getRoot() + "/a_1.fq\n"
				+ "S1 L1 R1 1 fq2 " + tmp.getRoot() + "/a_2.fq\n"
				+ "S1 L1 R1 2 fq1.gz " + tmp.getRoot() + "/b_1.fq.gz\n"
				+ "S1 L1 R1 2 fq2.gz " + tmp.getRoot() + "/b_2.fq.gz\n", false);
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	/**
	 * Closing the gzip stream writes its trailer and closes the file stream beneath it.
	 */
	private static void write(File file, String text, boolean gzip) throws Exception {
		OutputStream os = new FileOutputStream(file);
		if (gzip) {
			os = new GZIPOutputStream(os);
		}
		os.write(text.getBytes(StandardCharsets.US_ASCII));
		os.close();
	}

	/**
	 * The fixed arguments give the manifest, the output folder and submission id 42; extra flags
	 * are appended after them. Version 9.9 is what the printed output and the manifest header are
	 * checked for.
	 */
	private void run(String... extraArgs) {
		Generate generate = new Generate();
		generate.setExportManifestWriter(new ExportManifestWriter());
		generate.setVersion("9.9");
		CommandLineInterface cli = new CommandLineInterface();
		cli.setExportManifestReader(new ExportManifestReader());
		cli.setGenerate(generate);
		String[] args = {"-d", manifest.getPath(), "-o", destination.getPath(), "-s", "42"};
		String[] all = new String[args.length + extraArgs.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(extraArgs, 0, all, args.length, extraArgs.length);
		cli.run(all);
	}

	/**
	 * Lowercase hex, two digits per byte, the form the .md5 files are compared against.
	 */
	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	public void dryRunChecksAndEstimatesButWritesNothing() {
		run("-y");
		String printed = out.toString();
		assertTrue(printed, printed.contains("version 9.9"));
		// Plain FASTQ counts a third of its size, gzipped FASTQ in full.
		long bytes = new File(tmp.getRoot(), "a_1.fq").length() / 3 * 2 + new File(tmp.getRoot(), "b_1.fq.gz").length()
				+ new File(tmp.getRoot(), "b_2.fq.gz").length();
		// Each plain file holds two records of 6+5+2+5 = 18 bytes, 36 bytes in all, and a_2.fq has
		// the same length, so the two count 36 / 3 * 2 = 24 bytes; integer division happens before
		// the multiply.
		assertTrue(printed, printed.contains(String.format("Estimated size: %.2f KB for 4 items", bytes / 1024.0)));
		assertTrue(printed, printed.contains("Dry run"));
		// A dry run must leave the output folder empty.
		assertEquals(0, destination.list().length);
	}

	@Test
	public void writesEncryptedSubmissionAndNumbersLaterOnes() throws Exception {
		run();
		assertTrue(out.toString(), out.toString().contains("Finished."));
		// The first run takes number 1 in the submission_<id>.<n>.tar.gpg name.
		File output = new File(destination, "submission_42.1.tar.gpg");
		byte[] encrypted = Files.readAllBytes(output.toPath());
		// The .md5 file holds the checksum of the encrypted bytes, two spaces and the bare file
		// name.
		assertEquals(md5(encrypted) + "  " + output.getName(),
				new String(Files.readAllBytes(new File(output.getPath() + ".md5").toPath()), StandardCharsets.US_ASCII));

		// Decrypt with the test secret key, then unpack the literal data as a tar.
		PGPObjectFactory factory = new PGPObjectFactory(PGPUtil.getDecoderStream(new FileInputStream(output)),
				new BcKeyFingerprintCalculator());
		// Only the first encrypted data packet is used.
		PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) factory.nextObject()).get(0);
		InputStream secret = getClass().getClassLoader().getResourceAsStream("secret.key");
		PGPPrivateKey key = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(secret),
				new BcKeyFingerprintCalculator()).getSecretKey(data.getKeyID()).extractPrivateKey(null);
		// The layers are unwrapped in order: encrypted data, compressed data, literal data, and
		// inside it the tar.
		PGPCompressedData compressed = (PGPCompressedData) new PGPObjectFactory(
				data.getDataStream(new BcPublicKeyDataDecryptorFactory(key)), new BcKeyFingerprintCalculator()).nextObject();
		PGPLiteralData literal = (PGPLiteralData) new PGPObjectFactory(compressed.getDataStream(),
				new BcKeyFingerprintCalculator()).nextObject();
		TarArchiveInputStream tar = new TarArchiveInputStream(literal.getInputStream());
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		TarArchiveEntry entry;
		while ((entry = tar.getNextTarEntry()) != null) {
			entries.put(entry.getName(), IOUtils.toByteArray(tar));
		}
		// The integrity check is run only after the loop has read the decrypted stream to its end.
		assertTrue(data.verify());

		// The archive root is taken from the manifest entry's path and must be submission_42/
		// followed by twelve digits.
		String root = null;
		for (String name : entries.keySet()) {
			if (name.endsWith("/manifest.txt")) {
				root = name.substring(0, name.length() - "manifest.txt".length());
			}
		}
		assertTrue(entries.keySet().toString(), root != null && root.matches("submission_42/\\d{12}/"));
		// Four data files, their four .md5 files and the manifest.
		assertEquals(9, entries.size());
		String[] lines = new String(entries.get(root + "manifest.txt"), StandardCharsets.US_ASCII).split("\n");
		assertEquals("#version=9.9", lines[0]);
		assertEquals("#submissionId=42", lines[1]);
		// Two header lines and one line per item.
		assertEquals(6, lines.length);
		for (String fileName : new String[] {"a_1.fq", "a_2.fq", "b_1.fq.gz", "b_2.fq.gz"}) {
			byte[] original = Files.readAllBytes(new File(tmp.getRoot(), fileName).toPath());
			String lane = fileName.startsWith("a") ? "1" : "2";
			String path = "S1/L1/R1/" + lane + "/" + fileName;
			String checksum = md5(original);
			assertArrayEquals(original, entries.get(root + path));
			assertEquals(checksum + "  " + fileName,
					new String(entries.get(root + path + ".md5"), StandardCharsets.US_ASCII));
			boolean listed = false;
			for (String line : lines) {
				// A listed item has seven tab-separated columns, with the archive path sixth and
				// the checksum of the unencrypted file seventh.
				String[] columns = line.split("\t");
				listed |= columns.length == 7 && columns[5].equals(path) && columns[6].equals(checksum);
			}
			assertTrue(fileName, listed);
		}

		// A second run beside the first output takes number 2.
		run();
		assertTrue(new File(destination, "submission_42.2.tar.gpg").exists());
		// The first output is replaced by an empty file; with -w the run fills that file again and
		// does not create number 3.
		assertTrue(output.delete());
		assertTrue(output.createNewFile());
		run("-w");
		assertTrue(output.length() > 0);
		assertFalse(new File(destination, "submission_42.3.tar.gpg").exists());
	}
}
