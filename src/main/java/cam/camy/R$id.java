/*
 * Holds int identifiers for views, one public static field per view name. Code can pass these
 * values instead of the raw numbers. Every value here is distinct and they rise in name order, so
 * each name maps to exactly one id.
 */
package cam.camy;

public final class R$id {
  public static int add_viewer_button = 2131361882;
  
  public static int allowWindowButton = 2131361898;
  
  public static int big_camera_preview = 2131361956;
  
  public static int camera_name_field = 2131361987;
  
  public static int crown_button = 2131362039;
  
  public static int dimmer = 2131362064;
  
  public static int dots_indicator = 2131362093;
  
  public static int eco_mode_button = 2131362108;
  
  public static int help_button = 2131362198;
  
  public static int menu_button = 2131362341;
  
  public static int next = 2131362407;
  
  public static int notch_space = 2131362413;
  
  public static int notch_space_2 = 2131362414;
  
  public static int onboarding_imageView = 2131362425;
  
  public static int onboarding_textView = 2131362426;
  
  public static int onboarding_toHelp = 2131362427;
  
  public static int permission_issue_view = 2131362459;
  
  public static int qr_view = 2131362482;
  
  public static int remove_ads_llc = 2131362503;
  
  public static int root = 2131362519;
  
  public static int settings_button = 2131362565;
  
  public static int settings_help = 2131362566;
  
  public static int settings_help_label = 2131362567;
  
  public static int sign_out_button = 2131362576;
  
  public static int sleep_timer_field = 2131362582;
  
  public static int usb_camera_label = 2131362723;
  
  public static int usb_camera_switch = 2131362724;
  
  public static int viewPager2 = 2131362735;
  
  public static int viewer_connected_label = 2131362743;
}
