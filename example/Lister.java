import java.io.File;
import java.io.IOException;
import org.aldetec.fundamentum.ArgumentVector;
import org.aldetec.fundamentum.FileSystem;

/**
 * Example program: lists a folder with the extension of each file.
 */
@ArgumentVector.Name("lister")
@ArgumentVector.Description("Lists a folder with the extension of each file.")
public class Lister extends ArgumentVector {
    /**
     * The alias gives the one-letter flag "-r", and the field itself is set with "--recursive".
     */
    @Parameter
    @Alias("recursive")
    @Description("Lists the sub-folders too.")
    public static Boolean Recursive = false;

    /**
     * Example program.
     *
     * @param Arguments The raw argument vector to process.
     */
    public Lister(String[] Arguments) {
        super(Arguments);
    }

    /**
     * Lists a folder, printing each path with its extension.
     *
     * @param Folder The folder to list.
     * @throws IOException
     */
    @Command
    @Alias("ls")
    @Description("Lists a folder.")
    public void list(String Folder) throws IOException {
        // A file name without a dot makes extractFileExtension return null, which the string
        // concatenation prints as "null". With Recursive set, every sub-folder level is listed.
        for (File Element : FileSystem.scanDirectory(Folder, Recursive)) System.out.println(Element.getPath() + " " + FileSystem.extractFileExtension(Element.getName()));
    }

    /**
     * Starts the example program.
     *
     * @param Arguments The raw argument vector.
     */
    public static void main(String[] Arguments) {
        new Lister(Arguments).run();
    }
}
