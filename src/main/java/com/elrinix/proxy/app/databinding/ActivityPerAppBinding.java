/*
 * Holds the root RelativeLayout and the four required child views of activity_per_app; both
 * inflate overloads end in bind, which checks every view before building the holder, so a returned
 * binding has no null fields.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.proxy.app.R;

/**
 * Binds activity_per_app: the search field, the app list and its loading and empty states.
 */
public final class ActivityPerAppBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, and typed as RelativeLayout because bind casts the root to it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatEditText etSearch;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView rvApps;

  @NonNull
  public final AppCompatTextView tvEmpty;

  private ActivityPerAppBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatEditText etSearch, @NonNull ProgressBar progress,
      @NonNull RecyclerView rvApps, @NonNull AppCompatTextView tvEmpty) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.progress = progress;
    this.rvApps = rvApps;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPerAppBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes are not turned into LayoutParams, so the
    // caller must set them when adding the view.
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, or addView throws
   * NullPointerException.
   */
  @NonNull
  public static ActivityPerAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the parent only for building LayoutParams; attaching is left to the
    // addView below.
    View root = inflater.inflate(R.layout.activity_per_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPerAppBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The order is etSearch, progress, rvApps, tvEmpty, so when both progress and tvEmpty are
      // absent, the error names progress.
      id = R.id.etSearch;
      AppCompatEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rvApps;
      RecyclerView rvApps = ViewBindings.findChildViewById(rootView, id);
      if (rvApps == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      AppCompatTextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless rootView is a RelativeLayout.
      return new ActivityPerAppBinding((RelativeLayout) rootView, etSearch, progress, rvApps,
          tvEmpty);
    }
    // getResourceName gives the full name, e.g. com.elrinix.proxy.app:id/rvApps when the list is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown from bind, so both inflate overloads fail the same way on an incomplete layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
