/*
 * Gives typed access to the fragment_index layout: a LinearLayoutCompat root holding a
 * ConnectionStatusView and an AppCompatTextView. The inflate overloads produce the unattached root
 * and pass it to bind. bind finds both children by id, checking the status view first. If either
 * child is missing, no instance is built and the NullPointerException names the first absent id.
 * The root is cast to LinearLayoutCompat only after both lookups succeed.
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
import com.elrinix.proxy.app.ui.view.ConnectionStatusView;

/**
 * Binds fragment_index: the status badge and the text naming its state.
 */
public final class FragmentIndexBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final ConnectionStatusView connectionStatusView;

  @NonNull
  public final AppCompatTextView tvConnectionState;

  private FragmentIndexBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull ConnectionStatusView connectionStatusView,
      @NonNull AppCompatTextView tvConnectionState) {
    this.rootView = rootView;
    this.connectionStatusView = connectionStatusView;
    this.tvConnectionState = tvConnectionState;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIndexBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, or addView throws
   * NullPointerException.
   */
  @NonNull
  public static FragmentIndexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. Attaching is done by addView, so the value
    // handed to bind is always the fragment_index root and never the parent.
    View root = inflater.inflate(R.layout.fragment_index, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIndexBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.connectionStatusView;
      ConnectionStatusView connectionStatusView = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusView == null) {
        break missingId;
      }

      id = R.id.tvConnectionState;
      AppCompatTextView tvConnectionState = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionState == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless rootView is a LinearLayoutCompat.
      return new FragmentIndexBinding((LinearLayoutCompat) rootView, connectionStatusView,
          tvConnectionState);
    }
    // If both views are missing, the message names connectionStatusView, because its lookup comes
    // first and breaks out before tvConnectionState is tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
