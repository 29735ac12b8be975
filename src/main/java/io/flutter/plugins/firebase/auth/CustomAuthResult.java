package io.flutter.plugins.firebase.auth;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.firebase.auth.AdditionalUserInfo;
import com.google.firebase.auth.AuthCredential;

/**
 * Implementations must also meet the SafeParcelable contract, so each result can be written to an
 * Android Parcel.
 */
public interface CustomAuthResult extends SafeParcelable {

  /** @return user information */
  CustomUser getUser();

  /** @return Additional User Information for the user logged in */
  AdditionalUserInfo getAdditionalUserInfo();

  /** @return credential used for latest sign in */
  AuthCredential getCredential();
}
