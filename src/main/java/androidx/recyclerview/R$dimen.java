/*
 * Holds int resource identifiers for the three fastscroll dimensions.
 */
package androidx.recyclerview;

public final class R$dimen {
  public static int fastscroll_default_thickness = 2131165433;
  
  public static int fastscroll_margin = 2131165434;
  
  public static int fastscroll_minimum_range = 2131165435;
}
