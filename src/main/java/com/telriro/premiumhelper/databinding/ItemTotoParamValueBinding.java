/*
 * Binds an item layout whose LinearLayout root holds two TextViews, tvTotoParamName and
 * tvTotoParamWeight. inflate inflates the layout against an optional parent and hands the root to
 * bind, which looks up both views by id in that order and throws naming the first one missing.
 */
package com.telriro.premiumhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.telriro.premiumhelper.R;

public final class ItemTotoParamValueBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView tvTotoParamName;

  @NonNull
  public final TextView tvTotoParamWeight;

  /**
   * Both arguments are TextViews, so swapping them still compiles; bind passes the name view
   * before the weight view.
   */
  public ItemTotoParamValueBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvTotoParamName, @NonNull TextView tvTotoParamWeight) {
    this.rootView = rootView;
    this.tvTotoParamName = tvTotoParamName;
    this.tvTotoParamWeight = tvTotoParamWeight;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTotoParamValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_toto_param_value, parent, false);
    // attachToParent true needs a non-null parent, otherwise addView is called on null and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTotoParamValueBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // If tvTotoParamName is missing, the weight view is never looked up, so the message names
      // only the name view even when both are absent.
      id = R.id.tvTotoParamName;
      TextView tvTotoParamName = ViewBindings.findChildViewById(rootView, id);
      if (tvTotoParamName == null) {
        break missingId;
      }

      id = R.id.tvTotoParamWeight;
      TextView tvTotoParamWeight = ViewBindings.findChildViewById(rootView, id);
      if (tvTotoParamWeight == null) {
        break missingId;
      }

      // The root is cast after both lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ItemTotoParamValueBinding((LinearLayout) rootView, tvTotoParamName,
          tvTotoParamWeight);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
