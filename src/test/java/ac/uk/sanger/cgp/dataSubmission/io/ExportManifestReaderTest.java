/*
 * Checks that a data line with five space-separated columns is refused, with a message that counts
 * its columns and ends with a colon and the line itself.
 */
package ac.uk.sanger.cgp.dataSubmission.io;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ac.uk.sanger.cgp.dataSubmission.exceptions.ManifestParsingException;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ExportManifestReaderTest {
	@Test
	public void nextLineRefusesWrongNumberOfColumns() throws Exception {
		ExportManifestReader reader = new ExportManifestReader();
		reader.open(new ByteArrayInputStream("#header\nS1 L1 R1 fq1 a_1.fq\n".getBytes("US-ASCII")));
		while (reader.nextHeaderLine() != null);
		try {
			reader.nextLine();
			fail();
		} catch (ManifestParsingException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("has 5 columns") && e.getMessage().endsWith(":S1 L1 R1 fq1 a_1.fq"));
		}
	}
}
