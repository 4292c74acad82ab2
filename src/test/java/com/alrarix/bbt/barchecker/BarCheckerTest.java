package com.alrarix.bbt.barchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alrarix.bbt.barchecker.exec.Command;

/**
 * Runs BarChecker's main in a child JVM, since its readelf is looked up on the process's PATH.
 * The ELF files are built with gcc in a temp folder, which is also the tool's temp folder.
 */
public class BarCheckerTest {

    /**
     * A class rule keeps one folder for every test. The ELF files built once in buildElfs stay
     * shared, and every tool run gets this folder as its java.io.tmpdir.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String SYSTEM_PATH = System.getenv("PATH");
    /**
     * stubs/bin goes ahead of the system PATH, so its readelf commands are found before any
     * installed ones. The folder resolves against the working directory.
     */
    static final String STUBS_PATH = new File("stubs/bin").getAbsolutePath() + File.pathSeparator + SYSTEM_PATH;

    static File pie;
    static File nopie;

    static int status;
    static String out;

    @BeforeClass
    public static void buildElfs() throws Exception {
        File src = tmp.newFile("main.c");
        Files.write(src.toPath(), "int main(void) { return 0; }\n".getBytes(StandardCharsets.UTF_8));
        pie = new File(tmp.getRoot(), "pie");
        nopie = new File(tmp.getRoot(), "nopie");
        // The two builds differ on both checks. pie should pass PIE and RELRO, and nopie should
        // fail both.
        gcc("-fPIE", "-pie", "-Wl,-z,relro", "-o", pie.getPath(), src.getPath());
        gcc("-no-pie", "-Wl,-z,norelro", "-o", nopie.getPath(), src.getPath());
    }

    static void gcc(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("gcc"));
        cmd.addAll(Arrays.asList(args));
        // inheritIO sends gcc's messages to the test log. A nonzero exit fails the class setup, so
        // no test runs without both binaries.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** Runs the tool with the given PATH; sets status and out (stdout and stderr). */
    static void barChecker(String path, String... args) throws Exception {
        // The child uses the same java and class path as the test JVM.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.io.tmpdir=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"), BarChecker.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("PATH", path);
        // A QNX_HOST set in the test's own environment never reaches the child.
        pb.environment().remove("QNX_HOST");
        Process p = pb.start();
        // All output is read before waitFor, so the child cannot block on a full pipe. stderr is
        // merged into this stream.
        out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        status = p.waitFor();
    }

    static int count(String s, String part) {
        // part is a regex, and -1 keeps trailing empty strings, so a match at the very end still
        // counts. For example, "a,b," split on "," gives three pieces, which counts as 2.
        return s.split(part, -1).length - 1;
    }

    @Test
    public void pieExecutablePasses() throws Exception {
        barChecker(STUBS_PATH, "-v", pie.getPath());
        assertEquals(out, 0, status);
        assertTrue(out, out.contains("OK: pie: PIE - binary file is position independent"));
        assertTrue(out, out.contains("OK: pie: RELRO - binary file compiled with RELRO protection"));
    }

    @Test
    public void nonPieExecutableWithoutRelroFails() throws Exception {
        barChecker(STUBS_PATH, nopie.getPath());
        assertEquals(out, 1, status);
        assertTrue(out, out.contains("ERROR: nopie: PIE - binary file is not position independent"));
        assertTrue(out, out.contains("ERROR: nopie: RELRO - binary file is not compiled with RELRO"));
    }

    /** A bar whose manifest comes first and declares its one asset, native/<asset>, as Qnx/Elf. */
    private static File bar(String name, String manifest, String asset, byte[] content) throws Exception {
        File bar = tmp.newFile(name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar));
        zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        // manifest must be empty or end in a newline, so the asset lines start on their own line.
        zip.write((manifest + "Archive-Asset-Name: native/" + asset + "\nArchive-Asset-Type: Qnx/Elf\n").getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("native/" + asset));
        zip.write(content);
        zip.close();
        return bar;
    }

    @Test
    public void elfInsideBarIsChecked() throws Exception {
        // Errors for an asset are prefixed with the bar's name and then the asset's file name.
        File bar = bar("app.bar", "", "nopie", Files.readAllBytes(nopie.toPath()));
        barChecker(STUBS_PATH, bar.getPath());
        assertEquals(out, 1, status);
        assertTrue(out, out.contains("ERROR: app.bar: nopie: PIE - binary file is not position independent"));
        assertTrue(out, out.contains("ERROR: app.bar: nopie: RELRO - "));
    }

    @Test
    public void assetTypeFromManifestIsChecked() throws Exception {
        // A shell script declared as Qnx/Elf is still handed to readelf, and readelf's refusal
        // becomes an error line.
        File bar = bar("script.bar", "Archive-Manifest-Version: 1.1\n", "run",
                "#!/bin/sh\necho \"a script declared as an ELF executable\"\n".getBytes(StandardCharsets.UTF_8));
        barChecker(STUBS_PATH, bar.getPath());
        assertEquals(out, 1, status);
        assertTrue(out, out.contains("ERROR: script.bar: readelf: Error: Not an ELF file"));
    }

    @Test
    public void directoryIsWalkedAndOnlyElfFilesChecked() throws Exception {
        File dir = tmp.newFolder("dir");
        File sub = new File(dir, "sub");
        sub.mkdir();
        Files.copy(pie.toPath(), new File(dir, "pie").toPath());
        Files.copy(nopie.toPath(), new File(sub, "nopie").toPath());
        Files.write(new File(dir, "readme.txt").toPath(), "not an elf file".getBytes(StandardCharsets.UTF_8));
        barChecker(STUBS_PATH, dir.getPath());
        assertEquals(out, 1, status);
        // Exactly two errors, both for nopie: pie passes and readme.txt is not checked.
        assertEquals(out, 2, count(out, "ERROR: "));
        assertEquals(out, 2, count(out, "ERROR: nopie: "));
    }

    @Test
    public void checkerOptionsChooseTheChecks() throws Exception {
        // -no-Wall turns every check off and -Wpie turns one back on, so only the chosen check may
        // be reported.
        barChecker(STUBS_PATH, "-no-Wall", "-Wpie", nopie.getPath());
        assertEquals(out, 1, status);
        assertTrue(out, out.contains("ERROR: nopie: PIE - "));
        assertFalse(out, out.contains("RELRO"));
        barChecker(STUBS_PATH, "-no-Wall", "-Wrelro", nopie.getPath());
        assertEquals(out, 1, status);
        assertTrue(out, out.contains("ERROR: nopie: RELRO - "));
        assertFalse(out, out.contains("PIE -"));
    }

    @Test
    public void x86ArchitectureRunsTheX86Readelf() throws Exception {
        File bin = tmp.newFolder("x86bin");
        // This folder holds only the x86 readelf, so the check can run only if x86 selects
        // ntox86-readelf. This needs a file system with symbolic links.
        Files.createSymbolicLink(new File(bin, "ntox86-readelf").toPath(),
                new File("stubs/bin/ntox86-readelf").getAbsoluteFile().toPath());
        barChecker(bin.getPath() + File.pathSeparator + SYSTEM_PATH, "-platformArchitecture", "x86", nopie.getPath());
        assertEquals(out, 1, status);
        assertTrue(out, out.contains("ERROR: nopie: PIE - "));
    }

    @Test
    public void helpAndVersion() throws Exception {
        barChecker(STUBS_PATH, "-help");
        assertEquals(out, 0, status);
        assertTrue(out, out.contains("Usage: "));
        assertTrue(out, out.contains("-Wpie"));
        assertTrue(out, out.contains("-platformArchitecture <arch>"));
        barChecker(STUBS_PATH, "-version");
        assertEquals(out, 0, status);
        assertTrue(out, out.contains("barchecker version 1.0"));
        assertFalse(out, out.contains("Usage: "));
    }

    @Test
    public void toolWithoutTestArgumentIsProbed() {
        // true exits 0 and needs no argument, so runTest must report it runnable without a test
        // argument.
        assertTrue(new Command("true").runTest());
    }

    @Test
    public void missingReadelfIsAnError() throws Exception {
        // No stubs on PATH, so the default ntoarmv7-readelf cannot be started.
        barChecker(SYSTEM_PATH, pie.getPath());
        assertEquals(out, 1, status);
        assertTrue(out, out.contains("ERROR: Cannot run ntoarmv7-readelf"));
    }
}
