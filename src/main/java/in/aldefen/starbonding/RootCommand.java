/*
 * Runs a shell command as root through su with stderr merged into stdout, and returns the exit
 * code with the output as trimmed UTF-8 text. A daemon thread drains the output while the caller
 * waits, so the child cannot block on a full pipe.
 */
package in.aldefen.starbonding;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Executes one bounded root shell command with concurrent output draining. */
final class RootCommand {
    static final class Result {
        final int exitCode;
        final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        boolean successful() { return exitCode == 0; }
    }

    private RootCommand() {}

    /**
     * Synchronized, so at most one root command runs at a time.
     */
    static synchronized Result run(String shellCommand, int timeoutSeconds, int maximumOutputBytes) throws Exception {
        Process process = new ProcessBuilder("su", "0", "sh", "-c", shellCommand)
                .redirectErrorStream(true).start();
        InputStream input = process.getInputStream();
        ByteArrayOutputStream capturedOutput = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            int read;
            try {
                while ((read = input.read(buffer)) >= 0) {
                    // Bytes past the cap are still read but dropped: with a 4096-byte cap and 4000
                    // stored, a 1024-byte read keeps 96.
                    int allowed = Math.min(read, Math.max(0, maximumOutputBytes - capturedOutput.size()));
                    if (allowed > 0) capturedOutput.write(buffer, 0, allowed);
                }
            } catch (Exception ignored) {}
        }, "StarBonding-root-output");
        reader.setDaemon(true);
        reader.start();
        // On timeout the process is killed and the caller gets an exception, not a Result.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new Exception("Root command timed out");
        }
        // Waits at most one second for the reader, so late output may be missing.
        reader.join(1000);
        try { input.close(); } catch (Exception ignored) {}
        return new Result(process.exitValue(),
                new String(capturedOutput.toByteArray(), StandardCharsets.UTF_8).trim());
    }
}
