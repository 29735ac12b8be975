// Small replacement for FFmpegKit (not served): one finished ffmpeg run, its command, exit code and output.
package com.arthenica.ffmpegkit;

public class FFmpegSession {
  private final String[] arguments;
  private final ReturnCode returnCode;
  private final String output;

  FFmpegSession(String[] arguments, ReturnCode returnCode, String output) {
    this.arguments = arguments;
    this.returnCode = returnCode;
    this.output = output;
  }

  public String[] getArguments() { return arguments; }
  public ReturnCode getReturnCode() { return returnCode; }
  public String getOutput() { return output; }

  @Override public String toString() {
    return "FFmpegSession{arguments=" + String.join(" ", arguments) + ", returnCode=" + returnCode + ", output="
        + output + "}";
  }
}
