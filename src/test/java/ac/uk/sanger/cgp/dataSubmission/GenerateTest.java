/*
 * Checks the ways Generate refuses input: a bad driver manifest item, an unpaired FASTQ file and
 * mismatched read ids must each throw an exception whose message contains a given phrase. Items
 * are built with no checksum, and files that must exist are created in a temporary folder that
 * JUnit removes after each test.
 */
package ac.uk.sanger.cgp.dataSubmission;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the manifest and FASTQ checks rest on.
 */
public class GenerateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Generate generate = new Generate();

	private static ExportManifestItem item(String sample, String library, String run, String lane, File file,
			FileType type) {
		return new ExportManifestItem(sample, library, run, lane, file, type, null);
	}

	/**
	 * Passes only if validation throws and the message holds the expected phrase; fail throws an
	 * AssertionError, which is an Error and not an Exception, so the catch below does not swallow
	 * an item that was wrongly accepted.
	 */
	private void assertRefused(Set<ExportManifestItem> accepted, ExportManifestItem item, String expected) {
		try {
			generate.validateDriverManifestItem(accepted, item);
			fail("accepted " + item);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void validateDriverManifestItemRefusesBadItems() throws Exception {
		File fq = tmp.newFile("a_1.fq");
		File sam = tmp.newFile("a.sam");
		ExportManifestItem good = item("S1", "L1", "R1", "1", fq, FileType.FASTQ1);
		Set<ExportManifestItem> accepted = new HashSet<ExportManifestItem>();
		// The good item is checked against the empty set and then added, so that the identical
		// item below can be found as a duplicate through ExportManifestItem equality.
		generate.validateDriverManifestItem(accepted, good);
		accepted.add(good);

		assertRefused(accepted, item("S1", "L1", "R1", "1", fq, FileType.FASTQ1), "more than once");
		// Lane "2" keeps this and the later items distinct from the accepted one, so each is
		// refused for its own fault and not as a duplicate.
		assertRefused(accepted, item("", "L1", "R1", "2", fq, FileType.FASTQ1), "Item 2 of the driver manifest has no sample");
		assertRefused(accepted, item("S1", null, "R1", "2", fq, FileType.FASTQ1), "no library");
		assertRefused(accepted, item("S1", "L1", "", "2", fq, FileType.FASTQ1), "no run");
		assertRefused(accepted, item("S1", "L1", "R1", "", fq, FileType.FASTQ1), "no lane");
		// This file name is never created in the temporary folder.
		assertRefused(accepted, item("S1", "L1", "R1", "2", new File(tmp.getRoot(), "none.fq"), FileType.FASTQ1),
				"cannot be found");
		assertRefused(accepted, item("S1", "L1", "R1", "2", fq, FileType.OTHER), "unknown file type");
		// A file named .sam is declared as BAM.
		assertRefused(accepted, item("S1", "L1", "R1", "2", sam, FileType.BAM), "SAM file");
	}

	@Test
	public void validateFastqPairsRefusesUnpairedFiles() throws Exception {
		File fq = tmp.newFile("a.fq");
		// A lone file of either of these types, in a list with no partner, is refused with the
		// same message.
		for (FileType type : Arrays.asList(FileType.FASTQ1, FileType.FASTQ2_GZIPPED)) {
			try {
				generate.validateFastqPairs(Collections.singletonList(item("S1", "L1", "R1", "1", fq, type)));
				fail(type.toString());
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("needs a read 2 file"));
			}
		}
	}

	@Test
	public void validateReadIdPairsRefusesMismatchedIds() throws Exception {
		ResourceBundle labels = ResourceBundle.getBundle("LanguageResources");
		// Accepted pairs: ids ending /1 and /2, or the same id with no suffix on either.
		Generate.validateReadIdPairs("@r1/1", "@r1/2", "@", labels);
		Generate.validateReadIdPairs("@r1", "@r1", "@", labels);
		// Each row holds the read 1 id, the read 2 id, the required id prefix and a fragment of
		// the expected message: different names with and without suffixes, two /2 ids, two /1 ids,
		// and ids lacking the prefix.
		String[][] refused = {
				{"@r1/1", "@r9/2", "@", "differ: @r1 and @r9"},
				{"@r1", "@r9", "@", "differ: @r1 and @r9"},
				{"@r1/2", "@r1/2", "@", "Wrong read number"},
				{"@r1/1", "@r1/1", "@", "Wrong read number"},
				{"@r1", "@r1", "+", "starting with +"}};
		for (String[] ids : refused) {
			try {
				Generate.validateReadIdPairs(ids[0], ids[1], ids[2], labels);
				fail(Arrays.toString(ids));
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains(ids[3]));
			}
		}
	}
}
