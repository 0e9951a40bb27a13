/*
 * Wraps the activity_about layout in a typed holder. inflate builds the view tree and passes its
 * root to bind. bind finds each required child by ID and either returns a binding that holds all
 * of them or throws, naming the first ID it could not find. Instances come only from bind through
 * the private constructor, so every public field is non-null once a caller has a binding.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.proxy.app.R;

// region Class Definition
public final class ActivityAboutBinding implements ViewBinding {
   /**
    * Private and exposed only through getRoot. bind casts the root to RelativeLayout, so a layout
    * whose root is another view type fails there with a ClassCastException.
    */
   @NonNull private final RelativeLayout rootView;
   @NonNull public final AppCompatImageView ivLogo;
   @NonNull public final TextView tvAppName;
   @NonNull public final TextView tvVersion;
   @NonNull public final LinearLayoutCompat viewCenter;
   private ActivityAboutBinding(@NonNull final RelativeLayout rootView,
       @NonNull final AppCompatImageView ivLogo, @NonNull final TextView tvAppName,
       @NonNull final TextView tvVersion, @NonNull final LinearLayoutCompat viewCenter) {
      this.rootView = rootView;
      this.ivLogo = ivLogo;
      this.tvAppName = tvAppName;
      this.tvVersion = tvVersion;
      this.viewCenter = viewCenter;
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
   public static ActivityAboutBinding inflate(@NonNull final LayoutInflater inflater) {
      // Passes no parent and no attach, so the root is returned detached and gets no layout params
      // from a parent.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityAboutBinding inflate(@NonNull final LayoutInflater inflater,
       @Nullable final ViewGroup parent, final boolean attachToParent) {
      // The inflater is always told not to attach. Attaching is done by hand below, so a null
      // parent with attachToParent true fails at addView.
      final View root = inflater.inflate(R.layout.activity_about, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      // bind runs on the new root even when it was just attached, so a missing child throws after
      // the root is already in the parent.
      return bind(root);
   }

   @NonNull
   public static ActivityAboutBinding bind(@NonNull final View rootView) {
      // On a missing view, breaks out with id holding that view's ID.
      int id;
      // The lookups run in a fixed order and the first miss leaves this block. If ivLogo is found
      // but tvAppName is not, id still holds R.id.tvAppName at the break, and the message names
      // tvAppName even if later views are also missing.
      missingId: {
        id = R.id.ivLogo;
        // findChildViewById is generic, so the result is cast to the declared local type. A view
        // with this ID but another class fails here with a ClassCastException, not with the
        // missing-view error.
        AppCompatImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
        if (ivLogo == null) {
          break missingId;
        }

        id = R.id.tvAppName;
        TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
        if (tvAppName == null) {
          break missingId;
        }

        id = R.id.tvVersion;
        TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
        if (tvVersion == null) {
          break missingId;
        }

        id = R.id.viewCenter;
        LinearLayoutCompat viewCenter = ViewBindings.findChildViewById(rootView, id);
        if (viewCenter == null) {
          break missingId;
        }

        return new ActivityAboutBinding((RelativeLayout) rootView, ivLogo, tvAppName, tvVersion,
            viewCenter);
      }
      // getResourceName turns the integer ID back into its package:type/entry name for the
      // message.
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
   // endregion
}
