/*
 * Static file helpers: copyFile copies one file's bytes through channels, and copyRecursive walks
 * a tree and calls copyFile for each file. deleteRecursive removes a tree children-first,
 * listSubDirectories lists directory names, and readStream reads a stream as UTF-8 text. The
 * recursive helpers catch and print their own exceptions, so a failure in one entry does not stop
 * its siblings and nothing reaches the caller.
 */
package app.touch.macro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class FileUtils {
    public static void copyFile(File source, File destination) throws IOException {
        // Creates missing parent folders first, since FileOutputStream cannot create them; an
        // existing destination is overwritten from position 0.
        File parentDirectory = new File(destination.getParent());
        if (!parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }
        if (!destination.exists()) {
            destination.createNewFile();
        }
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = new FileInputStream(source).getChannel();
            toChannel = new FileOutputStream(destination).getChannel();
            toChannel.transferFrom(fromChannel, 0, fromChannel.size());
        } finally {
            if (fromChannel != null) {
                fromChannel.close();
            }
            if (toChannel != null) {
                toChannel.close();
            }
        }
    }

    public static void copyRecursive(final String sourcePath, final String destinationPath, final boolean addFolderName) {
        try {
            File source = new File(sourcePath);
            File destination = new File(destinationPath, source.getName());
            if (source.isDirectory()) {
                for (String filename : source.list()) {
                    String childPath = new File(source, filename).getPath();
                    // With addFolderName the folder keeps its name under destinationPath. Without
                    // it only the top folder is flattened, because deeper calls pass true: copying
                    // /a/pics to /b gives /b/x.png and /b/sub/y.png. Empty folders are not
                    // recreated.
                    if (addFolderName) {
                        copyRecursive(childPath, destination.getPath(), true);
                    } else {
                        copyRecursive(childPath, destinationPath, true);
                    }
                }
                return;
            }
            copyFile(source, destination);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteRecursive(String fileOrDirectory) {
        File file = new File(fileOrDirectory);
        try {
            if (file.exists()) {
                File[] list = file.listFiles();
                for (int i = 0; i < list.length; i++) {
                    if (list[i].isFile()) {
                        list[i].delete();
                    } else {
                        deleteRecursive(list[i].getPath());
                    }
                    // Each entry is deleted after its contents, since File.delete fails on a
                    // non-empty folder; the parent goes last for the same reason.
                    list[i].delete();
                }
                file.delete();
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    private static boolean isSubDirectory(File current, String subDirectory) {
        return new File(current, subDirectory).isDirectory();
    }

    /**
     * Returns sorted names only, and a missing path or one that can't be listed gives an empty
     * array.
     */
    public static String[] listSubDirectories(String directory) {
        File root = new File(directory);
        String[] retval = new String[0];
        if (!root.exists()) {
            return retval;
        }
        final String[] subs = root.list((current, name) -> isSubDirectory(current, name));
        // null when the folder can't be listed (a plain file, no access, an I/O error)
        if (subs == null) return retval;
        // Natural String order is case-sensitive, so "B" sorts before "a".
        Arrays.sort(subs);
        return subs;
    }

    public static String readStream(InputStream stream) throws IOException {
        char[] buffer = new char[1024];
        StringBuilder out = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        while (true) {
            int numRead = reader.read(buffer, 0, buffer.length);
            // read returns -1 at end of stream; the stream is left open for the caller to close.
            if (numRead <= 0) {
                return out.toString();
            }
            out.append(buffer, 0, numRead);
        }
    }
}
