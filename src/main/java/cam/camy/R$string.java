/*
 * Holds int identifiers for string resources, one field per string name, and these values are what
 * resource lookups take. The entries run from onboarding_1 to onboarding_13, but their values
 * follow text order rather than numeric order, so onboarding_10 (2131951985) sits between
 * onboarding_1 and onboarding_2.
 */
package cam.camy;

public final class R$string {
  public static int access_request_desc = 2131951643;
  
  public static int access_request_from = 2131951644;
  
  public static int achtung = 2131951646;
  
  public static int camera = 2131951699;
  
  public static int clear_data_dialog_title = 2131951705;
  
  public static int face_detector_armed = 2131951766;
  
  public static int is_active = 2131951811;
  
  public static int log_out_dialog_body = 2131951814;
  
  public static int motion_detector_armed = 2131951892;
  
  public static int no = 2131951967;
  
  public static int onboarding_1 = 2131951984;
  
  public static int onboarding_10 = 2131951985;
  
  public static int onboarding_11 = 2131951986;
  
  public static int onboarding_12 = 2131951987;
  
  public static int onboarding_13 = 2131951988;
  
  public static int onboarding_2 = 2131951989;
  
  public static int onboarding_3 = 2131951990;
  
  public static int onboarding_4 = 2131951991;
  
  public static int onboarding_5 = 2131951992;
  
  public static int onboarding_6 = 2131951993;
  
  public static int onboarding_7 = 2131951994;
  
  public static int onboarding_8 = 2131951995;
  
  public static int onboarding_9 = 2131951996;
  
  public static int please_pisos = 2131952083;
  
  public static int provide_access = 2131952090;
  
  public static int remote_access = 2131952104;
  
  public static int remote_access_desc = 2131952105;
  
  public static int share_file_via = 2131952143;
  
  public static int yes = 2131952204;
}
