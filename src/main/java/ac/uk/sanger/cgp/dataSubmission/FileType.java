/*
 * Classifies files by extension: each constant carries a tag and the extensions that identify it,
 * and getFileType looks an extension up in a map built lazily from all constants on first use,
 * falling back to OTHER for anything unknown.
 */
package ac.uk.sanger.cgp.dataSubmission;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of possible file types that this application will track
 *
 */
public enum FileType {
  BAM("bam", new String[]{"bam"}),
  FASTQ("fastq", new String[]{"fastq","fq"}),
  FASTQ1("fastq1", new String[]{"fastq1", "fq1"}),
  FASTQ2("fastq2", new String[]{"fastq2","fq2"}),
  FASTQ_GZIPPED("fastq.gz", new String[]{"fastq.gz","fq.gz"}),
  FASTQ1_GZIPPED("fastq1.gz", new String[]{"fastq1.gz","fq1.gz"}),
  FASTQ2_GZIPPED("fastq2.gz", new String[]{"fastq2.gz","fq2.gz"}),
  FASTQ_ZIPPED("fastq.zip", new String[]{"fastq.zip", "fq.zip"}),
  FASTQ1_ZIPPED("fastq1.zip", new String[]{"fastq1.zip", "fq1.zip"}),
  FASTQ2_ZIPPED("fastq2.zip", new String[]{"fastq2.zip", "fq2.zip"}),
  OTHER("other", new String[]{});

  private String extensions[];
  /**
   * The tag is separate from the extensions and plays no part in lookup.
   */
  private String tag;

  private static Map<String, FileType> fileTypeMap;

  FileType(String tag, String[] extensions) {
    this.tag = tag;
    this.extensions = extensions;
  }

  public String[] getExtensions() {
    // A copy is returned so callers cannot alter the constant's own array.
    return this.extensions.clone();
  }

  public String getTag() {
    return tag;
  }

  public static FileType getFileType(String ext) {
    if (fileTypeMap == null) {
      init();
    }
    // Lookup is an exact, case-sensitive string match: "fq.gz" gives FASTQ_GZIPPED, while "FQ" or
    // null gives OTHER.
    FileType ret = fileTypeMap.get(ext);
    if (ret == null) {
      ret = OTHER;
    }
    return ret;
  }

  private static void init() {
    fileTypeMap = new HashMap<String, FileType>();
    // No extension is listed under two constants, so no put overwrites another; OTHER lists none
    // and is reached only through the fallback.
    for (FileType f : FileType.values()) {
      for (String ext : f.getExtensions()) {
        fileTypeMap.put(ext, f);
      }
    }
  }
}
