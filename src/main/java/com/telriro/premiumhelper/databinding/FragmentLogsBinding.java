/*
 * Binds the logs layout: two ImageViews, ivBack and ivShareLog, a ConstraintLayout named
 * logsOpenLayout, a WebView, a RecyclerView and a ConstraintLayout with the toolbar id, all under
 * a ConstraintLayout root. Unlike the two activity bindings it offers no single-argument inflate
 * and keeps one root field. bind finds the children in field order and throws naming the first
 * missing id.
 */
package com.telriro.premiumhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.telriro.premiumhelper.R;

public final class FragmentLogsBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivShareLog;

  @NonNull
  public final ConstraintLayout logsOpenLayout;

  @NonNull
  public final WebView logsWebView;

  @NonNull
  public final RecyclerView rvLogs;

  /**
   * Typed as a ConstraintLayout, not the appcompat Toolbar that the settings binding uses for the
   * same toolbar id.
   */
  @NonNull
  public final ConstraintLayout toolbar;

  public FragmentLogsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivBack,
      @NonNull ImageView ivShareLog, @NonNull ConstraintLayout logsOpenLayout,
      @NonNull WebView logsWebView, @NonNull RecyclerView rvLogs,
      @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivShareLog = ivShareLog;
    this.logsOpenLayout = logsOpenLayout;
    this.logsWebView = logsWebView;
    this.rvLogs = rvLogs;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The only inflate overload; a caller without a container passes a null parent and false.
   */
  @NonNull
  public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false so that bind gets the inflated root instead of the parent;
    // attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The lookups run ivBack, ivShareLog, logsOpenLayout, logsWebView, rvLogs, toolbar, and the
    // first null ends the block with id still set to that view's id.
    missingId: {
      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivShareLog;
      ImageView ivShareLog = ViewBindings.findChildViewById(rootView, id);
      if (ivShareLog == null) {
        break missingId;
      }

      id = R.id.logsOpenLayout;
      ConstraintLayout logsOpenLayout = ViewBindings.findChildViewById(rootView, id);
      if (logsOpenLayout == null) {
        break missingId;
      }

      id = R.id.logsWebView;
      WebView logsWebView = ViewBindings.findChildViewById(rootView, id);
      if (logsWebView == null) {
        break missingId;
      }

      id = R.id.rvLogs;
      RecyclerView rvLogs = ViewBindings.findChildViewById(rootView, id);
      if (rvLogs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only here, after all six children are found, so a root that is not a
      // ConstraintLayout surfaces as ClassCastException, never as the missing-view error.
      return new FragmentLogsBinding((ConstraintLayout) rootView, ivBack, ivShareLog,
          logsOpenLayout, logsWebView, rvLogs, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
