/*
 * Binds the settings layout: inflate inflates its resource and passes the root to bind. bind finds
 * six required RelativeLayout rows by id and throws a NullPointerException naming the first one
 * that is absent. The root must be a LinearLayoutCompat; it is cast only after all six rows are
 * found, and getRoot returns it.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.proxy.app.R;

/**
 * Every field is final and is filled by the private constructor only after bind has found all six
 * rows, so none is ever null.
 */
public final class LayoutSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final RelativeLayout viewAbout;

  @NonNull
  public final RelativeLayout viewLanguage;

  @NonNull
  public final RelativeLayout viewPerApp;

  @NonNull
  public final RelativeLayout viewPolicy;

  @NonNull
  public final RelativeLayout viewShare;

  @NonNull
  public final RelativeLayout viewTerms;

  private LayoutSettingsBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull RelativeLayout viewAbout, @NonNull RelativeLayout viewLanguage,
      @NonNull RelativeLayout viewPerApp, @NonNull RelativeLayout viewPolicy,
      @NonNull RelativeLayout viewShare, @NonNull RelativeLayout viewTerms) {
    this.rootView = rootView;
    this.viewAbout = viewAbout;
    this.viewLanguage = viewLanguage;
    this.viewPerApp = viewPerApp;
    this.viewPolicy = viewPolicy;
    this.viewShare = viewShare;
    this.viewTerms = viewTerms;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the layout's own root is returned and bound. When
    // attachToParent is true, parent must be non-null, and it receives the root before binding.
    View root = inflater.inflate(R.layout.layout_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Rows are searched in the order viewAbout, viewLanguage, viewPerApp, viewPolicy, viewShare,
   * viewTerms. For example, with both viewPolicy and viewTerms absent, the message names
   * viewPolicy because it is checked first.
   */
  @NonNull
  public static LayoutSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.viewAbout;
      RelativeLayout viewAbout = ViewBindings.findChildViewById(rootView, id);
      if (viewAbout == null) {
        break missingId;
      }

      id = R.id.viewLanguage;
      RelativeLayout viewLanguage = ViewBindings.findChildViewById(rootView, id);
      if (viewLanguage == null) {
        break missingId;
      }

      id = R.id.viewPerApp;
      RelativeLayout viewPerApp = ViewBindings.findChildViewById(rootView, id);
      if (viewPerApp == null) {
        break missingId;
      }

      id = R.id.viewPolicy;
      RelativeLayout viewPolicy = ViewBindings.findChildViewById(rootView, id);
      if (viewPolicy == null) {
        break missingId;
      }

      id = R.id.viewShare;
      RelativeLayout viewShare = ViewBindings.findChildViewById(rootView, id);
      if (viewShare == null) {
        break missingId;
      }

      id = R.id.viewTerms;
      RelativeLayout viewTerms = ViewBindings.findChildViewById(rootView, id);
      if (viewTerms == null) {
        break missingId;
      }

      // The cast happens after every lookup, so a root of the wrong type raises ClassCastException
      // only when all six rows exist.
      return new LayoutSettingsBinding((LinearLayoutCompat) rootView, viewAbout, viewLanguage,
          viewPerApp, viewPolicy, viewShare, viewTerms);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
