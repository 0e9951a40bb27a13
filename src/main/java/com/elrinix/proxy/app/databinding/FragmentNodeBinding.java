/*
 * Wraps the fragment_node layout, whose root is a FrameLayout with no required children, so bind
 * only checks for null and casts the root. The inflate overloads inflate the layout unattached,
 * add it to the parent on request, and then call bind.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elrinix.proxy.app.R;

/**
 * Binds fragment_node, which has no required child views.
 */
public final class FragmentNodeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private FragmentNodeBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, or addView throws
   * NullPointerException.
   */
  @NonNull
  public static FragmentNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_node, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNodeBinding bind(@NonNull View rootView) {
    // Casting null to FrameLayout succeeds. Without this check, a null root would yield a binding
    // whose getRoot returns null. The check fails at once instead, with a message naming rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The root cast throws ClassCastException unless rootView is a FrameLayout.
    return new FragmentNodeBinding((FrameLayout) rootView);
  }
}
