/*
 * Wraps one string as a user whose uid is that string, with fixed flags and one shared placeholder
 * for name, email and tenant.
 */
package io.flutter.plugins.firebase.auth;

public class CustomUser {
  private String customField;

  public CustomUser(String customField) {
    this.customField = customField;
  }

  public String getCustomField() {
    return customField;
  }

  public Boolean isEmailVerified() {
    return false;
  };

  public Boolean isAnonymous() {
    return true;
  };

  /**
   * Two users built with equal strings get equal uids.
   */
  public String getUid() {
    return customField;
  };

  public String getDisplayName() {
    return "base";
  };

  public String getEmail() {
    return "base";
  };

  public String getTenantId() {
    return "base";
  };
}
