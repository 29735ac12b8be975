/*
 * Holds arrays of attribute identifiers for styled attributes. It also holds one index constant
 * that picks an entry out of one of these arrays.
 */
package androidx.drawerlayout;

public final class R$styleable {
  public static int[] ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968643, 2130969281 };
  
  public static int[] DrawerLayout = new int[] { 2130969056 };
  
  /**
   * Position within DrawerLayout; that array has a single entry, so index 0 selects it.
   */
  public static int DrawerLayout_elevation = 0;
  
  public static int[] FontFamily = new int[] { 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171 };
  
  public static int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969162, 2130969172, 2130969173, 2130969174, 2130970030 };
  
  public static int[] GradientColor = new int[] { 
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 
      16844050, 16844051 };
  
  public static int[] GradientColorItem = new int[] { 16843173, 16844052 };
}
