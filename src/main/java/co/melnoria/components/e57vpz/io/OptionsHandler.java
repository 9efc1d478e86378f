/*
 * Defines the command-line options with Apache Commons CLI, parses arguments against them and
 * prints usage. The constructor builds each Option once into an insertion-ordered map. It adds the
 * advanced options only when the ADVANCED system property is true, then copies every map entry
 * into the Options used by parse. printHelp builds a separate Options from the same map without
 * the stdin and stdout entries, so those two options are accepted but not listed. Descriptions are
 * looked up through Messages at construction time.
 */
package co.melnoria.components.e57vpz.io;

import co.melnoria.components.e57vpz.i18n.Messages;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/** Options management class, with Apache Commons CLI library. */
public class OptionsHandler {

  /**
   * Read once at class load through Boolean.getBoolean, so it is true only when the system
   * property advanced equals "true", ignoring case. Setting the property later has no effect here.
   */
  public static final boolean ADVANCED = Boolean.getBoolean("advanced");

  public static final String OPT_REQUEST_STREAM = "stdin";
  public static final String OPT_RESPONSE_STREAM = "stdout";
  public static final String OPT_HELP = "h";
  public static final String OPT_OUTPUT = "d";
  public static final String OPT_INDEX = "i";
  public static final String OPT_MAX = "x";
  public static final String OPT_VERBOSE = "v";
  public static final String OPT_NO_APPLY_NORTH_LONG = "noapplynorth";
  public static final String OPT_NORTH_DELTA_X_TOLERANCE_LONG = "ntx";
  public static final String OPT_NORTH_DELTA_Z_TOLERANCE_UP_LONG = "ntzu";
  public static final String OPT_NORTH_DELTA_Z_TOLERANCE_DOWN_LONG = "ntzg";
  public static final String OPT_NORTH_POINT_CHOICE_LONG = "np";
  public static final String OPT_OFFSET_LEVELS_LONG = "levels";
  public static final String OPT_SPHERICAL_IMAGE_LONG = "image";
  public static final String OPT_SOURCE_SHA256_LONG = "sha256";
  public static final String OPT_TILT_LONG = "tilt";

  /**
   * Keyed by the OPT_* constants. Insertion order sets the order in which options are copied into
   * options, and printHelp fetches entries from it by key.
   */
  private final Map<String, Option> optionMap = new LinkedHashMap<>();

  private final Options options;
  private final CommandLineParser parser = new DefaultParser();

  private final HelpFormatter helper;

  /**
   * Every Option is built here, so Messages must resolve each key when the handler is constructed.
   * The advanced entries exist in optionMap only if ADVANCED was true at class load.
   */
  public OptionsHandler() {

    // basic options
    optionMap.put(
        OPT_REQUEST_STREAM,
        Option.builder()
            .longOpt("stdin")
            .hasArg()
            .argName("file")
            .optionalArg(true)
            .desc("input stream")
            .build());
    // As with stdin, the argument is optional, so the bare long option parses without error and
    // getOptionValue then returns null.
    optionMap.put(
        OPT_RESPONSE_STREAM,
        Option.builder()
            .longOpt("stdout")
            .hasArg()
            .argName("file")
            .optionalArg(true)
            .desc("output stream")
            .build());
    // h, x and v are flags without arguments. d and i require a value, so parse raises
    // MissingArgumentException when that value is absent.
    optionMap.put(OPT_HELP, Option.builder(OPT_HELP).desc(Messages.getMessage("cmd.arg.help")).build());
    optionMap.put(
        OPT_OUTPUT,
        Option.builder(OPT_OUTPUT)
            .hasArg()
            .argName(Messages.getMessage("cmd.arg.output.name"))
            .desc(Messages.getMessage("cmd.arg.output"))
            .build());
    optionMap.put(
        OPT_INDEX,
        Option.builder(OPT_INDEX)
            .hasArg()
            .argName(Messages.getMessage("cmd.arg.index.name"))
            .desc(Messages.getMessage("cmd.arg.index"))
            .build());
    optionMap.put(OPT_MAX, Option.builder(OPT_MAX).desc(Messages.getMessage("cmd.arg.max")).build());
    optionMap.put(OPT_VERBOSE, Option.builder(OPT_VERBOSE).desc(Messages.getMessage("cmd.arg.verbose")).build());

    // advanced options
    if (ADVANCED) {
      // This option is long-only, with no short name, and is a flag without an argument.
      optionMap.put(
          OPT_NO_APPLY_NORTH_LONG,
          Option.builder()
              .longOpt(OPT_NO_APPLY_NORTH_LONG)
              .desc(Messages.getMessage("cmd.arg.noapplynorth"))
              .build());
      // Each of the remaining advanced options, except sha256, takes exactly one argument.
      optionMap.put(
          OPT_NORTH_DELTA_X_TOLERANCE_LONG,
          Option.builder()
              .longOpt(OPT_NORTH_DELTA_X_TOLERANCE_LONG)
              .hasArg()
              .argName(Messages.getMessage("cmd.arg.ndx.name"))
              .desc(Messages.getMessage("cmd.arg.ndx"))
              .build());
      optionMap.put(
          OPT_NORTH_DELTA_Z_TOLERANCE_UP_LONG,
          Option.builder()
              .longOpt(OPT_NORTH_DELTA_Z_TOLERANCE_UP_LONG)
              .hasArg()
              .argName(Messages.getMessage("cmd.arg.ndzu.name"))
              .desc(Messages.getMessage("cmd.arg.ndzu"))
              .build());
      optionMap.put(
          OPT_NORTH_DELTA_Z_TOLERANCE_DOWN_LONG,
          Option.builder()
              .longOpt(OPT_NORTH_DELTA_Z_TOLERANCE_DOWN_LONG)
              .hasArg()
              .argName(Messages.getMessage("cmd.arg.ndzg.name"))
              .desc(Messages.getMessage("cmd.arg.ndzg"))
              .build());
      optionMap.put(
          OPT_NORTH_POINT_CHOICE_LONG,
          Option.builder()
              .longOpt(OPT_NORTH_POINT_CHOICE_LONG)
              .hasArg()
              .argName(Messages.getMessage("cmd.arg.np.name"))
              .desc(Messages.getMessage("cmd.arg.np"))
              .build());
      optionMap.put(
          OPT_OFFSET_LEVELS_LONG,
          Option.builder()
              .longOpt(OPT_OFFSET_LEVELS_LONG)
              .hasArg()
              .argName(Messages.getMessage("cmd.arg.levels.name"))
              .desc(Messages.getMessage("cmd.arg.levels"))
              .build());
      optionMap.put(
          OPT_SPHERICAL_IMAGE_LONG,
          Option.builder()
              .longOpt(OPT_SPHERICAL_IMAGE_LONG)
              .hasArg()
              .argName(Messages.getMessage("cmd.arg.image.name"))
              .desc(Messages.getMessage("cmd.arg.image"))
              .build());
      optionMap.put(
          OPT_SOURCE_SHA256_LONG,
          Option.builder().longOpt(OPT_SOURCE_SHA256_LONG).desc(Messages.getMessage("cmd.arg.sha256")).build());
      optionMap.put(
          OPT_TILT_LONG,
          Option.builder()
              .longOpt(OPT_TILT_LONG)
              .hasArg()
              .argName(Messages.getMessage("cmd.arg.tilt.name"))
              .desc(Messages.getMessage("cmd.arg.tilt"))
              .build());
    }

    // Only the options held in optionMap are registered, so without ADVANCED a dash-prefixed
    // advanced name makes parse throw UnrecognizedOptionException.
    options = new Options();
    for (Option option : optionMap.values()) {
      options.addOption(option);
    }

    // build helper
    helper = new HelpFormatter();
    // With a null comparator the formatter leaves options unsorted, so help lists them in the
    // order they were added to the Options it receives.
    helper.setOptionComparator(null);
    // Help text wraps at 85 columns.
    helper.setWidth(85);
  }

  /**
   * Parses arguments to extract options.
   *
   * @param args input arguments
   * @return {@link CommandLine} instance
   * @throws AlreadySelectedException thrown when several options of a same group are selected
   * @throws MissingArgumentException thrown when an option requiring an argument has none
   * @throws MissingOptionException thrown when mandatory options are not found
   * @throws UnrecognizedOptionException thrown when unknown options are found
   * @throws ParseException thrown on any other parsing error
   */
  public CommandLine parse(String[] args)
      throws AlreadySelectedException, MissingArgumentException, MissingOptionException, UnrecognizedOptionException,
          ParseException {

    // all registered options are parsed
    return parser.parse(options, args);
  }

  /** Prints help. */
  public void printHelp() {

    // A fresh Options chooses what the help shows, and its add order is the printed order. stdin
    // and stdout are deliberately left out of it.
    final Options opt = new Options();
    opt.addOption(optionMap.get(OPT_HELP));
    opt.addOption(optionMap.get(OPT_OUTPUT));
    opt.addOption(optionMap.get(OPT_INDEX));
    opt.addOption(optionMap.get(OPT_MAX));
    opt.addOption(optionMap.get(OPT_VERBOSE));

    // The advanced keys are present in optionMap only when ADVANCED is true, so they are added
    // under the same guard as in the constructor.
    if (ADVANCED) {
      opt.addOption(optionMap.get(OPT_NO_APPLY_NORTH_LONG));
      opt.addOption(optionMap.get(OPT_NORTH_DELTA_X_TOLERANCE_LONG));
      opt.addOption(optionMap.get(OPT_NORTH_DELTA_Z_TOLERANCE_UP_LONG));
      opt.addOption(optionMap.get(OPT_NORTH_DELTA_Z_TOLERANCE_DOWN_LONG));
      opt.addOption(optionMap.get(OPT_NORTH_POINT_CHOICE_LONG));
      opt.addOption(optionMap.get(OPT_OFFSET_LEVELS_LONG));
      opt.addOption(optionMap.get(OPT_SPHERICAL_IMAGE_LONG));
      opt.addOption(optionMap.get(OPT_SOURCE_SHA256_LONG));
      opt.addOption(optionMap.get(OPT_TILT_LONG));
    }
    // This overload of printHelp writes to standard output. The footer is prefixed with the
    // platform line separator so that it starts on its own line after the option list.
    helper.printHelp(
        Messages.getMessage("cmd.help.syntax"),
        Messages.getMessage("cmd.help.header"),
        opt,
        System.lineSeparator().concat(Messages.getMessage("cmd.help.footer")));
  }

  /**
   * Prints error from {@link ParseException}.
   *
   * @param e {@link ParseException}
   */
  public void printHelp(ParseException e) {

    // The parser's error message goes to standard output first, followed by the full help.
    System.out.println(e.getMessage());
    printHelp();
  }
}
