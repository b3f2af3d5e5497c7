/*
 * JUnit tests that run Zip.main as a command-line user would, capture what it prints, and check
 * both its messages and the files it leaves behind. Each test works inside a TemporaryFolder that
 * is created fresh for it. The writeZip helper builds input archives for the unzip cases. Printed
 * text is matched with contains or startsWith, so any extra lines around a message do not matter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the program as a user would and returns what it printed. */
    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            Zip.main(args);
        } finally {
            // Restoring in finally keeps System.out working for later tests even if main throws.
            System.setOut(out);
        }
        return buffer.toString();
    }

    /** Writes an archive of name and content pairs. */
    private static void writeZip(File archive, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // Arguments are read as name and content pairs, so an odd count fails at entries[i +
            // 1]. For example, ("a.txt", "hello", "sub/b.txt", "world") yields two entries.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    @Test
    public void printsUsageAndMessages() {
        assertTrue(run().contains("jzip zip from to"));
        assertTrue(run("zip", "a").startsWith("invalid arguments"));
        assertTrue(run("pack", "a", "b").startsWith("invalid command, can only support zip|unzip"));
        // The path "none" is never created, so the source is missing; the output must hold both
        // the error and the usage text.
        String missing = run("zip", new File(tmp.getRoot(), "none").getPath(), "a.zip");
        assertTrue(missing.contains("from must be exists"));
        assertTrue(missing.contains("jzip unzip from to"));
    }

    @Test
    public void zipsFolder() throws IOException {
        File from = tmp.newFolder("from");
        new File(from, "sub").mkdir();
        Files.writeString(new File(from, "a.txt").toPath(), "hello");
        Files.writeString(new File(from, "sub/b.txt").toPath(), "world");
        File archive = new File(tmp.getRoot(), "out.zip");

        assertTrue(run("zip", from.getPath(), archive.getPath()).contains("Result: 0"));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(archive)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // Sorting makes the check independent of the order Zip writes entries in; the folder
        // itself must appear as "sub/" with a trailing slash.
        Collections.sort(names);
        assertEquals(List.of("a.txt", "sub/", "sub/b.txt"), names);
    }

    @Test
    public void unzipsArchive() throws IOException {
        File archive = new File(tmp.getRoot(), "in.zip");
        writeZip(archive, "a.txt", "hello", "sub/b.txt", "world");
        File to = new File(tmp.getRoot(), "to");

        assertTrue(run("unzip", archive.getPath(), to.getPath()).contains("Result: 0"));
        assertEquals("hello", Files.readString(new File(to, "a.txt").toPath()));
        assertEquals("world", Files.readString(new File(to, "sub/b.txt").toPath()));
    }

    @Test
    public void refusesEntriesOutsideTarget() throws IOException {
        File to = new File(tmp.getRoot(), "out");
        // Each case pairs an escaping entry name with the file or folder it would create under the
        // temp root. "../out2/x" resolves to a sibling whose path begins with the string "out", so
        // a plain string-prefix check would accept it.
        String[][] cases = {{"../x", "x"}, {"../out2/x", "out2"}};
        for (String[] entry : cases) {
            File archive = new File(tmp.getRoot(), entry[1] + ".zip");
            // The valid entry comes first, so "to" not existing shows nothing was extracted, not
            // even entries before the bad one.
            writeZip(archive, "ok.txt", "ok", entry[0], "bad");

            assertTrue(run("unzip", archive.getPath(), to.getPath())
                    .contains("invalid entry, outside of target folder: " + entry[0]));
            assertFalse(to.exists());
            assertFalse(new File(tmp.getRoot(), entry[1]).exists());
        }
    }
}
