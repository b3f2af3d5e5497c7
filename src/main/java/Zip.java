/*
 * Compresses a folder's contents into a zip archive or extracts an archive into a target folder,
 * using zip4j. main validates the three arguments (command, source, target) and checks that the
 * source exists. It then starts the chosen operation in a background thread and polls the progress
 * monitor until it is no longer busy. Before extracting, findEntryOutside resolves every entry
 * name against the canonical target path, and extraction is aborted if any entry would land
 * outside that path.
 */
import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

public class Zip {
    static void printHelp() {
        System.out.println("jzip: Zip Uzip utils");
        System.out.println("version 1.0");
        System.out.println("Usage:");
        System.out.println("	 jzip zip from to");
        System.out.println("	 jzip unzip from to");
    }

    /**
     * Returns the first entry name whose canonical path falls outside the target folder, or null
     * if every entry stays inside. Canonical paths collapse "..", so with base /out the entry
     * "../x" resolves to /x and is returned.
     */
    private static String findEntryOutside(ZipFile zipfile, String to) throws ZipException, IOException {
        String base = new File(to).getCanonicalPath();
        // The trailing separator stops a sibling folder such as /out2 from passing the prefix
        // check for /out.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        for (Object item : zipfile.getFileHeaders()) {
            String name = ((FileHeader) item).getFileName();
            String target = new File(base, name).getCanonicalPath();
            // An entry that resolves to the base folder itself is accepted.
            if (!target.equals(base) && !target.startsWith(prefix)) {
                return name;
            }
        }
        return null;
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            printHelp();
            return;
        }

        // Exactly three arguments are required, so two or four arguments print an error.
        if (args.length != 3) {
            System.out.println("invalid arguments");
            printHelp();
            return;
        }

        String cmd = args[0];
        String from = args[1];
        String to = args[2];
        if (!cmd.equalsIgnoreCase("zip") && !cmd.equalsIgnoreCase("unzip")) {
            System.out.println("invalid command, can only support zip|unzip");
            printHelp();
            return;
        }

        File fromFile = new File(from);
        System.out.println("from file: " + from);
        if (!fromFile.exists()) {
            System.out.println("from must be exists");
            printHelp();
            return;
        }

        try {
            ZipFile zipfile = null;
            if (cmd.equalsIgnoreCase("zip")) {
                zipfile = new ZipFile(to);
                zipfile.setRunInThread(true);
                zipfile.setFileNameCharset("utf8");
                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                // With the root folder excluded, entries are stored relative to from, so its
                // contents sit at the archive's top level.
                parameters.setIncludeRootFolder(false);
                zipfile.createZipFileFromFolder(from, parameters, false, 0);
            } else {
                zipfile = new ZipFile(from);
                zipfile.setRunInThread(true);
                zipfile.setFileNameCharset("utf8");
                // The check runs before extractAll so that nothing is written when any entry
                // escapes the target folder.
                String entryOutside = findEntryOutside(zipfile, to);
                if (entryOutside != null) {
                    System.out.println("invalid entry, outside of target folder: " + entryOutside);
                    return;
                }
                zipfile.extractAll(to);
            }

            // The operation runs in a background thread; poll until it is done.
            ProgressMonitor progressMonitor = zipfile.getProgressMonitor();
            // Prints the percentage every 100 ms while the operation is busy; an interrupt only
            // prints a stack trace and polling continues.
            while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
                System.out.println("finish: " + progressMonitor.getPercentDone());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("Result: " + progressMonitor.getResult());
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
