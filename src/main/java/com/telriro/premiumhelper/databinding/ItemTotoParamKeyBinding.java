/*
 * Binds one small item layout: a FrameLayout root holding a single TextView, tvTotoParamKey.
 * inflate can take a parent so the item's layout params come from it, and bind finds the text view
 * or throws naming its id.
 */
package com.telriro.premiumhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.telriro.premiumhelper.R;

public final class ItemTotoParamKeyBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView tvTotoParamKey;

  public ItemTotoParamKeyBinding(@NonNull FrameLayout rootView,
      @NonNull TextView tvTotoParamKey) {
    this.rootView = rootView;
    this.tvTotoParamKey = tvTotoParamKey;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTotoParamKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false so that bind gets the item root itself; with attachToParent false the
    // root is returned without being added to parent.
    View root = inflater.inflate(R.layout.item_toto_param_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTotoParamKeyBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.tvTotoParamKey;
      TextView tvTotoParamKey = ViewBindings.findChildViewById(rootView, id);
      if (tvTotoParamKey == null) {
        break missingId;
      }

      // The root cast follows the lookup; a root that is not a FrameLayout throws
      // ClassCastException here.
      return new ItemTotoParamKeyBinding((FrameLayout) rootView, tvTotoParamKey);
    }
    // Only one id is checked, so when this line runs the message always names tvTotoParamKey.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
