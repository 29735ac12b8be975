/*
 * Maps each RecyclerView attribute name to its position in the RecyclerView array at the end,
 * which lists the attribute identifiers in that order.
 */
package androidx.recyclerview;

public final class R$styleable {
  public static int RecyclerView_android_clipToPadding = 1;
  
  public static int RecyclerView_android_descendantFocusability = 2;
  
  /**
   * Positions run from 0 to 11, one for each entry of the 12-entry array; for example,
   * RecyclerView_spanCount = 10 selects the eleventh identifier.
   */
  public static int RecyclerView_android_orientation = 0;
  
  public static int RecyclerView_fastScrollEnabled = 3;
  
  public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
  
  public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
  
  public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
  
  public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
  
  public static int RecyclerView_layoutManager = 8;
  
  public static int RecyclerView_reverseLayout = 9;
  
  public static int RecyclerView_spanCount = 10;
  
  public static int RecyclerView_stackFromEnd = 11;
  
  /**
   * Each index constant above must match the position of its identifier here, so changing the
   * order of entries changes what every constant selects.
   */
  public static int[] RecyclerView = new int[] { 
      16842948, 16842987, 16842993, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969291, 2130969658, 
      2130969767, 2130969786 };
}
