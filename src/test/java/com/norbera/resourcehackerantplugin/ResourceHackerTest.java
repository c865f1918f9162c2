/*
 * Tests the ResourceHacker task by running it as an Ant build would: run() writes a one-target
 * build file into a fresh temporary folder, executes it in a real Project and returns what the
 * task printed. stamp() and the assert helpers build on run(), and setUp() gives every test its
 * own home folder and its own copy of the sample executable, which the task modifies in place.
 */
package com.norbera.resourcehackerantplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the task as a build file does, with the Resource Hacker stand-in of stubs/.
 */
public class ResourceHackerTest {

    /**
     * Made absolute from the working directory, so the path written into each build file does not
     * depend on the temporary folder the project uses as its base.
     */
    private static final String STAND_IN = new File("stubs/ResourceHacker").getAbsolutePath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path exe;

    @Before
    public void setUp() throws Exception {
        // Each test gets an empty home folder, so the opt-out marker exists only in the test that
        // creates it.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        // The task rewrites this copy, never the file under example/, and assertValue reads it
        // back.
        exe = Files.copy(Path.of("example/sample.exe"), tmp.getRoot().toPath().resolve("app.exe"));
    }

    /** Runs the task with these attributes in a build file of the temporary folder; returns what it printed. */
    private String run(String attributes) throws Exception {
        File build = new File(tmp.getRoot(), "build.xml");
        // Attributes are pasted into the XML unescaped, so callers must quote values themselves.
        Files.writeString(build.toPath(), "<project default=\"t\"><taskdef name=\"resourcehacker\" classname=\""
                + ResourceHacker.class.getName() + "\"/><target name=\"t\"><resourcehacker " + attributes
                + "/></target></project>");
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, build);
        project.setBaseDir(tmp.getRoot()); // Maven's basedir system property would win otherwise
        // System.out is swapped for a buffer so the task's printing becomes the return value.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            project.executeTarget("t");
        } finally {
            // Restored in finally, so a task that throws, as in assertFails, does not leave the
            // output redirected for later tests.
            System.setOut(out);
        }
        return printed.toString();
    }

    private String stamp(String attributes) throws Exception {
        // Supplies the three attributes the input checks require, so only the appended attributes
        // vary per test.
        return run("resourceHackerExec=\"" + STAND_IN + "\" executable=\"app.exe\" fileDescription=\"My tool\" "
                + "productName=\"Demo\" " + attributes);
    }

    private void assertFails(String message, String attributes) {
        // The message is compared exactly, including the space before the exclamation mark.
        assertEquals(message, assertThrows(BuildException.class, () -> run(attributes)).getMessage());
    }

    private void assertValue(String key, String value) throws Exception {
        String text = new String(Files.readAllBytes(exe), StandardCharsets.UTF_16LE);
        assertTrue(key + " = " + value, Pattern.compile(key + "\0+" + Pattern.quote(value) + "\0").matcher(text).find());
    }

    @Test
    public void checksItsInput() {
        String standIn = "resourceHackerExec=\"" + STAND_IN + "\" ";
        // Each case supplies just enough to pass the earlier checks, so it reaches the check named
        // in its message.
        assertFails("ResourceHack is not installed !", "resourceHackerExec=\"missing\" executable=\"app.exe\"");
        assertFails("executable is empty !", standIn);
        assertFails("executable not exists !", standIn + "executable=\"missing.exe\"");
        assertFails("filedescription is empty !", standIn + "executable=\"app.exe\" fileDescription=\"\" productName=\"P\"");
        assertFails("productname is empty !", standIn + "executable=\"app.exe\" fileDescription=\"D\" productName=\"\"");
    }

    @Test
    public void doesNothingWithTheOptOutMarker() throws Exception {
        File marker = new File(System.getProperty("user.home"), "AppData/Roaming/ResourceHackerAntPlugin/noResourceHacker");
        marker.getParentFile().mkdirs();
        marker.createNewFile();
        // With no attributes at all, nothing is printed and nothing is thrown, so the marker is
        // checked before any input validation.
        assertEquals("", run(""));
    }

    @Test
    public void stampsVersionInfo() throws Exception {
        stamp("fileVersion=\"1.2\" productVersion=\"2.3.4.5\" legalCopyright=\"@ Acme\"");
        assertValue("FileDescription", "My tool");
        assertValue("FileVersion", "1.0.0.0");
        assertValue("ProductVersion", "2.3.4.5");
        assertValue("LegalCopyright", "\u00a9 Acme");
        assertValue("ProductName", "Demo");
        assertValue("InternalName", "Demo.exe");
        assertValue("OriginalFilename", "Demo.exe");
        // The intermediate script and compiled resource are removed after a successful stamp.
        assertFalse(new File(tmp.getRoot(), "resource.rc").exists());
        assertFalse(new File(tmp.getRoot(), "resource.res").exists());

        stamp("");
        assertValue("LegalCopyright", "\u00a9 " + Year.now() + " - All rights reserved.");
    }

    @Test
    public void replacesTheIcon() throws Exception {
        Files.copy(Path.of("example/sample.ico"), tmp.getRoot().toPath().resolve("app.ico"));
        stamp("iconPath=\"app.ico\"");
        byte[] ico = Files.readAllBytes(Path.of("example/sample.ico"));
        // ISO_8859_1 maps each byte to one char, so contains() compares raw bytes.
        String image = new String(Arrays.copyOfRange(ico, 22, ico.length), StandardCharsets.ISO_8859_1);
        assertTrue(new String(Files.readAllBytes(exe), StandardCharsets.ISO_8859_1).contains(image));

        assertEquals("iconpath not exists !",
                assertThrows(BuildException.class, () -> stamp("iconPath=\"missing.ico\"")).getMessage());
        // A missing icon fails before any compiled resource is written.
        assertFalse(new File(tmp.getRoot(), "resource.res").exists());

        // The empty icon exists, so it passes the existence check and fails only when it is added.
        Files.createFile(tmp.getRoot().toPath().resolve("empty.ico"));
        assertEquals("The plugin cannot add the icon to the executable !",
                assertThrows(BuildException.class, () -> stamp("iconPath=\"empty.ico\"")).getMessage());
    }

    @Test
    public void printsEachCommandInDebug() throws Exception {
        String rc = new File(tmp.getRoot(), "resource.rc").getPath();
        String res = new File(tmp.getRoot(), "resource.res").getPath();
        String printed = stamp("debug=\"true\"");
        // Debug output shows two commands: compiling the script into the resource file, then
        // adding that file to the executable.
        assertTrue(printed, printed.contains(STAND_IN + " -open " + rc + " -save " + res + " -action compile"));
        assertTrue(printed, printed.contains(STAND_IN + " -open " + exe + " -save " + exe + " -resource " + res
                + " -action addoverwrite"));
    }
}
