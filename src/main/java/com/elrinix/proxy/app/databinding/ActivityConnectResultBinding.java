/*
 * Binds the activity_connect_result layout to sixteen typed child references plus its
 * RelativeLayout root. inflate builds the tree, optionally adds it to a parent, and delegates to
 * bind. bind looks up each child in a fixed order and returns a complete binding only if all
 * sixteen exist; otherwise it throws, naming the first missing ID. Callers get direct field access
 * to every view without repeated lookups, and no field can be null.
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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.proxy.app.R;
import com.elrinix.proxy.app.ui.view.ConnectionStatusView;

// region Class Definition
public final class ActivityConnectResultBinding implements ViewBinding {
   /**
    * Private and reached only through getRoot. Its RelativeLayout type must match the root of the
    * layout, because bind casts to it.
    */
   @NonNull private final RelativeLayout rootView;
   /**
    * A custom view class from the app's own ui.view package. It is found by the same generic
    * lookup as the platform widgets, so its class in the layout must match this type or the
    * assignment in bind throws a ClassCastException.
    */
   @NonNull public final ConnectionStatusView connectView;
   @NonNull public final AppCompatImageView ivNode;
   /**
    * Only the RecyclerView itself is captured here. bind sets no adapter or layout manager, so
    * anything that shows items must be configured by the caller.
    */
   @NonNull public final RecyclerView rvRetryNodes;
   /**
    * Ten of these fields share the AppCompatTextView type. Their order in the constructor and in
    * the call in bind must stay matched, because swapping two of them compiles without error and
    * silently binds the wrong views.
    */
   @NonNull public final AppCompatTextView tvConnectResult;
   @NonNull public final AppCompatTextView tvCurrentNode;
   @NonNull public final AppCompatTextView tvFailReason;
   @NonNull public final AppCompatTextView tvNodeDelay;
   @NonNull public final AppCompatTextView tvNodeHost;
   @NonNull public final AppCompatTextView tvNodeIp;
   @NonNull public final AppCompatTextView tvNodeLocation;
   @NonNull public final AppCompatTextView tvNodePort;
   @NonNull public final AppCompatTextView tvNodeServerId;
   @NonNull public final AppCompatTextView tvNodeType;
   /**
    * viewNodeInfo and viewRetryNodes below are both LinearLayoutCompat, so the same argument-order
    * hazard applies to them.
    */
   @NonNull public final FrameLayout viewNative;
   @NonNull public final LinearLayoutCompat viewNodeInfo;
   @NonNull public final LinearLayoutCompat viewRetryNodes;
   /**
    * Private so that bind is the only way to build a binding, which keeps the rule that every
    * field holds a view found in the root's tree.
    */
   private ActivityConnectResultBinding(@NonNull final RelativeLayout rootView,
       @NonNull final ConnectionStatusView connectView, @NonNull final AppCompatImageView ivNode,
       @NonNull final RecyclerView rvRetryNodes, @NonNull final AppCompatTextView tvConnectResult,
       @NonNull final AppCompatTextView tvCurrentNode,
       @NonNull final AppCompatTextView tvFailReason, @NonNull final AppCompatTextView tvNodeDelay,
       @NonNull final AppCompatTextView tvNodeHost, @NonNull final AppCompatTextView tvNodeIp,
       @NonNull final AppCompatTextView tvNodeLocation,
       @NonNull final AppCompatTextView tvNodePort,
       @NonNull final AppCompatTextView tvNodeServerId,
       @NonNull final AppCompatTextView tvNodeType, @NonNull final FrameLayout viewNative,
       @NonNull final LinearLayoutCompat viewNodeInfo,
       @NonNull final LinearLayoutCompat viewRetryNodes) {
      this.rootView = rootView;
      this.connectView = connectView;
      this.ivNode = ivNode;
      this.rvRetryNodes = rvRetryNodes;
      this.tvConnectResult = tvConnectResult;
      this.tvCurrentNode = tvCurrentNode;
      this.tvFailReason = tvFailReason;
      this.tvNodeDelay = tvNodeDelay;
      this.tvNodeHost = tvNodeHost;
      this.tvNodeIp = tvNodeIp;
      this.tvNodeLocation = tvNodeLocation;
      this.tvNodePort = tvNodePort;
      this.tvNodeServerId = tvNodeServerId;
      this.tvNodeType = tvNodeType;
      this.viewNative = viewNative;
      this.viewNodeInfo = viewNodeInfo;
      this.viewRetryNodes = viewRetryNodes;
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
   public static ActivityConnectResultBinding inflate(@NonNull final LayoutInflater inflater) {
      // Delegates with a null parent and no attach, which yields a detached root without
      // parent-derived layout params.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityConnectResultBinding inflate(@NonNull final LayoutInflater inflater,
       @Nullable final ViewGroup parent, final boolean attachToParent) {
      // Passing the parent while telling the inflater not to attach lets the root get layout
      // params from that parent. The addView below then attaches it, and needs a non-null parent
      // whenever attachToParent is true.
      final View root = inflater.inflate(R.layout.activity_connect_result, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   @NonNull
   public static ActivityConnectResultBinding bind(@NonNull final View rootView) {
      // On a missing view, breaks out with id holding that view's ID.
      int id;
      // Sixteen lookups run in declaration order, each overwriting id first. The first null breaks
      // out with id naming that view. For example, if everything before tvNodeHost exists and
      // tvNodeHost does not, the lookups for tvNodeIp and later are never reached.
      missingId: {
        id = R.id.connectView;
        ConnectionStatusView connectView = ViewBindings.findChildViewById(rootView, id);
        if (connectView == null) {
          break missingId;
        }

        id = R.id.ivNode;
        AppCompatImageView ivNode = ViewBindings.findChildViewById(rootView, id);
        if (ivNode == null) {
          break missingId;
        }

        id = R.id.rvRetryNodes;
        RecyclerView rvRetryNodes = ViewBindings.findChildViewById(rootView, id);
        if (rvRetryNodes == null) {
          break missingId;
        }

        id = R.id.tvConnectResult;
        AppCompatTextView tvConnectResult = ViewBindings.findChildViewById(rootView, id);
        if (tvConnectResult == null) {
          break missingId;
        }

        id = R.id.tvCurrentNode;
        AppCompatTextView tvCurrentNode = ViewBindings.findChildViewById(rootView, id);
        if (tvCurrentNode == null) {
          break missingId;
        }

        id = R.id.tvFailReason;
        AppCompatTextView tvFailReason = ViewBindings.findChildViewById(rootView, id);
        if (tvFailReason == null) {
          break missingId;
        }

        id = R.id.tvNodeDelay;
        AppCompatTextView tvNodeDelay = ViewBindings.findChildViewById(rootView, id);
        if (tvNodeDelay == null) {
          break missingId;
        }

        id = R.id.tvNodeHost;
        AppCompatTextView tvNodeHost = ViewBindings.findChildViewById(rootView, id);
        if (tvNodeHost == null) {
          break missingId;
        }

        id = R.id.tvNodeIp;
        AppCompatTextView tvNodeIp = ViewBindings.findChildViewById(rootView, id);
        if (tvNodeIp == null) {
          break missingId;
        }

        id = R.id.tvNodeLocation;
        AppCompatTextView tvNodeLocation = ViewBindings.findChildViewById(rootView, id);
        if (tvNodeLocation == null) {
          break missingId;
        }

        id = R.id.tvNodePort;
        AppCompatTextView tvNodePort = ViewBindings.findChildViewById(rootView, id);
        if (tvNodePort == null) {
          break missingId;
        }

        id = R.id.tvNodeServerId;
        AppCompatTextView tvNodeServerId = ViewBindings.findChildViewById(rootView, id);
        if (tvNodeServerId == null) {
          break missingId;
        }

        id = R.id.tvNodeType;
        AppCompatTextView tvNodeType = ViewBindings.findChildViewById(rootView, id);
        if (tvNodeType == null) {
          break missingId;
        }

        id = R.id.viewNative;
        FrameLayout viewNative = ViewBindings.findChildViewById(rootView, id);
        if (viewNative == null) {
          break missingId;
        }

        id = R.id.viewNodeInfo;
        LinearLayoutCompat viewNodeInfo = ViewBindings.findChildViewById(rootView, id);
        if (viewNodeInfo == null) {
          break missingId;
        }

        id = R.id.viewRetryNodes;
        LinearLayoutCompat viewRetryNodes = ViewBindings.findChildViewById(rootView, id);
        if (viewRetryNodes == null) {
          break missingId;
        }

        // Reached only when all sixteen lookups succeeded. The root cast to RelativeLayout happens
        // here, after the child checks, so a wrong root type surfaces only once every child is
        // present.
        return new ActivityConnectResultBinding((RelativeLayout) rootView, connectView, ivNode,
            rvRetryNodes, tvConnectResult, tvCurrentNode, tvFailReason, tvNodeDelay, tvNodeHost,
            tvNodeIp, tvNodeLocation, tvNodePort, tvNodeServerId, tvNodeType, viewNative,
            viewNodeInfo, viewRetryNodes);
      }
      // Converts the remembered ID to its resource name, so the message reads as the layout's ID
      // rather than a raw integer.
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
   // endregion
}
