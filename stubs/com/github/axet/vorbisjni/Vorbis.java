// Small replacement for vorbisjni (libvorbis through JNI, not served): the system's ffmpeg (libvorbis) encodes
// the 16-bit PCM it is fed into an Ogg Vorbis stream; encode returns the Ogg bytes produced so far. As with the
// library, what the encoder still holds when close is called is not returned.
package com.github.axet.vorbisjni;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Vorbis {
  private Process process;
  private OutputStream pcm;
  private Thread reader;
  private final ByteArrayOutputStream ogg = new ByteArrayOutputStream();

  /** quality: libvorbis VBR quality, -1 to 10. */
  public void open(int channels, int sampleRate, float quality) {
    String ffmpeg = System.getenv("FFMPEG_PATH");
    try {
      process = new ProcessBuilder(ffmpeg == null || ffmpeg.isEmpty() ? "ffmpeg" : ffmpeg, "-hide_banner",
          "-loglevel", "error", "-f", "s16le", "-ar", String.valueOf(sampleRate), "-ac", String.valueOf(channels),
          "-i", "pipe:0", "-c:a", "libvorbis", "-q:a", String.valueOf(quality), "-page_duration", "20000",
          "-flush_packets", "1", "-f", "ogg", "pipe:1").redirectError(ProcessBuilder.Redirect.DISCARD).start();
    } catch (IOException e) {
      throw new IllegalStateException("Vorbis encoder could not start", e);
    }
    pcm = process.getOutputStream();
    InputStream in = process.getInputStream();
    reader = new Thread(() -> {
      byte[] buf = new byte[4096];
      try {
        for (int n; (n = in.read(buf)) > 0; ) {
          synchronized (ogg) {
            ogg.write(buf, 0, n);
          }
        }
      } catch (IOException ignored) {
      }
    }, "VorbisOgg");
    reader.setDaemon(true);
    reader.start();
  }

  /** Feeds len samples from buf[pos]; returns the Ogg bytes ready since the last call (maybe none). */
  public byte[] encode(short[] buf, int pos, int len) {
    if (pcm == null) throw new IllegalStateException("Vorbis encoder is not open");
    byte[] bytes = new byte[len * 2];
    for (int i = 0; i < len; i++) {
      short s = buf[pos + i];
      bytes[2 * i] = (byte) s;
      bytes[2 * i + 1] = (byte) (s >> 8);
    }
    try {
      pcm.write(bytes);
      pcm.flush();
    } catch (IOException e) {
      throw new IllegalStateException("Vorbis encoder stopped", e);
    }
    synchronized (ogg) {
      byte[] out = ogg.toByteArray();
      ogg.reset();
      return out;
    }
  }

  public void close() {
    if (process == null) return;
    try {
      pcm.close();
    } catch (IOException ignored) {
    }
    process.destroy();
    process = null;
    pcm = null;
  }
}
