package bt.signer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import bt.signer.stubs.ConfigWriter;

/**
 * Starts bt.signer.Main in its own JVM, as the calling application does, and keeps what it printed.
 */
final class MainRunner {

    final int exitCode;
    final String out;
    final String err;

    private MainRunner(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    /** JVM options that put the Windows-MY store stand-in over the given PKCS12 file. */
    static List<String> store(Path p12, String password) {
        // Mutable on purpose: callers append more JVM options to it.
        return new ArrayList<>(Arrays.asList(
                "-Djava.security.properties=" + Paths.get("stubs/windows-my.security").toAbsolutePath(),
                "-Dwindows.my.file=" + p12.toAbsolutePath(),
                "-Dwindows.my.password=" + password));
    }

    /** Adds a key pair with a self-signed certificate CN=alias to the PKCS12 file p12 (password "secret") through the JDK's keytool. */
    static void keytool(Path p12, String alias, String... options) throws Exception {
        // Uses the keytool of the JDK running the tests, not one found on PATH. In a PKCS12 store
        // the key takes the store password, "secret".
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", alias, "-dname", "CN=" + alias));
        cmd.addAll(Arrays.asList(options));
        // inheritIO puts keytool's output in the test log; a nonzero exit, such as an alias
        // already in the file, fails the test.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new AssertionError("keytool " + alias);
        }
    }

    /** Writes config encrypted to workDir/config.cfg, as the calling application does, and starts Main on it. */
    static MainRunner runConfig(Path workDir, List<String> jvmOptions, JSONObject config) throws Exception {
        // Absolute, because the path is handed to another process.
        String cfg = workDir.resolve("config.cfg").toAbsolutePath().toString();
        ConfigWriter.write(config.toString(), cfg);
        return run(workDir, jvmOptions, cfg);
    }

    /**
     * Runs Main with args in workDir (where it writes btsigner.log), with the test class path and
     * workDir itself, where a test may leave resources such as the TSA stand-in's ICA_certs.
     */
    static MainRunner run(Path workDir, List<String> jvmOptions, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(jvmOptions);
        cmd.add("-cp");
        // workDir comes after the test class path, so its resources load but the test classes take
        // precedence.
        cmd.add(System.getProperty("java.class.path") + File.pathSeparator + workDir.toAbsolutePath());
        cmd.add("bt.signer.Main");
        cmd.addAll(Arrays.asList(args));
        // Output goes to files, not pipes, so a chatty Main cannot block on a full pipe while this
        // thread only waits. Each run in the same workDir overwrites them.
        Path out = workDir.resolve("stdout.txt");
        Path err = workDir.resolve("stderr.txt");
        Process p = new ProcessBuilder(cmd).directory(workDir.toFile())
                .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        // A hung Main is killed rather than left running past the test.
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new AssertionError("Main did not finish: " + cmd);
        }
        // Read only after exit, when both files are complete.
        return new MainRunner(p.exitValue(), Files.readString(out, StandardCharsets.UTF_8),
                Files.readString(err, StandardCharsets.UTF_8));
    }
}
