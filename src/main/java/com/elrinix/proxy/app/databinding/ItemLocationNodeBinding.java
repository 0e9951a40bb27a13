/*
 * Inflates the item_location_node layout and holds typed references to its RelativeLayout root and
 * eight child views. Both inflate overloads end in bind, which finds every child by ID and builds
 * the instance through the private constructor. A binding therefore exists only when all eight
 * views were found. Callers read the public final fields directly, and nothing changes after
 * construction.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.proxy.app.R;

public final class ItemLocationNodeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView ivFavorite;

  @NonNull
  public final AppCompatImageView ivFlag;

  @NonNull
  public final AppCompatImageView ivStatus;

  @NonNull
  public final LinearLayout layoutNodeText;

  @NonNull
  public final AppCompatTextView tvBadge;

  @NonNull
  public final AppCompatTextView tvDelay;

  @NonNull
  public final AppCompatTextView tvNodeName;

  @NonNull
  public final AppCompatTextView tvServerId;

  private ItemLocationNodeBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView ivFavorite, @NonNull AppCompatImageView ivFlag,
      @NonNull AppCompatImageView ivStatus, @NonNull LinearLayout layoutNodeText,
      @NonNull AppCompatTextView tvBadge, @NonNull AppCompatTextView tvDelay,
      @NonNull AppCompatTextView tvNodeName, @NonNull AppCompatTextView tvServerId) {
    this.rootView = rootView;
    this.ivFavorite = ivFavorite;
    this.ivFlag = ivFlag;
    this.ivStatus = ivStatus;
    this.layoutNodeText = layoutNodeText;
    this.tvBadge = tvBadge;
    this.tvDelay = tvDelay;
    this.tvNodeName = tvNodeName;
    this.tvServerId = tvServerId;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocationNodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container LayoutParams until whoever adds it to
    // a parent supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLocationNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while never attaching lets the inflater build LayoutParams suited to parent;
    // attaching happens separately below. When attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_location_node, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocationNodeBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the shared missing-view error on the first absent child.
    int id;
    // Reaching the end of this labeled block returns a binding, and any break leaves id set to the
    // view that was missing. For example, if tvBadge is absent, id equals R.id.tvBadge when the
    // block exits, and the message names that resource.
    missingId: {
      id = R.id.ivFavorite;
      AppCompatImageView ivFavorite = ViewBindings.findChildViewById(rootView, id);
      if (ivFavorite == null) {
        break missingId;
      }

      id = R.id.ivFlag;
      AppCompatImageView ivFlag = ViewBindings.findChildViewById(rootView, id);
      if (ivFlag == null) {
        break missingId;
      }

      id = R.id.ivStatus;
      AppCompatImageView ivStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivStatus == null) {
        break missingId;
      }

      id = R.id.layoutNodeText;
      LinearLayout layoutNodeText = ViewBindings.findChildViewById(rootView, id);
      if (layoutNodeText == null) {
        break missingId;
      }

      id = R.id.tvBadge;
      AppCompatTextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tvDelay;
      AppCompatTextView tvDelay = ViewBindings.findChildViewById(rootView, id);
      if (tvDelay == null) {
        break missingId;
      }

      id = R.id.tvNodeName;
      AppCompatTextView tvNodeName = ViewBindings.findChildViewById(rootView, id);
      if (tvNodeName == null) {
        break missingId;
      }

      id = R.id.tvServerId;
      AppCompatTextView tvServerId = ViewBindings.findChildViewById(rootView, id);
      if (tvServerId == null) {
        break missingId;
      }

      // Casts the root to RelativeLayout. A view whose root is another type fails here with
      // ClassCastException, even when all eight IDs are present.
      return new ItemLocationNodeBinding((RelativeLayout) rootView, ivFavorite, ivFlag, ivStatus,
          layoutNodeText, tvBadge, tvDelay, tvNodeName, tvServerId);
    }
    // Turns the numeric id into its full resource name so the exception names the missing view in
    // readable form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
