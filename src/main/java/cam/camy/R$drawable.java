/*
 * Holds int resource identifiers for four drawables.
 */
package cam.camy;

public final class R$drawable {
  public static int ic_notif = 2131231027;
  
  public static int idea = 2131231045;
  
  public static int outline_camy_watermark = 2131231235;
  
  public static int red_dot = 2131231270;
}
