/*
 * Exercises the ArgumentVector base through small subclasses whose annotated fields are parameters
 * and whose annotated methods are commands, run over raw argument arrays. Program records each
 * failure with its code instead of using the default handler. ExitProgram is launched in a
 * separate JVM through runChild, so that the default handlers may end the process and the test can
 * check its exit status and output streams. Several subclasses exist only to have their
 * construction refused.
 */
package org.aldetec.fundamentum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * Tests of the argument vector base.
 */
public class ArgumentVectorTest {
    /**
     * Program whose errors are recorded instead of ending the JVM.
     */
    public static class Program extends ArgumentVector {
        @Parameter
        @Alias("verbose")
        public boolean Verbose;

        @Parameter
        @Alias("quiet")
        public boolean Quiet;

        @Parameter
        @Alias("count")
        public int Count;

        /**
         * This field has no alias, so the tests reach it only through the long name built from the
         * field name, "--long-name".
         */
        @Parameter
        public String LongName;

        public final List<Object> Received = new ArrayList<>();
        public final List<String> Errors = new ArrayList<>();

        public Program(String... RawArgumentVector) {
            super(RawArgumentVector);
        }

        @Command
        @Alias("hi")
        public void sayHello(String Name, Boolean Loud, Long Big, Integer Middle, Short Small, Byte Tiny, Double Wide, Float Narrow) {
            // Each argument arrives already converted to its declared boxed type, so the
            // comparison in parametersAndCommands checks both value and type, for example "1"
            // becoming 1L for Long.
            Received.addAll(Arrays.asList(Name, Loud, Big, Middle, Small, Tiny, Wide, Narrow));
        }

        @Command
        public void list(String Folder) throws IOException {
            // This gives the error tests a command that can throw, because scanning a missing
            // folder raises an exception whose message reaches the handler.
            Received.addAll(Arrays.asList(FileSystem.scanDirectory(Folder)));
        }

        @Override
        public void errorHandler(String Error, int Code) {
            Errors.add(Code + " " + Error);
        }
    }

    /**
     * Program with every part of the help.
     */
    @ArgumentVector.Name("demo")
    @ArgumentVector.Description("A demo.")
    @ArgumentVector.Copyright("(c) Aldetec")
    public static class HelpProgram extends ArgumentVector {
        @Parameter
        @Alias("verbose")
        @Description("Talks more.")
        public boolean Verbose;

        /**
         * This field is static and has no alias, so the help shows it only by long name, with a
         * value placeholder because it is a string.
         */
        @Parameter
        public static String Output = "out";

        public HelpProgram() {
            super(new String[0]);
        }

        @Command
        @Alias("hi")
        @Description("Greets.")
        public void sayHello(String Name, Integer Times) {
        }
    }

    /**
     * Program run in a child JVM, where the default handlers end the process.
     */
    public static class ExitProgram extends ArgumentVector {
        @Parameter
        @Alias("verbose")
        public boolean Verbose;

        public ExitProgram(String[] RawArgumentVector) {
            super(RawArgumentVector);
        }

        @Command
        public void go() {
        }

        @Override
        public void guiLauncher() {
            System.out.println("GUI");
            System.exit(7);
        }

        public static void main(String[] Arguments) {
            new ExitProgram(Arguments).run();
        }
    }

    public static class ParameterOfOtherType extends ArgumentVector {
        @Parameter
        public static Object Thing = new Object();

        public ParameterOfOtherType() {
            super(new String[0]);
        }
    }

    /**
     * An int command argument is expected to be refused, although Program accepts an int
     * parameter; the commands that work here take boxed types.
     */
    public static class CommandArgumentOfOtherType extends ArgumentVector {
        public CommandArgumentOfOtherType() {
            super(new String[0]);
        }

        @Command
        public void go(int Times) {
        }
    }

    /**
     * The aliases verbose and value share their first letter, and the test expects this pair to be
     * refused; the short flags used here, such as -v and -c, are those first letters.
     */
    public static class ParametersWithOneAlias extends ArgumentVector {
        @Parameter
        @Alias("verbose")
        public boolean Verbose;

        @Parameter
        @Alias("value")
        public int Value;

        public ParametersWithOneAlias() {
            super(new String[0]);
        }
    }

    /**
     * Two overloaded commands share one name, which is expected to be refused.
     */
    public static class CommandsWithOneName extends ArgumentVector {
        public CommandsWithOneName() {
            super(new String[0]);
        }

        @Command
        public void go() {
        }

        @Command
        public void go(String Where) {
        }
    }

    /**
     * Runs the exit program in a child JVM.
     *
     * @param Headless  The value of java.awt.headless.
     * @param Arguments The arguments of the program.
     * @return The exit code, the standard output and the standard error.
     * @throws Exception
     */
    private static String[] runChild(String Headless, String... Arguments) throws Exception {
        // Starts the current java binary with the current class path and ExitProgram as main
        // class, setting java.awt.headless so both display cases can be tried.
        List<String> Command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=" + Headless, "-cp", System.getProperty("java.class.path"), ExitProgram.class.getName()));
        Command.addAll(Arrays.asList(Arguments));
        Process Child = new ProcessBuilder(Command).start();
        String Output = new String(Child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String Error = new String(Child.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[]{String.valueOf(Child.waitFor()), Output, Error};
    }

    /**
     * Parameters are set by name, flag and alias, and a command is picked by name or alias with its arguments converted.
     */
    @Test
    public void parametersAndCommands() {
        // Parameters come before the command, mixing a long name, an alias and the short flag -c
        // with its value; "say-hello" is the hyphenated form of sayHello, and the trailing "extra"
        // beyond the eight arguments records no error.
        Program ByName = new Program("--long-name", "Ada", "--verbose", "-c", "3", "say-hello", "x", "true", "1", "2", "3", "4", "5.5", "6.5", "extra");
        ByName.run();
        assertEquals("Ada", ByName.LongName);
        assertTrue(ByName.Verbose);
        assertEquals(3, ByName.Count);
        assertEquals(Arrays.asList("x", true, 1L, 2, (short) 3, (byte) 4, 5.5, 6.5f), ByName.Received);
        assertEquals(List.of(), ByName.Errors);

        // "-vqc" groups three short flags, and the "4" after the group becomes the value of the
        // last flag, Count.
        Program Grouped = new Program("-vqc", "4", "hi", "y", "false", "0", "0", "0", "0", "0", "0");
        Grouped.run();
        assertTrue(Grouped.Verbose && Grouped.Quiet);
        assertEquals(4, Grouped.Count);
        assertEquals("y", Grouped.Received.get(0));
    }

    /**
     * The help lists the program, its commands and its parameters, and run() prints it when no command is given.
     */
    @Test
    public void help() throws Exception {
        assertEquals("demo - A demo.\n(c) Aldetec\n\nUsage:\n say-hello, hi <Name:string> <Times:integer> | Greets.\n\nParameters:\n --verbose, -v | Talks more.\n --output <string>",
                new HelpProgram().getHelp());
        String Help = new ExitProgram(new String[0]).getHelp();
        // Without a Name annotation, the help begins with the class name, which for this nested
        // class is its binary name.
        assertTrue(Help.startsWith(ExitProgram.class.getName() + "\n\nUsage:\n go"));

        // When only a parameter and no command is given, run() prints the help and the child ends
        // with status 0.
        String[] NoCommand = runChild("true", "--verbose");
        assertEquals("0", NoCommand[0]);
        assertEquals(Help, NoCommand[1].trim());
    }

    /**
     * Wrong arguments go to the error handler with their codes, and declarations that cannot work are refused.
     */
    @Test
    public void errors() throws Exception {
        String Folder = System.getProperty("java.io.tmpdir");
        Program Unknown = new Program("--nope", "list", Folder);
        Unknown.run();
        assertEquals(List.of("-1 The parameter 'nope' doesn't exists!"), Unknown.Errors);

        Program NotANumber = new Program("--count", "many", "list", Folder);
        NotANumber.run();
        // A value that cannot be converted is reported with code -3 and the exception's full text,
        // class name included.
        assertEquals(List.of("-3 java.lang.NumberFormatException: For input string: \"many\""), NotANumber.Errors);

        // "--count" after the command's arguments is still read as a parameter; with no value
        // after it, the run reports exactly one -3 error.
        Program MissingValue = new Program("list", Folder, "--count");
        MissingValue.run();
        assertTrue(MissingValue.Errors.size() == 1 && MissingValue.Errors.get(0).startsWith("-3 "));

        Program MissingArgument = new Program("list");
        MissingArgument.run();
        assertTrue(MissingArgument.Errors.size() == 1 && MissingArgument.Errors.get(0).startsWith("-3 wrong number of arguments"));

        Program Throwing = new Program("list", Folder + "/missing");
        Throwing.run();
        // An exception thrown inside the command reaches the handler as its message alone, unlike
        // the conversion error above.
        assertEquals(List.of("-3 The given path doesn't exists!"), Throwing.Errors);

        String[] Exited = runChild("true", "--nope", "go");
        // With the default handler, the unknown parameter ends the child with status 255 and puts
        // the message on standard error.
        assertEquals("255", Exited[0]);
        assertEquals("The parameter 'nope' doesn't exists!", Exited[2].trim());

        assertThrows(IllegalArgumentException.class, ParameterOfOtherType::new);
        assertThrows(IllegalArgumentException.class, CommandArgumentOfOtherType::new);
        assertThrows(IllegalArgumentException.class, ParametersWithOneAlias::new);
        assertThrows(IllegalArgumentException.class, CommandsWithOneName::new);
    }

    /**
     * Without arguments the help is printed, then the program exits on a headless display or opens its GUI.
     */
    @Test
    public void noArguments() throws Exception {
        String Help = new ExitProgram(new String[0]).getHelp();
        String[] Headless = runChild("true");
        assertEquals("0", Headless[0]);
        assertEquals(Help, Headless[1].trim());

        // When a display is allowed, the help is printed first, then guiLauncher runs and sets
        // status 7.
        String[] Display = runChild("false");
        assertEquals("7", Display[0]);
        assertEquals(Help + System.lineSeparator() + "GUI", Display[1].trim());
    }
}
