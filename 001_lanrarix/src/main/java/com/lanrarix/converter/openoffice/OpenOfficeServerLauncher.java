/*
 * Builds the office command line for a headless instance that accepts UNO connections on a named
 * pipe with its own user profile. It starts the process with stderr merged into stdout and wraps
 * it in NonBlockingProcess. That wrapper drains the merged output on a daemon thread for the whole
 * life of the process, and destroy kills the process and its descendants.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * Starts a headless office process that listens on a named pipe, with its own user profile.
 */
public class OpenOfficeServerLauncher {

  private static final Logger LOG = LogManager.getLogger(OpenOfficeServerLauncher.class);

  /** The office program's file name, found in the office home (the install's program folder). */
  public static final String EXECUTABLE = System.getProperty("os.name", "").toLowerCase()
      .startsWith("windows") ? "soffice.exe" : "soffice";

  private OpenOfficeServerLauncher() {
  }

  /**
   * Starts the office.
   * 
   * @param officeHome the folder that holds the office program
   * @param pipeName the name of the pipe the office accepts UNO connections on
   * @param userInstallationUrl the file URL of the office's user profile
   * @return the running process
   * @throws IOException when the program is missing or cannot be started
   */
  public static NonBlockingProcess createPipeInstance(File officeHome, String pipeName,
      String userInstallationUrl) throws IOException {
    File executable = new File(officeHome, EXECUTABLE);
    // Checked before starting, so the error message names the program path.
    if (!executable.canExecute()) {
      throw new IOException("Cannot run the office program " + executable.getPath());
    }
    // The accept option exposes the component context over the pipe, and UserInstallation gives
    // each instance its own profile.
    ProcessBuilder builder = new ProcessBuilder(executable.getPath(), "--headless", "--invisible",
        "--nologo", "--norestore", "--nodefault", "--nolockcheck", "--accept=pipe,name="
            + pipeName + ";urp;StarOffice.ComponentContext", "-env:UserInstallation="
            + userInstallationUrl);
    // Merged streams let one drainer thread empty both, so the office cannot block writing to a
    // full stderr.
    builder.redirectErrorStream(true);
    LOG.debug("Starting " + builder.command());
    return new NonBlockingProcess(builder.start(), pipeName);
  }

  /**
   * A started office process. Its output is read on a daemon thread, so that the office never
   * blocks on a full pipe, and logged at debug level until {@link #goSilent()}.
   */
  public static class NonBlockingProcess {

    private final Process process;

    /**
     * Volatile because the drainer thread reads it while other threads set it.
     */
    private volatile boolean silent;

    NonBlockingProcess(Process process, final String name) {
      this.process = process;
      Thread drainer = new Thread(new Runnable() {
        public void run() {
          try (BufferedReader in = new BufferedReader(new InputStreamReader(
              NonBlockingProcess.this.process.getInputStream()))) {
            String line;
            // Reads until end of stream, which comes when the process ends; lines are still read
            // when they are not logged.
            while ((line = in.readLine()) != null) {
              if (!silent && LOG.isDebugEnabled()) {
                LOG.debug(name + "> " + line);
              }
            }
          } catch (IOException e) {
            // the process has ended
          }
        }
      }, "DMOfficeOutput");
      // A daemon thread, so the drainer never keeps the JVM alive.
      drainer.setDaemon(true);
      drainer.start();
    }

    /**
     * Stops logging the office's output (it is still read).
     */
    public void goSilent() {
      silent = true;
    }

    /**
     * Ends the office: the processes it started first (the office program runs as a child of its
     * launcher), then the process itself.
     */
    public void destroy() {
      // The descendants are listed through the handle while the process still exists, and each is
      // force-killed before the process itself.
      process.toHandle().descendants().forEach(ProcessHandle::destroyForcibly);
      process.destroyForcibly();
      try {
        // Waits at most ten seconds; the result is not checked, so destroy returns even if the
        // process has not exited.
        process.waitFor(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
