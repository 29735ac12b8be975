/*
 * Holds int identifiers for layout resources: an activity, onboarding screens, and numbered series
 * of settings screens grouped by name prefix, such as xiaomi_settings_1 through xiaomi_settings_4.
 * Within each prefix, the values rise with the number in the name.
 */
package cam.camy;

public final class R$layout {
  public static int activity_temporary = 2131558433;
  
  public static int camera_mode_activity = 2131558439;
  
  public static int huawei_emui14_settings_1 = 2131558474;
  
  public static int huawei_settings_1 = 2131558475;
  
  public static int huawei_settings_2 = 2131558476;
  
  public static int onboarding = 2131558597;
  
  public static int onboarding_first_screen = 2131558598;
  
  public static int oneplus_settings_1 = 2131558599;
  
  public static int oneplus_settings_2 = 2131558600;
  
  public static int realme_settings_1 = 2131558634;
  
  public static int realme_settings_2 = 2131558635;
  
  public static int realme_settings_3 = 2131558636;
  
  public static int realme_settings_4 = 2131558637;
  
  public static int samsung_newsettings_1 = 2131558638;
  
  public static int samsung_newsettings_3 = 2131558639;
  
  public static int samsung_newsettings_4 = 2131558640;
  
  public static int samsung_settings_1 = 2131558641;
  
  public static int samsung_settings_2 = 2131558642;
  
  public static int samsung_settings_3 = 2131558643;
  
  public static int tecno_settings_1 = 2131558651;
  
  public static int tecno_settings_2 = 2131558652;
  
  public static int tecno_settings_3 = 2131558653;
  
  public static int vivo_settings_1 = 2131558655;
  
  public static int vivo_settings_2 = 2131558656;
  
  public static int xiaomi_settings_1 = 2131558658;
  
  public static int xiaomi_settings_2 = 2131558659;
  
  public static int xiaomi_settings_3 = 2131558660;
  
  public static int xiaomi_settings_4 = 2131558661;
}
