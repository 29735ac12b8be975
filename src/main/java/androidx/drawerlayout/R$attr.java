/*
 * Holds the int resource identifier for the drawerLayoutStyle attribute.
 */
package androidx.drawerlayout;

public final class R$attr {
  public static int drawerLayoutStyle = 2130969045;
}
