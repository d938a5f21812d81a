/*
 * Checks FileSystem's static helpers against real files in a temporary folder that JUnit creates
 * before each test and deletes after it. The tests cover locating compiled classes, saving and
 * loading Properties, telling path kinds apart, listing directories to a given depth, reading
 * resources, extracting extensions and making folders. Listings are compared through relative,
 * which turns absolute results into sorted paths under that folder.
 */
package org.aldetec.fundamentum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the file system manager.
 */
public class FileSystemTest {
    @Rule
    public TemporaryFolder Temporary = new TemporaryFolder();

    /**
     * Lists a directory as sorted paths relative to the temporary folder.
     *
     * @param Listing The listing to sort.
     * @return The sorted relative paths.
     */
    private String[] relative(File[] Listing) {
        // Paths are made relative to the temporary root and given '/' separators so the
        // expectations hold on any platform, then sorted so the check does not depend on listing
        // order.
        return Arrays.stream(Listing).map(Element -> Temporary.getRoot().toPath().relativize(Element.toPath()).toString().replace(File.separatorChar, '/')).sorted().toArray(String[]::new);
    }

    /**
     * The JAR path of a class is its classes folder, and the directory path the folder around it.
     */
    @Test
    public void jarPaths() throws Exception {
        // These expectations assume the tests run from the project root with classes in
        // target/classes and test classes in target/test-classes; with no argument, the location
        // is that of FileSystem itself.
        assertEquals(Paths.get("target", "classes").toAbsolutePath().toString(), FileSystem.getJARPath());
        assertEquals(Paths.get("target").toAbsolutePath().toString(), FileSystem.getJARDirectoryPath());
        assertEquals(Paths.get("target", "test-classes").toAbsolutePath().toString(), FileSystem.getJARPath(FileSystemTest.class));
        assertEquals(Paths.get("target").toAbsolutePath().toString(), FileSystem.getJARDirectoryPath(FileSystemTest.class));

        // The folder name holds a space, which a URL of this location encodes, so the expected
        // value checks that the path comes back in plain form.
        File Spaced = Temporary.newFolder("with space", "classes");
        Files.copy(Paths.get("target", "classes", "org", "aldetec", "fundamentum", "FileSystem.class"), Files.createDirectories(Spaced.toPath().resolve("org/aldetec/fundamentum")).resolve("FileSystem.class"));
        // A null parent makes this loader define the copied class itself instead of delegating to
        // the class already loaded from target/classes.
        try (URLClassLoader Loader = new URLClassLoader(new URL[]{Spaced.toURI().toURL()}, null)) {
            Class<?> Loaded = Loader.loadClass(FileSystem.class.getName());
            assertEquals(Spaced.getPath(), FileSystem.getJARPath(Loaded));
            assertEquals(Spaced.getParent(), FileSystem.getJARDirectoryPath(Loaded));
        }
    }

    /**
     * A saved Properties file loads back, with the comment given or the default one on top.
     */
    @Test
    public void configFiles() throws IOException {
        Properties Config = new Properties();
        Config.setProperty("name", "Fundamentum");
        String Commented = new File(Temporary.getRoot(), "commented.properties").getPath();
        String Plain = new File(Temporary.getRoot(), "plain.properties").getPath();
        // The comment is written as the first line after '#'; without one, the default text
        // appears there.
        FileSystem.saveConfig(Config, Commented, "Settings");
        FileSystem.saveConfig(Config, Plain);
        assertEquals(Config, FileSystem.loadConfig(Commented));
        assertEquals("#Settings", Files.readAllLines(Paths.get(Commented)).get(0));
        assertEquals("#Created by Fundamentum.", Files.readAllLines(Paths.get(Plain)).get(0));
        assertThrows(FileNotFoundException.class, () -> FileSystem.loadConfig(new File(Temporary.getRoot(), "missing").getPath()));
    }

    /**
     * A file, a directory and a missing path are told apart.
     */
    @Test
    public void pathKinds() throws IOException {
        String Directory = Temporary.getRoot().getPath();
        String File = Temporary.newFile("file.txt").getPath();
        String Missing = Directory + "/missing";
        assertTrue(FileSystem.exists(File) && FileSystem.isFile(File) && !FileSystem.isDirectory(File));
        assertTrue(FileSystem.exists(Directory) && !FileSystem.isFile(Directory) && FileSystem.isDirectory(Directory));
        // A missing path is neither a file nor a directory, and exists is false.
        assertFalse(FileSystem.exists(Missing) || FileSystem.isFile(Missing) || FileSystem.isDirectory(Missing));
    }

    /**
     * A directory is listed directly, recursively, or to a number of levels.
     */
    @Test
    public void directoryListing() throws IOException {
        Temporary.newFolder("sub", "deep");
        Temporary.newFile("a.txt");
        Temporary.newFile("sub/b.txt");
        Temporary.newFile("sub/deep/c.txt");
        String Root = Temporary.getRoot().getPath();
        // The plain listing holds only direct entries, directories included, so "sub" appears but
        // its contents do not.
        assertArrayEquals(new String[]{"a.txt", "sub"}, relative(FileSystem.scanDirectory(Root)));
        assertArrayEquals(new String[]{"a.txt", "sub"}, relative(FileSystem.scanDirectory(Root, true, 0)));
        // Depth 0 matches the plain listing, and depth 1 adds one level: the entries of sub but
        // not c.txt under deep.
        assertArrayEquals(new String[]{"a.txt", "sub", "sub/b.txt", "sub/deep"}, relative(FileSystem.scanDirectory(Root, true, 1)));
        assertArrayEquals(new String[]{"a.txt", "sub", "sub/b.txt", "sub/deep", "sub/deep/c.txt"}, relative(FileSystem.scanDirectory(Root, true)));
        assertThrows(FileNotFoundException.class, () -> FileSystem.scanDirectory(Root + "/missing"));
        // A path that is a file fails with a plain IOException, which the next line keeps apart
        // from the missing-path case.
        IOException NotADirectory = assertThrows(IOException.class, () -> FileSystem.scanDirectory(Root + "/a.txt"));
        assertFalse(NotADirectory instanceof FileNotFoundException);
    }

    /**
     * Resources are found beside FileSystem or a given class, and a missing one is refused.
     */
    @Test
    public void resources() throws IOException {
        // Without a class, names resolve beside FileSystem, so Assert.class from JUnit's package
        // is found only when org.junit.Test is given.
        assertTrue(FileSystem.resourceExists("FileSystem.class"));
        assertFalse(FileSystem.resourceExists("Assert.class"));
        assertTrue(FileSystem.resourceExists("Assert.class", Test.class));
        try (InputStream Resource = FileSystem.getResource("FileSystem.class")) {
            // The stream holds the real class bytes, since every class file starts with the magic
            // number 0xCAFEBABE.
            assertEquals(0xCAFEBABE, new DataInputStream(Resource).readInt());
        }
        FileSystem.getResource("Assert.class", Test.class).close();
        assertThrows(FileNotFoundException.class, () -> FileSystem.getResource("missing.txt"));
    }

    /**
     * The extension is the text after the last dot, or null.
     */
    @Test
    public void fileExtension() {
        assertEquals("gz", FileSystem.extractFileExtension("dir/archive.tar.gz"));
        assertNull(FileSystem.extractFileExtension("dir/README"));
        // A dot in the directory part is ignored, so a file name with no dot of its own gives
        // null.
        assertNull(FileSystem.extractFileExtension("dir.d/README"));
    }

    /**
     * Missing folders are made and existing ones are left as they are.
     */
    @Test
    public void makingFolders() throws IOException {
        String Existing = Temporary.newFolder("existing").getPath();
        Temporary.newFile("existing/kept.txt");
        String One = Temporary.getRoot().getPath() + "/one";
        String Two = Temporary.getRoot().getPath() + "/two";
        FileSystem.makeDirectoryIfNotExists(One);
        // The array form takes several paths at once; an existing folder among them is left alone,
        // which the check of kept.txt confirms.
        FileSystem.makeDirectoryIfNotExists(new String[]{Existing, Two});
        assertTrue(FileSystem.isDirectory(One) && FileSystem.isDirectory(Two));
        assertTrue(FileSystem.isFile(Existing + "/kept.txt"));
    }
}
