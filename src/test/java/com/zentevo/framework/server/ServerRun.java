package com.zentevo.framework.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs ServerProcess in a second JVM, as the README starts it: from a temporary copy of the
 * settings/ folder, which is also its services root. Its output is kept for waitFor; stop ends
 * it through the finisher port 127.0.0.1:6666.
 */
public class ServerRun {

  /**
   * The temporary copy of settings/, and also the server's working directory.
   */
  public final File root;
  private final Process process;
  private final StringBuffer out = new StringBuffer();

  /**
   * @param files extra files of the services root, path -> content (null deletes the file)
   */
  public ServerRun(Map files) throws Exception {
    this(files, ".");
  }

  /**
   * @param servicesRoot the argument of ServerProcess, from the copy of settings/
   */
  public ServerRun(Map files, String servicesRoot) throws Exception {
    // Each run gets its own copy, so the changed files never touch settings/.
    root = Files.createTempDirectory("server").toFile();
    copy(new File("settings"), root);
    for (Iterator it = files.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      File f = new File(root, (String) e.getKey());
      if (e.getValue() == null) {
        f.delete();
        continue;
      }
      // Parent folders are created for new paths such as demo/bad.svc.
      f.getParentFile().mkdirs();
      FileWriter w = new FileWriter(f);
      w.write((String) e.getValue());
      w.close();
    }
    // Same java, class path and native library path as the test JVM, so the server runs the
    // classes under test.
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        ServerProcess.class.getName(), servicesRoot);
    // stderr is merged into stdout so waitFor sees both.
    pb.directory(root).redirectErrorStream(true);
    process = pb.start();
    Thread reader = new Thread() {
      public void run() {
        try {
          BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
          for (String line; (line = r.readLine()) != null;) {
            // Each appended line wakes waitFor to check again.
            synchronized (out) {
              out.append(line).append('\n');
              out.notifyAll();
            }
          }
        } catch (Exception e) {
        }
      }
    };
    // A daemon thread, so it never keeps the test JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  private static void copy(File from, File to) throws Exception {
    // from must be an existing directory.
    File[] files = from.listFiles();
    for (int i = 0; i < files.length; i++) {
      File target = new File(to, files[i].getName());
      if (files[i].isDirectory()) {
        target.mkdirs();
        copy(files[i], target);
      } else {
        Files.copy(files[i].toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Waits until the output holds the text; fails with the output after the timeout. */
  public String waitFor(String text, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    synchronized (out) {
      while (out.indexOf(text) < 0) {
        long left = end - System.currentTimeMillis();
        // A dead server fails at once instead of waiting out the timeout. The output is checked
        // again because its last lines can land just before it exits.
        if (left <= 0 || !process.isAlive() && out.indexOf(text) < 0) {
          throw new AssertionError("no '" + text + "' in server output:\n" + out);
        }
        // The wait is capped at 200 ms so the timeout and liveness are rechecked even when no
        // output arrives.
        out.wait(Math.min(left, 200));
      }
      return out.toString();
    }
  }

  /** Ends the server through the finisher port and returns its exit code. */
  public int stop() throws Exception {
    try {
      // A bare connection to the finisher port ends the server. If nothing listens there, the
      // process is killed instead.
      new Socket("127.0.0.1", 6666).close();
    } catch (Exception e) {
      process.destroy();
    }
    process.waitFor();
    return process.exitValue();
  }
}
