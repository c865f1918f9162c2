/*
 * Patches the version-info resources, and optionally the main icon, of a Windows executable by
 * driving an external Resource Hacker program from an Ant task. start() checks the settings and
 * fills a bundled template into resource.rc in the project base directory. It then has the tool
 * compile that file to resource.res, merges the result into the executable in place, and adds the
 * icon if one was set. Each tool run goes through executeWithResult, and the run's exit code
 * together with the presence of its output file decides success. The base directory captured by
 * start() is the shared state that end() uses to delete both temporary files.
 */
package com.norbera.resourcehackerantplugin;

import com.norbera.antplugincreator.Task;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;

/**
 * <code>ResourceHacker</code> is a class to modify Windows executable
 * resources. <code>ResourceHacker</code> requires a Resource Hacker
 * executable installed. <code>ResourceHacker</code> takes a Windows
 * executable as input and applies the following changes to it:
 * <ul>
 * <li>Modifies version info like FileVersion, ProductVersion etc.</li>
 * <li>Modifies icon, if an icon path is given</li>
 * </ul>
 */
public class ResourceHacker extends Task {

    /**
     * Default install location, used whenever resourceHackerExec is unset, empty or names a file
     * that does not exist.
     */
    private final static String PATH_RESOURCE_HACKER = "C:\\Program Files "
            + "(x86)\\Resource Hacker\\ResourceHacker.exe";
    /**
     * Set by start() from the Ant project before any file is written; resource.rc and resource.res
     * live here, and end() builds its paths from it.
     */
    private String baseDir;

    private String resourceHackerExec;
    private String executable;
    private String fileVersion;
    private String productVersion;

    private String fileDescription;
    private String legalCopyright;
    private String productName;
    private String iconPath;

    /**
     * Parsed by getDebug; the default "false" keeps the command echo in executeWithResult switched
     * off.
     */
    private String debug = "false";

    public void setResourceHackerExec(String resourceHackerExec) {
        this.resourceHackerExec = resourceHackerExec;
    }

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public void setLegalCopyright(String legalCopyright) {
        this.legalCopyright = legalCopyright;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    private String getResourceHackerExec() {
        // A configured path that does not exist falls back to the default path without a warning,
        // and start() then checks whether that default exists.
        if (resourceHackerExec != null && !resourceHackerExec.isEmpty() && new File(resourceHackerExec).exists()) {
            return resourceHackerExec;
        }
        return PATH_RESOURCE_HACKER;
    }

    private String getExecutable() {
        if (executable != null && !executable.isEmpty()) {
            return executable;
        }
        return null;
    }

    private String getFileVersion() {
        if (fileVersion != null && !fileVersion.isEmpty() && verifyVersion(fileVersion)) {
            return fileVersion;
        }
        return "1.0.0.0";
    }

    private String getProductVersion() {
        if (productVersion != null && !productVersion.isEmpty() && verifyVersion(productVersion)) {
            return productVersion;
        }
        return "1.0.0.0";
    }

    private String getFileDescription() {
        if (fileDescription != null && !fileDescription.isEmpty()) {
            return fileDescription;
        }
        return null;
    }

    private String getLegalCopyright() {
        if (legalCopyright != null && !legalCopyright.isEmpty()) {
            // Each "@" becomes the literal text \xA9, which is written into the resource script as
            // an escape for the resource compiler to interpret.
            return legalCopyright.replace("@", "\\xA9");
        }
        return "\\xA9 " + new SimpleDateFormat("yyyy").format(new Date()) + " - All rights reserved.";
    }

    private String getProductName() {
        if (productName != null && !productName.isEmpty()) {
            return productName;
        }
        return null;
    }

    private String getInternalName() {
        // The internal name and the original filename both come from the product name, so "MyApp"
        // gives "MyApp.exe". A null propagates, but start() rejects a missing product name before
        // the template is filled.
        if (getProductName() == null) {
            return null;
        }
        return getProductName() + ".exe";
    }

    private String getOriginalFilename() {
        if (getProductName() == null) {
            return null;
        }
        return getProductName() + ".exe";
    }

    private String getIconPath() {
        if (iconPath != null && !iconPath.isEmpty()) {
            return iconPath;
        }
        return null;
    }

    private boolean getDebug() {
        // Only "true", in any letter case, gives true; any other text, or null, gives false.
        return Boolean.parseBoolean(debug);
    }

    @Override
    public void start() throws BuildException {
        // If a noResourceHacker marker exists in this folder under the user's roaming application
        // data, start() returns at once, does nothing and leaves baseDir unset.
        File resourceHackerAntPluginFile = new File(System.getProperty("user.home") + File.separator
                + "AppData" + File.separator + "Roaming" + File.separator + "ResourceHackerAntPlugin");
        if (resourceHackerAntPluginFile.exists()) {
            File noResourceHacker = new File(resourceHackerAntPluginFile, "noResourceHacker");
            if (noResourceHacker.exists()) {
                return;
            }
        }
        baseDir = this.getProject().getBaseDir().getAbsolutePath();
        // ANSI escape sequences colour this banner and the progress messages.
        System.out.println("\033[1;35m**********************************************************************\033[0m");
        System.out.println("\033[1;35m** Resource Hacker\033[0m");
        System.out.println("\033[1;35m** Copyright (c) 1999-2023 Jane Doe\033[0m");
        System.out.println("\033[1;35m**********************************************************************\033[0m");

        File resourceHackerExe = new File(getResourceHackerExec());
        if (!resourceHackerExe.exists()) {
            throw new BuildException("ResourceHack is not installed !");
        }

        try {
            if (getExecutable() == null) {
                throw new BuildException("executable is empty !");
            }

            File exec = new File(getExecutable());
            if (!exec.toPath().isAbsolute()) {
                // A relative path is resolved against the project base directory and stored back
                // into the field, so that addResource and addIcon see the absolute path;
                // "bin\app.exe" with base C:\proj becomes C:\proj\bin\app.exe.
                executable = new File(baseDir).toPath().resolve(exec.toPath()).toAbsolutePath().toString();
            }

            if (!new File(getExecutable()).exists()) {
                throw new BuildException("executable not exists !");
            }
            // Both values are required because writeResource passes them to String.replace, which
            // throws NullPointerException on a null replacement.
            if (getFileDescription() == null) {
                throw new BuildException("filedescription is empty !");
            }
            if (getProductName() == null) {
                throw new BuildException("productname is empty !");
            }

            // Timing starts after validation, so the reported milliseconds cover only file
            // generation and the tool runs.
            long start = new Date().getTime();

            System.out.println("\033[1;35mCreating the resource.rc file\033[0m");
            // The order matters: compileResource reads the resource.rc written here, and
            // addResource reads the resource.res produced by the compile.
            if (!writeResource()) {
                throw new BuildException("The plugin cannot generate the resource.rc file !");
            }
            System.out.println("\033[1;35mCompiling the resource.rc file into resource.res\033[0m");
            if (!compileResource()) {
                throw new BuildException("The plugin cannot compile the resource.rc file !");
            }

            System.out.println("\033[1;35mAdding the resource.res to the executable\033[0m");
            if (!addResource()) {
                throw new BuildException("The plugin cannot add resources to the executable !");
            }

            // The icon is optional and is applied only after the version resources have been
            // merged, so both changes end up in the same executable.
            if (getIconPath() != null) {
                File icon = new File(getIconPath());
                if (!icon.toPath().isAbsolute()) {
                    // A relative icon path is resolved against the base directory in the same way
                    // as the executable path.
                    iconPath = new File(baseDir).toPath().resolve(icon.toPath()).toAbsolutePath().toString();
                }
                System.out.println("\033[1;35m========================================================================================================================\033[0m");
                if (!new File(getIconPath()).exists()) {
                    throw new BuildException("iconpath not exists !");
                }

                System.out.println("\033[1;35mAdding the icon to the executable\033[0m");
                if (!addIcon()) {
                    throw new BuildException("The plugin cannot add the icon to the executable !");
                }
            }

            System.out.println("\033[1;35mExecutable modification complete [" + (new Date().getTime() - start) + " ms] !" + "\033[0m");
        } catch (IOException ex) {
            // An IOException from writing the script or from launching or reading a tool process
            // is rethrown wrapped in a BuildException.
            throw new BuildException(ex);
        }
    }

    @Override
    protected void end() throws BuildException {
        // Both temporary files are removed, and the result of delete is ignored. If start()
        // returned before setting baseDir, the null parent makes these plain relative paths.
        File r_rc = new File(baseDir, "resource.rc");
        if (r_rc.exists()) {
            r_rc.delete();
        }
        File r_rs = new File(baseDir, "resource.res");
        if (r_rs.exists()) {
            r_rs.delete();
        }
    }

    private boolean writeResource() throws IOException {
        File file = new File(baseDir, "resource.rc");

        // The template is read from the classpath, not from the file system.
        String resource_rc = loadTextFile("/com/norbera/resourcehackerantplugin/assets/resource_template.txt");

        resource_rc = resource_rc.replace("${_fileVersion}", getFileVersion().replace(".", ","));
        resource_rc = resource_rc.replace("${_productVersion}", getProductVersion().replace(".", ","));
        resource_rc = resource_rc.replace("${fileDescription}", getFileDescription());
        resource_rc = resource_rc.replace("${internalName}", getInternalName());
        resource_rc = resource_rc.replace("${originalFilename}", getOriginalFilename());
        resource_rc = resource_rc.replace("${legalCopyright}", getLegalCopyright());
        resource_rc = resource_rc.replace("${productName}", getProductName());
        resource_rc = resource_rc.replace("${fileVersion}", getFileVersion());
        resource_rc = resource_rc.replace("${productVersion}", getProductVersion());

        // Any remaining "${" fails the step without writing the file. This happens when the
        // template has a placeholder not handled above or when a substituted value itself contains
        // "${".
        if (resource_rc.contains("${")) {
            return false;
        }

        // Any existing resource.rc is overwritten, and FileWriter encodes the text with the
        // platform default charset.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write(resource_rc);
        }
        return true;
    }

    private boolean compileResource() throws IOException {
        File r_rc = new File(baseDir, "resource.rc");
        File r_rs = new File(baseDir, "resource.res");
        Result result = executeWithResult(
                getDebug(),
                getResourceHackerExec(),
                "-open", r_rc.getAbsolutePath(),
                "-save", r_rs.getAbsolutePath(),
                "-action", "compile"
        );
        // The step succeeds only if the tool exits with 0 and resource.res exists afterwards.
        return (result.returnCode == 0 && r_rs.exists());
    }

    private boolean addResource() throws IOException {
        File ress = new File(baseDir, "resource.res");
        File exec = new File(getExecutable());
        // Opening and saving the same path makes the tool modify the executable in place, and
        // addoverwrite replaces resources that are already present.
        Result result = executeWithResult(
                getDebug(),
                getResourceHackerExec(),
                "-open", exec.getAbsolutePath(),
                "-save", exec.getAbsolutePath(),
                "-resource", ress.getAbsolutePath(),
                "-action", "addoverwrite"
        );
        return (result.returnCode == 0 && exec.exists());
    }

    private boolean addIcon() throws IOException {
        File icon = new File(getIconPath());
        File exec = new File(getExecutable());
        // The mask limits the addoverwrite to the ICONGROUP resource named MAINICON.
        Result result = executeWithResult(
                getDebug(),
                getResourceHackerExec(),
                "-open", exec.getAbsolutePath(),
                "-save", exec.getAbsolutePath(),
                "-resource", icon.getAbsolutePath(),
                "-action", "addoverwrite",
                "-mask", "ICONGROUP,MAINICON,"
        );
        return (result.returnCode == 0 && exec.exists());
    }

    private static String loadTextFile(String textFilePath) throws IOException {
        StringBuilder builder = new StringBuilder();

        int value;
        try (BufferedInputStream bis = new BufferedInputStream(ResourceHacker.class.getResourceAsStream(textFilePath))) {
            // Reading stops at end of stream (-1) or at the first zero byte. Each byte is cast
            // directly to a char, with no charset decoding.
            while ((value = bis.read()) > 0) {
                builder.append((char) value);
            }
        }

        return builder.toString();
    }

    private static boolean verifyVersion(String version) {
        if (version != null && !version.isEmpty()) {
            Pattern pattern = Pattern.compile("^\\d*\\.\\d*\\.\\d*\\.\\d*$");
            return pattern.matcher(version).find();
        }
        return false;
    }

    private static Result executeWithResult(boolean debug, String... args) throws IOException {
        if (debug) {
            // For example, the array prints as "[a, b]", the replace turns it into "[a b]", and
            // the substring strips the brackets to give "a b".
            String chain = Arrays.toString(args).replace(", ", " ");
            System.out.println("\033[41m\033[1;33m"+chain.substring(1, chain.length()-1)+"\033[0m");
        }
        // The first argument is the program and the rest are passed to it directly, without a
        // shell.
        Process process = new ProcessBuilder(args).start();
        String line;
        int cpt = 0;
        StringBuilder builderInput = new StringBuilder("");
        StringBuilder builderError = new StringBuilder("");
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            while ((line = reader.readLine()) != null) {
                // A newline goes before every line except the first, so both the console echo and
                // the collected text end without a trailing newline.
                if (cpt > 0) {
                    System.out.print("\n");
                }
                System.out.print("\033[1;35m"+line+"\033[0m");
                if (cpt > 0) {
                    builderInput.append("\n");
                }
                builderInput.append(line);
                cpt++;
            }
        }
        // The error stream is read only after standard output has reached its end.
        cpt = 0;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {
            while ((line = reader.readLine()) != null) {
                if (cpt > 0) {
                    System.err.print("\n");
                }
                System.err.print("\033[1;31m"+line+"\033[0m");
                if (cpt > 0) {
                    builderError.append("\n");
                }
                builderError.append(line);
                cpt++;
            }
        }

        // onExit().join() blocks until the process has terminated, which happens after both
        // streams have been drained.
        return new Result(process.onExit().join().exitValue(), builderInput.toString(), builderError.toString());
    }

    /**
     * Holds one tool run's exit code and captured output; callers in this class read only
     * returnCode.
     */
    private static class Result {

        private final int returnCode;
        private final String resultInput;
        private final String resultError;

        /**
         * Constructor.
         *
         * @param returnCode Return code of the run.
         * @param resultInput result of the run in stdInput.
         * @param resultError result of the run in stdError.
         */
        public Result(int returnCode, String resultInput, String resultError) {
            this.returnCode = returnCode;
            this.resultInput = resultInput;
            this.resultError = resultError;
        }
    }
}
