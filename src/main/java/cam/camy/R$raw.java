/*
 * Holds int identifiers for two raw resources, beepbeep and shutter_sound.
 */
package cam.camy;

public final class R$raw {
  public static int beepbeep = 2131886081;
  
  public static int shutter_sound = 2131886093;
}
