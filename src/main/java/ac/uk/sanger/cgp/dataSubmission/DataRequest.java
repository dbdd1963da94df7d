/*
 * Builds the application's parts and starts the command-line interface with the program arguments.
 * It first injects the shared writers and reader into Generate and the interface, then reads the
 * Implementation-Version from the manifest of the jar holding this class and stores it on Generate
 * before run is called. The program must be launched from a jar; otherwise main throws before any
 * interface runs.
 */
package ac.uk.sanger.cgp.dataSubmission;

import ac.uk.sanger.cgp.dataSubmission.io.BasicTextWriter;
import ac.uk.sanger.cgp.dataSubmission.io.ExportManifestReader;
import ac.uk.sanger.cgp.dataSubmission.io.ExportManifestWriter;
import ac.uk.sanger.cgp.dataSubmission.ui.AppInterface;
import ac.uk.sanger.cgp.dataSubmission.ui.CommandLineInterface;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * This is the main class
 *
 */
public class DataRequest {

  public static void main(String[] args) {

    BasicTextWriter basicTextWriter = new BasicTextWriter();
    ExportManifestReader exportManifestReader = new ExportManifestReader();
    ExportManifestWriter exportManifestWriter = new ExportManifestWriter();

    Generate generate = new Generate();
    generate.setBasicTextWriter(basicTextWriter);
    generate.setExportManifestWriter(exportManifestWriter);

    String className = DataRequest.class.getSimpleName() + ".class";
    String classPath = DataRequest.class.getResource(className).toString();
    // A class loaded from a jar resolves to a URL such as
    // "jar:file:/app.jar!/ac/uk/sanger/cgp/dataSubmission/DataRequest.class", so any other scheme
    // means no manifest can be found.
    if (!classPath.startsWith("jar")) {
      throw new RuntimeException("Class name:" + className + " Class path:" + classPath +
          " not in jar. Cannot locate application version from jar manifest");
    }
    // Keeping everything up to and including "!" turns the example into
    // "jar:file:/app.jar!/META-INF/MANIFEST.MF".
    String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) +
        "/META-INF/MANIFEST.MF";
    try (InputStream manifestStream = new URL(manifestPath).openStream()) {
      Manifest manifest = new Manifest(manifestStream);
      Attributes attr = manifest.getMainAttributes();
      // Attributes.getValue returns null when the attribute is absent, so the version set on
      // Generate may be null.
      String manifestVersion = attr.getValue("Implementation-Version");
      generate.setVersion(manifestVersion);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    AppInterface appInterface;
    // Either branch builds a CommandLineInterface wired with the same reader and Generate.
    if (args.length > 0) {
      appInterface = new CommandLineInterface();
      CommandLineInterface clInterface = (CommandLineInterface) appInterface;
      clInterface.setExportManifestReader(exportManifestReader);
      clInterface.setGenerate(generate);
    }
    else {
      appInterface = new CommandLineInterface();
      CommandLineInterface clInterface = (CommandLineInterface) appInterface;
      clInterface.setExportManifestReader(exportManifestReader);
      clInterface.setGenerate(generate);
    }
    appInterface.run(args);
  }
}
