package com.telriro.premiumhelper;

import com.telriro.premiumhelper.configuration.ConfigurationEntry;

public final class BuildConfig {
    public static final ConfigurationEntry<String> PH_ADMOB_APP_ID = new ConfigurationEntry<>("ph_admob_app_id", "");

    public static final ConfigurationEntry<String> PH_ADS_PROVIDER = new ConfigurationEntry<>("ads_provider", "ADMOB");

    public static final ConfigurationEntry<Integer> PH_AD_MANAGER_TIMEOUT_SECONDS = new ConfigurationEntry<>("ad_manager_timeout_seconds", 9);

    public static final ConfigurationEntry<String> PH_AD_UNIT_ADMOB_BANNER = new ConfigurationEntry<>("ad_unit_admob_banner", "");

    public static final ConfigurationEntry<String> PH_AD_UNIT_ADMOB_INTERSTITIAL = new ConfigurationEntry<>("ad_unit_admob_interstitial", "");

    public static final ConfigurationEntry<String> PH_AD_UNIT_ADMOB_NATIVE = new ConfigurationEntry<>("ad_unit_admob_native", "");

    public static final ConfigurationEntry<String> PH_AD_UNIT_ADMOB_REWARDED = new ConfigurationEntry<>("ad_unit_admob_rewarded", "");

    public static final ConfigurationEntry<String> PH_AD_UNIT_APPLOVIN_BANNER = new ConfigurationEntry<>("ad_unit_applovin_banner", "");

    public static final ConfigurationEntry<String> PH_AD_UNIT_APPLOVIN_INTERSTITIAL = new ConfigurationEntry<>("ad_unit_applovin_interstitial", "");

    public static final ConfigurationEntry<String> PH_AD_UNIT_APPLOVIN_MREC_BANNER = new ConfigurationEntry<>("ad_unit_applovin_mrec_banner", "");

    public static final ConfigurationEntry<String> PH_AD_UNIT_APPLOVIN_NATIVE = new ConfigurationEntry<>("ad_unit_applovin_native", "");

    public static final ConfigurationEntry<String> PH_AD_UNIT_APPLOVIN_REWARDED = new ConfigurationEntry<>("ad_unit_applovin_rewarded", "");

    public static final ConfigurationEntry<String> PH_ANALYTICS_PREFIX = new ConfigurationEntry<>("analytics_prefix", "");

    public static final ConfigurationEntry<Boolean> PH_AUTO_INTERSTITIALS_ENABLED = new ConfigurationEntry<>("auto_interstitials_enabled", true);

    public static final ConfigurationEntry<Integer> PH_BACKGROUND_INTERSTITIAL_THRESHOLD = new ConfigurationEntry<>("background_interstitial_threshold", 1000);

    public static final ConfigurationEntry<Boolean> PH_BANNER_CACHE_ENABLED = new ConfigurationEntry<>("banner_cache_enabled", true);

    public static final ConfigurationEntry<Boolean> PH_CONSENT_REQUEST_ENABLED = new ConfigurationEntry<>("consent_request_enabled", true);

    public static final ConfigurationEntry<String> PH_DEBUG_CONSENT_DEVICE_ID = new ConfigurationEntry<>("ph_debug_consent_device_id", "");

    public static final ConfigurationEntry<Boolean> PH_DISABLE_ONBOARDING_PREMIUM_OFFERING = new ConfigurationEntry<>("disable_onboarding_premium_offering", false);

    public static final ConfigurationEntry<Boolean> PH_DISABLE_PREMIUM_OFFERING = new ConfigurationEntry<>("disable_premium_offering", false);

    public static final ConfigurationEntry<Boolean> PH_DISABLE_RELAUNCH_PREMIUM_OFFERING = new ConfigurationEntry<>("disable_relaunch_premium_offering", false);

    public static final ConfigurationEntry<String> PH_HAPPY_MOMENT = new ConfigurationEntry<>("happy_moment", "DEFAULT");

    public static final ConfigurationEntry<Integer> PH_HAPPY_MOMENT_CAPPING_SECONDS = new ConfigurationEntry<>("happy_moment_capping_seconds", 120);

    public static final ConfigurationEntry<String> PH_HAPPY_MOMENT_CAPPING_TYPE = new ConfigurationEntry<>("happy_moment_capping_type", "SESSION");

    public static final ConfigurationEntry<Integer> PH_HAPPY_MOMENT_SKIP_FIRST = new ConfigurationEntry<>("happy_moment_skip_first", 0);

    public static final ConfigurationEntry<Integer> PH_IGNORE_RELAUNCH_CAPPING_SECONDS = new ConfigurationEntry<>("ignore_relaunch_capping_seconds", 0);

    public static final ConfigurationEntry<Integer> PH_INITIALIZATION_TIMEOUT_SECONDS = new ConfigurationEntry<>("ph_initialization_timeout_seconds", 10);

    public static final ConfigurationEntry<Integer> PH_INTERSTITIAL_CAPPING_SECONDS = new ConfigurationEntry<>("interstitial_capping_seconds", 60);

    public static final ConfigurationEntry<String> PH_INTERSTITIAL_CAPPING_TYPE = new ConfigurationEntry<>("interstitial_capping_type", "SESSION");

    public static final ConfigurationEntry<Boolean> PH_INTERSTITIAL_MUTED = new ConfigurationEntry<>("interstitial_muted", false);

    public static final ConfigurationEntry<Integer> PH_INTERSTITIAL_ON_ACTION_CAPPING_SECONDS = new ConfigurationEntry<>("interstitial_on_action_capping_seconds", 60);

    public static final ConfigurationEntry<Boolean> PH_IN_APP_UPDATES_ENABLED = new ConfigurationEntry<>("in_app_updates_enabled", false);

    public static final ConfigurationEntry<String> PH_MAIN_SKU = new ConfigurationEntry<>("main_sku", "");

    public static final ConfigurationEntry<Integer> PH_MAX_UPDATE_REQUESTS = new ConfigurationEntry<>("max_update_requests", 2);

    public static final ConfigurationEntry<Integer> PH_ONBOARDING_LAYOUT_VARIANT = new ConfigurationEntry<>("onboarding_layout_variant", 0);

    public static final ConfigurationEntry<String> PH_ONETIME_OFFER_SKU = new ConfigurationEntry<>("onetime_offer_sku", "");

    public static final ConfigurationEntry<String> PH_ONETIME_OFFER_STRIKETHROUGH_SKU = new ConfigurationEntry<>("onetime_offer_strikethrough_sku", "");

    public static final ConfigurationEntry<Integer> PH_ONETIME_START_SESSION = new ConfigurationEntry<>("onetime_start_session", 3);

    public static final ConfigurationEntry<String> PH_PLAYPASS_SKU = new ConfigurationEntry<>("playpass_sku", "");

    public static final ConfigurationEntry<String> PH_PREMIUM_PACKAGES = new ConfigurationEntry<>("premium_packages", "");

    public static final ConfigurationEntry<Boolean> PH_PREVENT_AD_FRAUD = new ConfigurationEntry<>("prevent_ad_fraud", true);

    public static final ConfigurationEntry<Integer> PH_PREVENT_AD_FRAUD_TIMEOUT_SECONDS = new ConfigurationEntry<>("prevent_ad_fraud_timeout_seconds", 10);

    public static final ConfigurationEntry<String> PH_PRIVACY_URL = new ConfigurationEntry<>("privacy_url", "https://www.app-vendor.example/privacy-policy");

    public static final ConfigurationEntry<Integer> PH_RATEUS_SESSION_START = new ConfigurationEntry<>("rateus_session_start", 1);

    public static final ConfigurationEntry<String> PH_RATE_US_MODE = new ConfigurationEntry<>("rate_us_mode", "VALIDATE_INTENT");

    public static final ConfigurationEntry<String> PH_RATE_US_TYPE = new ConfigurationEntry<>("rate_us_type", "STARS");

    public static final ConfigurationEntry<Integer> PH_RELAUNCH_IMPRESSIONS_COUNT = new ConfigurationEntry<>("relaunch_impressions_count", 2);

    public static final ConfigurationEntry<Integer> PH_RELAUNCH_LAYOUT_VARIANT = new ConfigurationEntry<>("relaunch_layout_variant", 0);

    public static final ConfigurationEntry<Integer> PH_RELAUNCH_ONETIME_LAYOUT_VARIANT = new ConfigurationEntry<>("relaunch_onetime_layout_variant", 0);

    public static final ConfigurationEntry<Boolean> PH_SEND_PERFORMANCE_EVENTS = new ConfigurationEntry<>("send_performance_events", true);

    public static final ConfigurationEntry<Integer> PH_SESSION_APP_OPEN_CAPPING_MINUTES = new ConfigurationEntry<>("session_app_open_capping_minutes", 10);

    public static final ConfigurationEntry<Integer> PH_SESSION_TIMEOUT_SECONDS = new ConfigurationEntry<>("session_timeout_seconds", 30);

    public static final ConfigurationEntry<Boolean> PH_SHOW_CONTACT_SUPPORT_DIALOG = new ConfigurationEntry<>("show_contact_support_dialog", true);

    public static final ConfigurationEntry<Boolean> PH_SHOW_INTERSTITIAL_ONBOARDING_BASIC = new ConfigurationEntry<>("show_interstitial_onboarding_basic", true);

    public static final ConfigurationEntry<Boolean> PH_SHOW_INTERSTITIAL_ON_HAPPY_MOMENT = new ConfigurationEntry<>("show_interstitial_on_happy_moment", true);

    public static final ConfigurationEntry<Boolean> PH_SHOW_RELAUNCH_ON_RESUME = new ConfigurationEntry<>("show_relaunch_on_resume", true);

    public static final ConfigurationEntry<Boolean> PH_SHOW_TRIAL_ON_CTA = new ConfigurationEntry<>("show_trial_on_cta", false);

    public static final ConfigurationEntry<Boolean> PH_SINGULAR_ENABLED = new ConfigurationEntry<>("singular_enabled", false);

    public static final ConfigurationEntry<Boolean> PH_STAGING_TOTO_ENABLED = new ConfigurationEntry<>("staging_toto_enabled", false);

    public static final ConfigurationEntry<String> PH_START_LIKE_PRO_TEXT_TRIAL = new ConfigurationEntry<>("start_like_pro_text_trial", "");

    public static final ConfigurationEntry<String> PH_SUPPORT_EMAIL = new ConfigurationEntry<>("support_email", "");

    public static final ConfigurationEntry<String> PH_SUPPORT_VIP_EMAIL = new ConfigurationEntry<>("support_vip_email", "");

    public static final ConfigurationEntry<String> PH_TERMS_URL = new ConfigurationEntry<>("terms_url", "https://www.app-vendor.example/privacy-policy");

    public static final ConfigurationEntry<Boolean> PH_TOTOLYTICS_ENABLED = new ConfigurationEntry<>("totolytics_enabled", false);

    public static final ConfigurationEntry<Integer> PH_TOTO_CAPPING_HOURS = new ConfigurationEntry<>("toto_capping_hours", 24);

    public static final ConfigurationEntry<Boolean> PH_TOTO_ENABLED = new ConfigurationEntry<>("toto_enabled", true);

    public static final ConfigurationEntry<Boolean> PH_WAIT_FIRST_INTERSTITIAL_ON_AD_FRAUD = new ConfigurationEntry<>("wait_first_interstitial_on_ad_fraud", true);

    public static final ConfigurationEntry<Integer> PH_WARM_SPLASH_DURATION_MS = new ConfigurationEntry<>("warm_splash_duration_ms", 0);
}
