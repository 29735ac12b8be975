/*
 * Gives typed access to the settings screen layout: a banner ad view, a fragment container and a
 * toolbar under a LinearLayout root. inflate inflates the layout and hands the root to bind, which
 * finds each child by id and either builds the binding or throws naming the first id it could not
 * find.
 */
package com.telriro.premiumhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.telriro.ads.banner.PhShimmerBannerAdView;
import com.telriro.premiumhelper.R;

public final class ActivitySettingsBinding {
  @NonNull
  public final LinearLayout rootView_;

  @NonNull
  public final PhShimmerBannerAdView bannerContainer;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * bind passes the same LinearLayout as both rootView_ and rootView; getRoot returns the first.
   */
  public ActivitySettingsBinding(@NonNull LinearLayout rootView_,
      @NonNull PhShimmerBannerAdView bannerContainer, @NonNull FrameLayout fragmentContainer,
      @NonNull LinearLayout rootView, @NonNull Toolbar toolbar) {
    this.rootView_ = rootView_;
    this.bannerContainer = bannerContainer;
    this.fragmentContainer = fragmentContainer;
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that inflate returns the layout root rather than the parent;
    // the parent only supplies layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.banner_container;
      PhShimmerBannerAdView bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails with ClassCastException at this cast, before the
      // toolbar is looked up.
      LinearLayout rootView1 = (LinearLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivitySettingsBinding((LinearLayout) rootView, bannerContainer, fragmentContainer,
          rootView1, toolbar);
    }
    // Reached only through a break, when id holds the id that was not found; for example
    // R.id.fragment_container when the banner view exists but the container does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
