/*
 * Runs a submission from the command line by parsing options with Apache Commons CLI, reading the
 * driver manifest into a de-duplicated list, and then estimating the output size, checking fastq
 * pairs and, unless it is a dry run, writing the output through Generate. The reader and Generate
 * must be injected through their setters before run or init; otherwise init or parseCLI
 * dereferences null. init fills destination, requestID, the flags and the item list, which run
 * then reads. Messages from Generate come back through the listener methods and are printed to
 * standard output.
 */
package ac.uk.sanger.cgp.dataSubmission.ui;

import ac.uk.sanger.cgp.dataSubmission.ExportManifestItem;
import ac.uk.sanger.cgp.dataSubmission.Generate;
import ac.uk.sanger.cgp.dataSubmission.exceptions.DataIntegratyException;
import ac.uk.sanger.cgp.dataSubmission.exceptions.ManifestParsingException;
import ac.uk.sanger.cgp.dataSubmission.io.ExportManifestReader;
import ac.uk.sanger.cgp.dataSubmission.io.ResourceBundleMessageListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * How a command line is used to access Generate.
 * 
 */
public class CommandLineInterface implements AppInterface, ResourceBundleMessageListener {
	/**
	 * Declared before the options because field initialisers run in textual order, and each option
	 * below reads its description from this bundle.
	 */
	private ResourceBundle labels						= ResourceBundle.getBundle("LanguageResources");
	private ExportManifestReader driverManifestReader	= null;
	private Generate generate							= null;

	private Option helpOpt									= new Option("h", "help",						false,	labels.getString("cli_h"));
	private Option destOpt									= new Option("o", "destination",				true,	labels.getString("cli_o"));
	/**
	 * The value is converted to an Integer in init and passed to runToFile as the request ID.
	 */
	private Option sampManOpt								= new Option("s", "sumbissionid",				true,	labels.getString("cli_s"));
	private Option driverManOpt								= new Option("d", "drivermanifest",				true,	labels.getString("cli_d"));
	private Option dryRunOpt								= new Option("y", "dryrun",						false,	labels.getString("cli_y"));
	private Option overWriteOpt								= new Option("w", "overwrite",					false,	labels.getString("cli_w"));
	
	/**
	 * Used only to detect duplicates; the list below keeps the accepted items in first-seen order.
	 */
	private Set<ExportManifestItem> driverManifestItemsSet	= null;
	private List<ExportManifestItem> driverManifestItems	= null;
	private Integer requestID								= null;
	private File destination								= null;
	private boolean dryRun									= false;
	private boolean overWrite								= false;
	
	/**
	 * Marking these three options as required makes the full parse in parseCLI reject a command
	 * line that lacks any of them.
	 */
	public CommandLineInterface() {
		destOpt.setRequired(true);
		
		sampManOpt.setRequired(true);
		sampManOpt.setType(Number.class);
		
		driverManOpt.setRequired(true);
		
		dryRun  = false;
		overWrite  = false;
		requestID = null;
	}
	
	/**
	 * Parse the command line and read the driver manifest.
	 * 
	 * @throws DataIntegratyException 
	 * @throws ManifestParsingException 
	 * 
	 */
	public void init(String[] args) throws DataIntegratyException, ManifestParsingException {
		CommandLine cli = parseCLI(args);
		
		File driverManifestFile = new File(cli.getOptionValue(driverManOpt.getOpt()));
		destination				= new File(cli.getOptionValue(destOpt.getOpt()));
		// A non-numeric value throws NumberFormatException, which run does not treat as a local
		// error, so it prints APP_ERROR and a stack trace.
		requestID				= new Integer(cli.getOptionValue(sampManOpt.getOpt()));
		// The flags are reset here so that a second call to init does not keep flags from an
		// earlier command line.
		dryRun					= false;
		overWrite				= false;
		
		if (cli.hasOption(dryRunOpt.getOpt())) {
			dryRun = true;
		}
		
		if (cli.hasOption(overWriteOpt.getOpt())) {
			overWrite = true;
		}
		
		// The checks run in order (manifest exists, manifest is a file, destination exists, is a
		// directory, is writable), and the first failure throws with the offending path formatted
		// into the message.
		if (driverManifestFile == null || !driverManifestFile.exists()) {
			throw new ManifestParsingException(String.format(labels.getString("badDriverManifestFilePath"), driverManifestFile));
		}
		
		if (!driverManifestFile.isFile()) {
			throw new ManifestParsingException(String.format(labels.getString("notAFile"), driverManifestFile));
		}
		
		if (destination == null || !destination.exists()) {
			throw new ManifestParsingException(String.format(labels.getString("badFilePath"), destination));
		}
		
		if (!destination.isDirectory()) {
			throw new ManifestParsingException(String.format(labels.getString("notADir"), destination));
		}
		
		if (!destination.canWrite()) {
			throw new ManifestParsingException(String.format(labels.getString("notWritable"), destination));
		}
		
		try {
			driverManifestReader.open(driverManifestFile);
		} catch (IOException e) {
			throw new ManifestParsingException(String.format(labels.getString("generalDriverManifestReadProblem"), driverManifestFile), e);
		}
		
		// Retrieve and validate all the items to be processed, dropping duplicate entries.
		driverManifestItemsSet	= new HashSet<ExportManifestItem>();
		driverManifestItems		= new ArrayList<ExportManifestItem>();
		ExportManifestItem driverManifestItem = null;
		
		try {
			//skip header comments
			while (driverManifestReader.nextHeaderLine() != null);
			while ((driverManifestItem = driverManifestReader.nextLine()) != null) {
				// The validator sees only the items accepted so far, not the current one; a
				// DataIntegratyException it throws leaves init, although the finally block still
				// closes the reader.
				generate.validateDriverManifestItem(driverManifestItemsSet, driverManifestItem);

				// add returns false for an item equal to one already seen, so the duplicate is
				// dropped from the list.
				if (driverManifestItemsSet.add(driverManifestItem)) {
					driverManifestItems.add(driverManifestItem);
				}
			}
		} catch (IOException e) {
			// A wrong column count from nextLine is a ManifestParsingException, which is an
			// IOException, so it is caught here and rewrapped with the original message appended.
			throw new ManifestParsingException(String.format(labels.getString("generalDriverManifestReadProblem"), driverManifestFile) + " " + e.getMessage(), e);
		} finally {
			// If close fails, its exception replaces whatever init was already throwing.
			try {
				driverManifestReader.close();
			} catch (IOException e) {
				throw new ManifestParsingException(String.format(labels.getString("generalDriverManifestReadProblem"), driverManifestFile), e);
			}
		}
	}
	
	public void run(String[] args) {
		try {
			init(args);
			long totalBytes = Generate.estimateFinalSize(getDriverManifestItems());
			double displaySize;			// Initialise size
			String displayDenomination;	// Initialise denomination for later construction of the string to display the file size
			
			// The divisor is the largest unit whose threshold is exceeded. For example,
			// 3,000,000,000 bytes is above 1.074e9, so the unit is GB and the display size is 3e9
			// / 1.074e9 ≈ 2.79; 512 bytes falls through to KB and gives 0.5.
			if (totalBytes > 1.126e+15) {
				displayDenomination = "PB";
				displaySize = 1.126e+15;
			} else if (totalBytes > 1.1e+12) {
				displayDenomination = "TB";
				displaySize = 1.1e+12;
			} else if (totalBytes > 1.074e+09) {
				displayDenomination = "GB";
				displaySize = 1.074e+09;
			} else if (totalBytes > 1.049e+06) {
				displayDenomination = "MB";
				displaySize = 1.049e+06;
			} else {
				displayDenomination = "KB";
				displaySize = 1024.0;
			}
			
			// Calculate size of file
			displaySize = totalBytes / displaySize;
			
			// Version
			System.out.println(String.format(labels.getString("versionUi"), getGenerate().getVersion()));
			
			// Some initial processing information
			System.out.println(String.format(labels.getString("uiEstimateSize"), displaySize, displayDenomination, getDriverManifestItems().size()));
			
			
			// Check fastq files
			System.out.println(String.format(labels.getString("uiProcessingFastqPair")));
			// The pairs are checked before the dry-run test, so a dry run still reports fastq
			// problems.
			generate.validateFastqPairs(getDriverManifestItems());
			
			// A dry run stops after the estimate and the validation, and nothing is written to the
			// destination.
			if (dryRun) {
				System.out.println(String.format(labels.getString("dryRun")));
			} else {
				// Write the output to the destination.
				generate.runToFile(getDriverManifestItems(), getDestination(), requestID, overWrite);
				
				System.out.println(String.format(labels.getString("finished")));
			}
			
		} catch (ManifestParsingException e) {
			// ManifestParsingException has to be caught before IOException because it is a
			// subclass. The three local error types print only their message.
			System.err.println(labels.getString("LOCAL_ERROR"));
			System.err.println(e.getMessage());
		} catch (DataIntegratyException e) {
			System.err.println(labels.getString("LOCAL_ERROR"));
			System.err.println(e.getMessage());
		} catch (IOException e) {
			System.err.println(labels.getString("LOCAL_ERROR"));
			System.err.println(e.getMessage());
		} catch (Exception e) {
			// Any other failure, such as a bad request ID or an unset reader, prints a full stack
			// trace.
			System.err.println(labels.getString("APP_ERROR"));
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * The first parse knows only the help option and stops at unknown tokens, so -h works without
	 * the required options. The full parse then enforces the required options.
	 */
	protected CommandLine parseCLI(String[] args) {
		Options hOptions = new Options();
		hOptions.addOption(helpOpt);
		
		Options options = new Options();
		options.addOption(helpOpt);
		options.addOption(destOpt);
		options.addOption(sampManOpt);
		options.addOption(driverManOpt);
		options.addOption(dryRunOpt);
		options.addOption(overWriteOpt);
		
		CommandLine cli = null;				// cli line items
		
		try {
			CommandLineParser parser = new PosixParser();
			cli = parser.parse(hOptions, args, true);
			if (cli.hasOption(helpOpt.getOpt())) {
				HelpFormatter hf = new HelpFormatter();
				hf.setWidth(150);
				hf.printHelp(
					"datarequest.jar",
					String.format(labels.getString("usage"), getGenerate().getVersion()),
					options, 
					String.format("--%n"), 
					true
				);
				// The JVM exits here, so the required options are never checked when help is
				// requested.
				System.exit(0);
			} else {
				cli = parser.parse(options, args);
			}
		} catch (ParseException ex) {
			HelpFormatter hf = new HelpFormatter();
			hf.setWidth(150);
			hf.printHelp(
				"datarequest.jar",
				String.format(System.getProperty("line.separator") + ex.getMessage() + System.getProperty("line.separator") + labels.getString("usage"), getGenerate().getVersion()),
				options, 
				String.format("--%n"), 
				true
			);
			// Because the process exits, callers never receive a null CommandLine.
			System.exit(1);
		}
		
		return cli;
	}
	
	/**
	 * An unknown label makes getString throw MissingResourceException.
	 */
	public void sendResourceBundleMessage(String messageLabel, Object... args) {
		System.out.println(String.format(labels.getString(messageLabel), args));
	}
	
	public void sendMessage(String message) {
		System.out.println(message);
	}

	public List<ExportManifestItem> getDriverManifestItems() {
		return driverManifestItems;
	}

	public File getDestination() {
		return destination;
	}
	
    public ExportManifestReader getDriverManifestReader() {
    	return driverManifestReader;
    }
    
	public void setExportManifestReader(ExportManifestReader driverManifestReader) {
        this.driverManifestReader = driverManifestReader;
    }
	
	public Generate getGenerate() {
		return generate;
	}

	public void setGenerate(Generate generate) {
		this.generate = generate;
		// Registers this object as Generate's message listener, so Generate's progress messages
		// are printed to standard output.
		generate.setResourceBundleMessageListener(this);
	}
}
