/*
 * Holds the int resource identifier for the recyclerViewStyle attribute.
 */
package androidx.recyclerview;

public final class R$attr {
  public static int recyclerViewStyle = 2130969652;
}
