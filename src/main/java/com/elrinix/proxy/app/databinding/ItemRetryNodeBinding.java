/*
 * Inflates the item_retry_node layout and holds its RelativeLayout root with one image view and
 * four text views. inflate creates the view tree and hands it to bind, which finds each child by
 * ID in a fixed order and throws at the first one missing. Only a fully resolved set of children
 * reaches the private constructor, so every public field is non-null once an instance exists.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.proxy.app.R;

public final class ItemRetryNodeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView ivFlag;

  @NonNull
  public final AppCompatTextView tvConnect;

  @NonNull
  public final AppCompatTextView tvFastest;

  @NonNull
  public final AppCompatTextView tvNodeDelay;

  @NonNull
  public final AppCompatTextView tvNodeName;

  private ItemRetryNodeBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView ivFlag, @NonNull AppCompatTextView tvConnect,
      @NonNull AppCompatTextView tvFastest, @NonNull AppCompatTextView tvNodeDelay,
      @NonNull AppCompatTextView tvNodeName) {
    // Stores the views bind has already resolved; there is no other way in, because the
    // constructor is private.
    this.rootView = rootView;
    this.ivFlag = ivFlag;
    this.tvConnect = tvConnect;
    this.tvFastest = tvFastest;
    this.tvNodeDelay = tvNodeDelay;
    this.tvNodeName = tvNodeName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRetryNodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload that inflates with no parent and no attachment, leaving the caller to
    // attach the root later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRetryNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only to build LayoutParams for the root; attaching is done below, and it
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_retry_node, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRetryNodeBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the shared missing-view error on the first absent child.
    int id;
    // The labeled block lets all five lookups share one error path after it. If tvConnect and
    // tvNodeName are both missing, id stops at R.id.tvConnect, because lookups go ivFlag,
    // tvConnect, tvFastest, tvNodeDelay, then tvNodeName.
    missingId: {
      id = R.id.ivFlag;
      AppCompatImageView ivFlag = ViewBindings.findChildViewById(rootView, id);
      if (ivFlag == null) {
        break missingId;
      }

      id = R.id.tvConnect;
      AppCompatTextView tvConnect = ViewBindings.findChildViewById(rootView, id);
      if (tvConnect == null) {
        break missingId;
      }

      id = R.id.tvFastest;
      AppCompatTextView tvFastest = ViewBindings.findChildViewById(rootView, id);
      if (tvFastest == null) {
        break missingId;
      }

      id = R.id.tvNodeDelay;
      AppCompatTextView tvNodeDelay = ViewBindings.findChildViewById(rootView, id);
      if (tvNodeDelay == null) {
        break missingId;
      }

      id = R.id.tvNodeName;
      AppCompatTextView tvNodeName = ViewBindings.findChildViewById(rootView, id);
      if (tvNodeName == null) {
        break missingId;
      }

      // Casts the root to RelativeLayout, so bind works only on a view whose root has that type.
      return new ItemRetryNodeBinding((RelativeLayout) rootView, ivFlag, tvConnect, tvFastest,
          tvNodeDelay, tvNodeName);
    }
    // Reads the resource name for the id the block stopped on and puts it in the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
