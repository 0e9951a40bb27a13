/*
 * Inflates the item_per_app layout and holds its RelativeLayout root, an icon, a check image
 * inside a FrameLayout, a name text view and a divider. Both inflate overloads route through bind,
 * which checks all five children by ID and only then calls the private constructor. Since the
 * constructor is private, every instance comes from bind with all fields non-null.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.elrinix.proxy.app.R;

public final class ItemPerAppBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatImageView ivCheck;

  @NonNull
  public final ShapeableImageView ivIcon;

  @NonNull
  public final FrameLayout layoutCheck;

  @NonNull
  public final AppCompatTextView tvName;

  private ItemPerAppBinding(@NonNull RelativeLayout rootView, @NonNull View divider,
      @NonNull AppCompatImageView ivCheck, @NonNull ShapeableImageView ivIcon,
      @NonNull FrameLayout layoutCheck, @NonNull AppCompatTextView tvName) {
    this.rootView = rootView;
    this.divider = divider;
    this.ivCheck = ivCheck;
    this.ivIcon = ivIcon;
    this.layoutCheck = layoutCheck;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPerAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPerAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching so the root gets parent-appropriate LayoutParams.
    // It is then added by hand when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_per_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPerAppBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the shared missing-view error on the first absent child.
    int id;
    // Lookups run in field order: divider, ivCheck, ivIcon, layoutCheck, tvName. The first one
    // that returns null decides which ID the error reports.
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.ivCheck;
      AppCompatImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ShapeableImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.layoutCheck;
      FrameLayout layoutCheck = ViewBindings.findChildViewById(rootView, id);
      if (layoutCheck == null) {
        break missingId;
      }

      id = R.id.tvName;
      AppCompatTextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException after all
      // lookups have succeeded.
      return new ItemPerAppBinding((RelativeLayout) rootView, divider, ivCheck, ivIcon, layoutCheck,
          tvName);
    }
    // Builds the exception text from the resource name of the failed id, for example the full name
    // of R.id.ivIcon when only the icon is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
