/*
 * Packs a folder tree or chosen macro files into a zip archive, and unpacks such archives.
 * addFileToZip and addDirToZip call each other, building each entry name from a prefix that grows
 * by one folder name per level. unzip checks every entry before writing it: the entry's first path
 * segment must be a fixed backup folder name, and its resolved path must fall inside destDir. On a
 * failed check it closes the archive and throws SecurityException, and entries already written
 * stay on disk.
 */
package app.dialog;

import app.autostart.MacroCsvManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipBackup {
    /**
     * prefix is the entry prefix and path is the file path. Directories recurse, but any directory
     * named tools is left out.
     */
    private void addFileToZip(String prefix, String path, ZipOutputStream zipOutputStream) throws IOException {

        File file = new File(path);

        if (!file.isDirectory()) {
            byte[] buffer = new byte[1024];
            FileInputStream fileInputStream = new FileInputStream(path);

            // An entry name is the prefix, a slash, then the file name, with any X123/ text
            // removed from the prefix. For example, zipDirectory on /data/m holding a.csv uses
            // prefix m and writes entry m/a.csv.
            zipOutputStream.putNextEntry(new ZipEntry(prefix.replace("X123/", "") + "/" + file.getName()));
            while (true) {
                int read = fileInputStream.read(buffer);

                if (read > 0) {
                    zipOutputStream.write(buffer, 0, read);
                } else {
                    fileInputStream.close();
                    return;
                }
            }
        } else if (!file.getName().equals("tools")) {

            // The tools check happens here, so it applies to folders found while walking, not to
            // the folder first passed to addDirToZip.
            addDirToZip(prefix, path, zipOutputStream);
        }
    }

    private void addDirToZip(String prefix, String path, ZipOutputStream zipOutputStream) throws IOException {

        File file = new File(path);
        String[] list = file.list();
        // A path that is not a readable directory gives null from list and adds nothing.
        if (list != null) {
            for (String name : list) {
                // At the top level the folder's own name becomes the prefix; below that it is
                // appended, so /data/m/img/b.png is stored as m/img/b.png.
                if (prefix.equals("")) {
                    addFileToZip(file.getName(), path + "/" + name, zipOutputStream);

                } else {
                    addFileToZip(prefix + "/" + file.getName(), path + "/" + name, zipOutputStream);
                }
            }
        }
    }

    public static boolean unzip(File zipFile, File destDir) throws IOException {
        String canonicalPath = destDir.getCanonicalPath();

        ZipFile zf = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> entries = zf.entries();
        while (entries.hasMoreElements()) {
            ZipEntry ze = entries.nextElement();
            String name = ze.getName();
            String[] nameSplit = name.split("/");
            // Only entries inside the backup folder are accepted
            if (nameSplit.length == 0) {
                zf.close();
                throw new SecurityException("No backup folder");

            } else if (nameSplit.length > 0 && !nameSplit[0].equals("TouchMacroPro")) {
                zf.close();
                throw new SecurityException("No backup folder");

            } else {
                File file = new File(canonicalPath, name);
                // Canonical paths resolve .. and links, so an entry like folder/../../x resolves
                // outside destDir and is rejected. The added separator means an entry resolving to
                // destDir itself is rejected too, and a sibling such as destDir2 cannot match the
                // prefix.
                if (!file.getCanonicalPath().startsWith(canonicalPath + File.separator)) {
                    zf.close();
                    throw new SecurityException("No backup folder");


                } else {
                    File parentFile = file.getParentFile();
                    if (!(parentFile == null || parentFile.exists())) {
                       // Only the parent folder is created; a directory entry's own folder appears
                       // once a file inside it is written.
                       parentFile.mkdirs();
                    }
                    if (!ze.isDirectory()) {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(zf.getInputStream(ze));
                        byte[] b = new byte[1024];
                        FileOutputStream out = new FileOutputStream(file);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out, 1024);
                        while (true) {
                            // Copies in 1024-byte chunks until read reports the end of the entry.
                            int read = bufferedInputStream.read(b, 0, 1024);
                            if (read <= 0) {
                                break;
                            }
                            bufferedOutputStream.write(b, 0, read);
                        }
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                        bufferedInputStream.close();


                    }
                }

            }
        }


        zf.close();
        // True is the only return value; failures are reported by exceptions.
        return true;
    }

    public void zipDirectory(String destDir, String zipName) throws IOException {

        ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(zipName));
        addDirToZip("", destDir, zipFile);
        zipFile.flush();
        zipFile.close();
    }

    public void zipMacros(String[] macroNames, String destDir, String zipName) throws IOException {
        ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(zipName));
        for (String name : macroNames) {
            // Null or empty names are skipped.
            if (name != null && name.length() > 0) {

                // Each macro file goes under the backup folder, and its image directory under the
                // backup folder's image/<that directory's name>/.
                addFileToZip("TouchMacroPro", destDir + "/" + name, zipFile);
                addDirToZip("TouchMacroPro/image", MacroCsvManager.imageDirFor(name), zipFile);
            }
        }
        zipFile.flush();
        zipFile.close();
    }
}
