/*
 * Binds the use-time layout, whose LinearLayoutCompat root holds btnAddTime and tvTime. inflate
 * inflates the resource and calls bind. bind looks up those two views, throws a
 * NullPointerException naming the first one absent, and otherwise builds the binding.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.proxy.app.R;

public final class LayoutUseTimeBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final AppCompatTextView btnAddTime;

  @NonNull
  public final AppCompatTextView tvTime;

  /**
   * Not a child view: bind fills it with the root itself, so viewTime and getRoot() refer to the
   * same object.
   */
  @NonNull
  public final LinearLayoutCompat viewTime;

  private LayoutUseTimeBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull AppCompatTextView btnAddTime, @NonNull AppCompatTextView tvTime,
      @NonNull LinearLayoutCompat viewTime) {
    this.rootView = rootView;
    this.btnAddTime = btnAddTime;
    this.tvTime = tvTime;
    this.viewTime = viewTime;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutUseTimeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutUseTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent that is given only shapes the root's layout params here. The root is attached below
    // when attachToParent is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.layout_use_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutUseTimeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnAddTime;
      AppCompatTextView btnAddTime = ViewBindings.findChildViewById(rootView, id);
      if (btnAddTime == null) {
        break missingId;
      }

      id = R.id.tvTime;
      AppCompatTextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // The root is cast once for viewTime and again for rootView. If it is not a
      // LinearLayoutCompat, this line throws ClassCastException after both child lookups have
      // passed.
      LinearLayoutCompat viewTime = (LinearLayoutCompat) rootView;

      return new LayoutUseTimeBinding((LinearLayoutCompat) rootView, btnAddTime, tvTime, viewTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
