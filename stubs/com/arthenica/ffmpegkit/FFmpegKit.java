// Small replacement for FFmpegKit (not served; its binaries are withdrawn): hands the same command to the
// system's ffmpeg (Debian's, FFMPEG_PATH to override) and waits for it.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {
  /** Runs `ffmpeg <command>` synchronously; the command is split on spaces outside double or single quotes. */
  public static FFmpegSession execute(String command) {
    String[] arguments = parseArguments(command);
    List<String> cmd = new ArrayList<>();
    String ffmpeg = System.getenv("FFMPEG_PATH");
    cmd.add(ffmpeg == null || ffmpeg.isEmpty() ? "ffmpeg" : ffmpeg);
    cmd.add("-nostdin");
    for (String a : arguments) cmd.add(a);
    try {
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = p.getInputStream()) {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      }
      int code = p.waitFor();
      return new FFmpegSession(arguments, new ReturnCode(code), out.toString("UTF-8"));
    } catch (Exception e) {
      return new FFmpegSession(arguments, new ReturnCode(1), String.valueOf(e));
    }
  }

  static String[] parseArguments(String command) {
    List<String> args = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    char quote = 0;
    boolean inToken = false;
    for (char c : command.toCharArray()) {
      if (quote != 0) {
        if (c == quote) quote = 0;
        else cur.append(c);
      } else if (c == '"' || c == '\'') {
        quote = c;
        inToken = true;
      } else if (c == ' ') {
        if (inToken) args.add(cur.toString());
        cur.setLength(0);
        inToken = false;
      } else {
        cur.append(c);
        inToken = true;
      }
    }
    if (inToken) args.add(cur.toString());
    return args.toArray(new String[0]);
  }
}
