/*
 * Wraps the inflated secret-settings layout in an object that holds typed references to its
 * buttons, lists, containers and text views, so callers read them as fields instead of repeating
 * lookups. Callers get an instance from inflate, which inflates the layout and passes the result
 * to bind, or they call bind directly on a view inflated elsewhere. bind looks up each required
 * child by id and either builds the binding or throws with the name of the first child it could
 * not find. All fields are final, so the references are fixed once the constructor returns.
 */
package com.telriro.premiumhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.telriro.premiumhelper.R;

public final class ActivitySecretSettingsBinding {
  /**
   * Root of the inflated layout and the value getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rootView_;

  @NonNull
  public final Button btnFetchRemote;

  @NonNull
  public final Button btnOnboarding;

  @NonNull
  public final Button btnRelaunch;

  @NonNull
  public final Button btnViewHideConfig;

  @NonNull
  public final ConstraintLayout containerToto;

  @NonNull
  public final View dividerToto;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final RecyclerView itemsRV;

  @NonNull
  public final LinearLayout offeringLayout;

  @NonNull
  public final RecyclerView paramsList;

  /**
   * Holds the same object as rootView_, since bind casts the one root view for both constructor
   * arguments.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView tvItemPurchase;

  @NonNull
  public final TextView tvTotoStatus;

  /**
   * Stores each view exactly as given. Four arguments are Buttons and several others share a type,
   * so a swapped argument still compiles; the order must match the order bind passes them in.
   */
  public ActivitySecretSettingsBinding(@NonNull ConstraintLayout rootView_,
      @NonNull Button btnFetchRemote, @NonNull Button btnOnboarding, @NonNull Button btnRelaunch,
      @NonNull Button btnViewHideConfig, @NonNull ConstraintLayout containerToto,
      @NonNull View dividerToto, @NonNull FrameLayout fragmentContainer,
      @NonNull RecyclerView itemsRV, @NonNull LinearLayout offeringLayout,
      @NonNull RecyclerView paramsList, @NonNull ConstraintLayout rootView,
      @NonNull TextView tvItemPurchase, @NonNull TextView tvTotoStatus) {
    this.rootView_ = rootView_;
    this.btnFetchRemote = btnFetchRemote;
    this.btnOnboarding = btnOnboarding;
    this.btnRelaunch = btnRelaunch;
    this.btnViewHideConfig = btnViewHideConfig;
    this.containerToto = containerToto;
    this.dividerToto = dividerToto;
    this.fragmentContainer = fragmentContainer;
    this.itemsRV = itemsRV;
    this.offeringLayout = offeringLayout;
    this.paramsList = paramsList;
    this.rootView = rootView;
    this.tvItemPurchase = tvItemPurchase;
    this.tvTotoStatus = tvTotoStatus;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivitySecretSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySecretSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are built from it; attach is always
    // false here so that inflate returns the layout root itself, not the parent, and bind receives
    // that root.
    View root = inflater.inflate(R.layout.activity_secret_settings, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView is called on null and
    // throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the required children one at a time in field order, searching the root's descendants
   * rather than the root itself. Example: if btn_onboarding is absent, id still holds
   * R.id.btn_onboarding when the block is left, and the exception message ends with that
   * resource's name.
   */
  @NonNull
  public static ActivitySecretSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // A run with every view found reaches the return inside the block, so the code after the block
    // runs only after a break.
    missingId: {
      id = R.id.btnFetchRemote;
      Button btnFetchRemote = ViewBindings.findChildViewById(rootView, id);
      if (btnFetchRemote == null) {
        break missingId;
      }

      id = R.id.btn_onboarding;
      Button btnOnboarding = ViewBindings.findChildViewById(rootView, id);
      if (btnOnboarding == null) {
        break missingId;
      }

      id = R.id.btn_relaunch;
      Button btnRelaunch = ViewBindings.findChildViewById(rootView, id);
      if (btnRelaunch == null) {
        break missingId;
      }

      id = R.id.btnViewHideConfig;
      Button btnViewHideConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnViewHideConfig == null) {
        break missingId;
      }

      id = R.id.containerToto;
      ConstraintLayout containerToto = ViewBindings.findChildViewById(rootView, id);
      if (containerToto == null) {
        break missingId;
      }

      id = R.id.dividerToto;
      View dividerToto = ViewBindings.findChildViewById(rootView, id);
      if (dividerToto == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.itemsRV;
      RecyclerView itemsRV = ViewBindings.findChildViewById(rootView, id);
      if (itemsRV == null) {
        break missingId;
      }

      id = R.id.offeringLayout;
      LinearLayout offeringLayout = ViewBindings.findChildViewById(rootView, id);
      if (offeringLayout == null) {
        break missingId;
      }

      id = R.id.paramsList;
      RecyclerView paramsList = ViewBindings.findChildViewById(rootView, id);
      if (paramsList == null) {
        break missingId;
      }

      // The cast sits between lookups: a root that is not a ConstraintLayout throws
      // ClassCastException here, before tvItemPurchase and tvTotoStatus are checked.
      ConstraintLayout rootView1 = (ConstraintLayout) rootView;

      id = R.id.tvItemPurchase;
      TextView tvItemPurchase = ViewBindings.findChildViewById(rootView, id);
      if (tvItemPurchase == null) {
        break missingId;
      }

      id = R.id.tvTotoStatus;
      TextView tvTotoStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTotoStatus == null) {
        break missingId;
      }

      return new ActivitySecretSettingsBinding((ConstraintLayout) rootView, btnFetchRemote,
          btnOnboarding, btnRelaunch, btnViewHideConfig, containerToto, dividerToto,
          fragmentContainer, itemsRV, offeringLayout, paramsList, rootView1, tvItemPurchase,
          tvTotoStatus);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
