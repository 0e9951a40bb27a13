/*
 * Inflates the item_location_section layout and holds its LinearLayout root and two text views,
 * tabNodes1 and tabNodes2. Both inflate overloads go through bind, which finds both children by ID
 * before the private constructor runs. If either child is absent, bind throws instead of returning
 * a partial binding.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.proxy.app.R;

public final class ItemLocationSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView tabNodes1;

  @NonNull
  public final AppCompatTextView tabNodes2;

  private ItemLocationSectionBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView tabNodes1, @NonNull AppCompatTextView tabNodes2) {
    // Fields are assigned once here, and bind is the only caller, so each one is non-null for the
    // life of the binding.
    this.rootView = rootView;
    this.tabNodes1 = tabNodes1;
    this.tabNodes2 = tabNodes2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocationSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLocationSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses parent only for LayoutParams; the root is added by hand afterwards, and that step
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_location_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocationSectionBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the shared missing-view error on the first absent child.
    int id;
    // tabNodes1 is checked first. If both tabs are absent, the error names tabNodes1.
    missingId: {
      id = R.id.tabNodes1;
      AppCompatTextView tabNodes1 = ViewBindings.findChildViewById(rootView, id);
      if (tabNodes1 == null) {
        break missingId;
      }

      id = R.id.tabNodes2;
      AppCompatTextView tabNodes2 = ViewBindings.findChildViewById(rootView, id);
      if (tabNodes2 == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root, so bind must be given a view from this layout, not
      // some view that merely contains these IDs.
      return new ItemLocationSectionBinding((LinearLayout) rootView, tabNodes1, tabNodes2);
    }
    // id still holds the last ID tried, which is the one that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
