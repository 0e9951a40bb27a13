/*
 * Binds the activity_connecting layout to four typed children and its RelativeLayout root. inflate
 * creates the tree and hands its root to bind. bind looks up connectView, connectingStageView,
 * ivNode and tvCurrentNode in that order, and returns a binding only when all four are found.
 * Otherwise it throws a NullPointerException that names the first missing ID.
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
import com.elrinix.proxy.app.ui.view.ConnectingStageView;
import com.elrinix.proxy.app.ui.view.ConnectionStatusView;

// region Class Definition
public final class ActivityConnectingBinding implements ViewBinding {
   @NonNull private final RelativeLayout rootView;
   /**
    * A ConnectionStatusView from the app's ui.view package. The same type also appears in the
    * connect-result binding under the same ID.
    */
   @NonNull public final ConnectionStatusView connectView;
   /**
    * Another custom view class. The generic lookup in bind casts to this type, so a different
    * class in the layout throws a ClassCastException rather than the missing-view error.
    */
   @NonNull public final ConnectingStageView connectingStageView;
   @NonNull public final AppCompatImageView ivNode;
   @NonNull public final AppCompatTextView tvCurrentNode;
   private ActivityConnectingBinding(@NonNull final RelativeLayout rootView,
       @NonNull final ConnectionStatusView connectView,
       @NonNull final ConnectingStageView connectingStageView, @NonNull final AppCompatImageView ivNode,
       @NonNull final AppCompatTextView tvCurrentNode) {
      this.rootView = rootView;
      this.connectView = connectView;
      this.connectingStageView = connectingStageView;
      this.ivNode = ivNode;
      this.tvCurrentNode = tvCurrentNode;
   }
   // endregion

   // region Binding Methods
   @Override
   @NonNull
   public RelativeLayout getRoot() {
      return rootView;
   }
   // endregion

   // region Inflation Methods
   @NonNull
   public static ActivityConnectingBinding inflate(@NonNull final LayoutInflater inflater) {
      // Returns a detached root with no parent and no parent-derived layout params.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityConnectingBinding inflate(@NonNull final LayoutInflater inflater,
       @Nullable final ViewGroup parent, final boolean attachToParent) {
      // The inflater never attaches here. The code below does it by hand, so attachToParent true
      // needs a non-null parent.
      final View root = inflater.inflate(R.layout.activity_connecting, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   @NonNull
   public static ActivityConnectingBinding bind(@NonNull final View rootView) {
      // On a missing view, breaks out with id holding that view's ID.
      int id;
      // The ID variable is set before each lookup so that it still names the failing view when the
      // block breaks. Lookups after the first miss are skipped.
      missingId: {
        id = R.id.connectView;
        ConnectionStatusView connectView = ViewBindings.findChildViewById(rootView, id);
        if (connectView == null) {
          break missingId;
        }

        id = R.id.connectingStageView;
        ConnectingStageView connectingStageView = ViewBindings.findChildViewById(rootView, id);
        if (connectingStageView == null) {
          break missingId;
        }

        id = R.id.ivNode;
        AppCompatImageView ivNode = ViewBindings.findChildViewById(rootView, id);
        if (ivNode == null) {
          break missingId;
        }

        id = R.id.tvCurrentNode;
        AppCompatTextView tvCurrentNode = ViewBindings.findChildViewById(rootView, id);
        if (tvCurrentNode == null) {
          break missingId;
        }

        // The root is cast to RelativeLayout only after all four children are found. A root of
        // another type throws a ClassCastException here.
        return new ActivityConnectingBinding((RelativeLayout) rootView, connectView,
            connectingStageView, ivNode, tvCurrentNode);
      }
      // getResourceName maps the integer ID to its package:type/entry form for the exception text.
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
   // endregion
}
