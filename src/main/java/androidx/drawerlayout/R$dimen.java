/*
 * Holds the int resource identifier for the def_drawer_elevation dimension.
 */
package androidx.drawerlayout;

public final class R$dimen {
  public static int def_drawer_elevation = 2131165312;
}
