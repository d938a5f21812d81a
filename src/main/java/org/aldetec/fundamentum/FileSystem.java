package org.aldetec.fundamentum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File system manager.
 */
public class FileSystem {
    /**
     * Obtains the path of the directory containing the JAR.
     *
     * @param ClassRelative This class relative from where the path is obtained.
     * @return The obtained directory path.
     */
    public static String getJARDirectoryPath(Class<?> ClassRelative) {
        // The code source location is the JAR file, so its parent is the directory holding it.
        // Going through a URI decodes escapes such as %20 in the path.
        return Paths.get(URI.create(ClassRelative.getProtectionDomain().getCodeSource().getLocation().toString())).getParent().toString();
    }

    /**
     * Obtains the path of the directory containing the JAR.
     *
     * @return The obtained directory path.
     */
    public static String getJARDirectoryPath() {
        // Resolves against the location this library class was loaded from.
        return getJARDirectoryPath(FileSystem.class);
    }

    /**
     * Obtains the path of the JAR relative to this class' location.
     *
     * @param ClassRelative This class relative from where the path is obtained.
     * @return The obtained JAR's path.
     */
    public static String getJARPath(Class<?> ClassRelative) {
        // When classes are loaded from a directory instead of a JAR, this returns that directory.
        return Paths.get(URI.create(ClassRelative.getProtectionDomain().getCodeSource().getLocation().toString())).toString();
    }

    /**
     * Obtains the path of the JAR relative to this class' location.
     *
     * @return The obtained JAR's path.
     */
    public static String getJARPath() {
        return getJARPath(FileSystem.class);
    }

    /**
     * Loads a Java Properties file.
     *
     * @param LoadPath File's path to load
     * @return Properties loaded to the configuration
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static Properties loadConfig(String LoadPath) throws FileNotFoundException, IOException {
        // The stream is closed even if loading fails. Properties.load on a byte stream reads ISO
        // 8859-1.
        try (InputStream ConfigInputStream = new FileInputStream(LoadPath)) {
            Properties LoadedConfig = new Properties();
            LoadedConfig.load(ConfigInputStream);
            return LoadedConfig;
        }
    }

    /**
     * Saves a Java Properties file.
     *
     * @param Config        Properties to store in the file
     * @param SavePath      File's path to save data in
     * @param Comment       Comment to put on the header of the file
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void saveConfig(Properties Config, String SavePath, String Comment) throws FileNotFoundException, IOException {
        // An existing file is overwritten. A null comment falls back to the default header, and
        // store also writes a timestamp line.
        try (OutputStream ConfigOutputStream = new FileOutputStream(SavePath)) {
            if (Comment != null) Config.store(ConfigOutputStream, Comment);
            else Config.store(ConfigOutputStream, "Created by Fundamentum.");
        }
    }

    /**
     * Saves a Java Properties file with the default comment on top.
     *
     * @param Config        Properties to store in the file
     * @param SavePath      File's path to save data in
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void saveConfig(Properties Config, String SavePath) throws FileNotFoundException, IOException {
        saveConfig(Config, SavePath, null);
    }

    /**
     * Checks whether a element from the system exists.
     *
     * @param ElementPath Element's path to check existence
     * @return true if exists or false if doesn't exist
     */
    public static boolean exists(String ElementPath) {
        return new File(ElementPath).exists();
    }

    /**
     * Verifies if a path is a file.
     *
     * @param ElementPath Element's path to check if it is a file
     * @return true if yes or false if no.
     */
    public static boolean isFile(String ElementPath) {
        return new File(ElementPath).isFile();
    }

    /**
     * Verifies if a path is a directory.
     *
     * @param ElementPath Element's path to check if it is a directory
     * @return true if yes or false if no.
     */
    public static boolean isDirectory(String ElementPath) {
        return new File(ElementPath).isDirectory();
    }

    /**
     * Scans a directory fully or up to certain levels.
     *
     * @param DirectoryToScan Directory to scan
     * @param RecursiveScan   Whether to scan recursively or not
     * @param Levels          Levels of the recursion to apply. (-1 will apply infinite recursions)
     * @return File's array without sub-directories if not recursive or with sub-directories if recursive.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static File[] scanDirectory(String DirectoryToScan, boolean RecursiveScan, int Levels) throws FileNotFoundException, IOException {
        // A missing path throws FileNotFoundException, and an existing non-directory throws
        // IOException.
        if (exists(DirectoryToScan)) {
            if (isDirectory(DirectoryToScan)) {
                ArrayList<File> DirectoryTree = new ArrayList<File>();
                File Directory = new File(DirectoryToScan);
                String[] Listing = Directory.list();
                for (String Element : Listing) {
                    // Entries are built on the absolute path, so results are absolute even for a
                    // relative DirectoryToScan.
                    File ElementObject = new File(Directory.getAbsolutePath() + File.separator + Element);
                    // Each directory is added before its contents, so results come out parent
                    // first.
                    DirectoryTree.add(ElementObject);
                    if (ElementObject.isDirectory() && RecursiveScan)
                        if (Levels > 0 || Levels == -1) {
                            // -1 is passed down unchanged, so unlimited scans stay unlimited.
                            File[] SubListing = scanDirectory(Directory.getAbsolutePath() + File.separator + Element, true, Levels == -1 ? Levels : Levels - 1);
                            DirectoryTree.addAll(Arrays.asList(SubListing));
                        }
                }
                File[] FinalTree = new File[DirectoryTree.size()];
                for (int Index = 0; Index < DirectoryTree.size(); Index++) FinalTree[Index] = DirectoryTree.get(Index);
                return FinalTree;
            } else throw new IOException("There is not a directory in the supplied path!");
        } else throw new FileNotFoundException("The given path doesn't exists!");
    }

    /**
     * Scans a directory without recursion.
     *
     * @param DirectoryToScan Directory to scan
     * @return File's array of the directory's direct contents.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static File[] scanDirectory(String DirectoryToScan) throws FileNotFoundException, IOException {
        // Levels has no effect here because RecursiveScan is false.
        return scanDirectory(DirectoryToScan, false, -1);
    }

    /**
     * Scans a directory with choosing if recursively or not.
     *
     * @param DirectoryToScan Directory to scan
     * @param RecursiveScan   Whether to scan recursively or not
     * @return File's array without sub-directories if not recursive or with sub-directories if recursive.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static File[] scanDirectory(String DirectoryToScan, boolean RecursiveScan) throws FileNotFoundException, IOException {
        return scanDirectory(DirectoryToScan, RecursiveScan, -1);
    }

    /**
     * Checks whether a resource exists or not.
     *
     * @param Name          Resource's name from the JAR
     * @param ClassRelative Class where the resource is located
     * @return Returns true if exists on the JAR or false otherwise
     */
    public static boolean resourceExists(String Name, Class<?> ClassRelative) {
        // A name without a leading "/" resolves relative to the package of ClassRelative. The
        // single-argument overloads use this class's package.
        return ClassRelative.getResourceAsStream(Name) != null;
    }

    /**
     * Checks whether a resource exists or not.
     *
     * @param Name Resource's name from the JAR
     * @return Returns true if exists on the JAR or false otherwise
     */
    public static boolean resourceExists(String Name) {
        return resourceExists(Name, FileSystem.class);
    }

    /**
     * Obtains a resource input stream from the JAR.
     *
     * @param Name          Resource's name from the JAR
     * @param ClassRelative Class where the resource is located
     * @return Resource input stream if it exists, throws an exception otherwise
     * @throws FileNotFoundException
     */
    public static InputStream getResource(String Name, Class<?> ClassRelative) throws FileNotFoundException {
        // The caller owns the returned stream and must close it.
        InputStream Resource = ClassRelative.getResourceAsStream(Name);
        if (Resource != null) return Resource;
        throw new FileNotFoundException("The resource '" + Name + "' cannot be found!");
    }

    /**
     * Obtains a resource input stream from the JAR.
     *
     * @param Name Resource's name from the JAR
     * @return Resource input stream if it exists, throws an exception otherwise
     * @throws FileNotFoundException
     */
    public static InputStream getResource(String Name) throws FileNotFoundException {
        return getResource(Name, FileSystem.class);
    }

    /**
     * Extracts the extension of a file from the path.
     *
     * @param FilePath Path of the file including its extension
     * @return null if no extension detected or the extension if not.
     */
    public static String extractFileExtension(String FilePath) {
        // Takes the text after the last dot, provided no dot or path separator follows it:
        // "dir/archive.tar.gz" gives "gz", "dir.d/file" gives null, "file." gives null and
        // ".bashrc" gives "bashrc".
        Pattern PathExtractor = Pattern.compile("(\\.[^./\\\\]+)$");
        Matcher PathMatch = PathExtractor.matcher(FilePath);
        return PathMatch.find() ? PathMatch.group(1).substring(1) : null;
    }

    /**
     * Creates a directory on the filesystem or doesn't do anything in case the directory already exists.
     *
     * @param DirPath Directory's path to make the directory.
     * @throws IOException
     */
    public static void makeDirectoryIfNotExists(String DirPath) throws IOException {
        // Only the last path element is created, so its parent must already exist. If the path
        // exists as a file, nothing is done and no error is raised.
        if (!exists(DirPath)) Files.createDirectory(Paths.get(DirPath));
    }

    /**
     * Creates directories on the filesystem or doesn't do anything in case the directory already exists.
     *
     * @param DirPaths Directory's paths to make the directories.
     * @throws IOException
     */
    public static void makeDirectoryIfNotExists(String[] DirPaths) throws IOException {
        // Paths are created in array order, so list parents before their children. The first
        // failure stops the loop and keeps the directories already made.
        for (String DirPath : DirPaths) makeDirectoryIfNotExists(DirPath);
    }
}
