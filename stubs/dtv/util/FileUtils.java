/*
 * Stand-in for the outside utility library's dtv.util.FileUtils, which no
 * registry serves: only the members that the file server calls.
 */
package dtv.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File helpers used by the file server.
 */
public final class FileUtils {

    /**
     * Opens a file for writing, creating its missing parent directories.
     *
     * @param file the file to write
     * @return the output stream of the file
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static OutputStream getOutputStream(File file)
            throws IOException {
        return org.apache.commons.io.FileUtils.openOutputStream(file);
    }

    /**
     * Lists the files and directories below a directory whose names match a filter.
     *
     * @param directory the directory to list
     * @param filter the regular expression the names must match
     * @param depth how many directory levels below the directory are listed too
     * @return the matching files and directories
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static List<File> getFileList(File directory, String filter, int depth)
            throws IOException {
        Path root = directory.toPath();
        try (Stream<Path> paths = Files.find(root, depth + 1,
                (path, attributes) -> !path.equals(root) && path.getFileName().toString().matches(filter))) {
            return paths.map(Path::toFile).collect(Collectors.toList());
        }
    }
}
