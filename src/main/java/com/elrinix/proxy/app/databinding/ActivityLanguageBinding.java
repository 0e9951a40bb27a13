/*
 * Binds the activity_language layout, whose root is a LinearLayoutCompat, to three parallel groups
 * of views. Each English, Persian and Russian entry has an image, a text view and a RelativeLayout
 * container. inflate creates the tree and calls bind. bind finds all nine children in a fixed
 * order and either returns a full binding or throws, naming the first ID it could not find. Every
 * public field is non-null on a returned binding.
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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.proxy.app.R;

// region Class Definition
public final class ActivityLanguageBinding implements ViewBinding {
   /**
    * Unlike the other screens here, the root type is LinearLayoutCompat. bind casts to that type,
    * so the layout's root must be one.
    */
   @NonNull private final LinearLayoutCompat rootView;
   /**
    * The three image fields share a type, as do the three text fields and the three container
    * fields. The constructor takes them in groups of three, so mixing up two arguments within a
    * group compiles fine but binds the wrong language's view.
    */
   @NonNull public final AppCompatImageView ivEnglish;
   @NonNull public final AppCompatImageView ivPersian;
   @NonNull public final AppCompatImageView ivRussian;
   @NonNull public final AppCompatTextView tvEnglish;
   @NonNull public final AppCompatTextView tvPersian;
   @NonNull public final AppCompatTextView tvRussian;
   /**
    * The containers are RelativeLayout children of the root. They are separate from rootView even
    * though RelativeLayout is the root type in other bindings.
    */
   @NonNull public final RelativeLayout viewEnglish;
   @NonNull public final RelativeLayout viewPersian;
   @NonNull public final RelativeLayout viewRussian;
   /**
    * Private, so bind is the only path that creates a binding. This keeps every field tied to a
    * view found under the same root.
    */
   private ActivityLanguageBinding(@NonNull final LinearLayoutCompat rootView,
       @NonNull final AppCompatImageView ivEnglish, @NonNull final AppCompatImageView ivPersian,
       @NonNull final AppCompatImageView ivRussian, @NonNull final AppCompatTextView tvEnglish,
       @NonNull final AppCompatTextView tvPersian, @NonNull final AppCompatTextView tvRussian,
       @NonNull final RelativeLayout viewEnglish, @NonNull final RelativeLayout viewPersian,
       @NonNull final RelativeLayout viewRussian) {
      this.rootView = rootView;
      this.ivEnglish = ivEnglish;
      this.ivPersian = ivPersian;
      this.ivRussian = ivRussian;
      this.tvEnglish = tvEnglish;
      this.tvPersian = tvPersian;
      this.tvRussian = tvRussian;
      this.viewEnglish = viewEnglish;
      this.viewPersian = viewPersian;
      this.viewRussian = viewRussian;
   }
   // endregion

   // region Binding Methods
   @Override
   @NonNull
   public LinearLayoutCompat getRoot() {
      return rootView;
   }
   // endregion

   // region Inflation Methods
   @NonNull
   public static ActivityLanguageBinding inflate(@NonNull final LayoutInflater inflater) {
      // Delegates with no parent and no attach, which returns a detached root.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityLanguageBinding inflate(@NonNull final LayoutInflater inflater,
       @Nullable final ViewGroup parent, final boolean attachToParent) {
      // The parent is passed only so the root gets matching layout params. Attachment is done by
      // hand below, and fails on a null parent if attachToParent is true.
      final View root = inflater.inflate(R.layout.activity_language, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   @NonNull
   public static ActivityLanguageBinding bind(@NonNull final View rootView) {
      // On a missing view, breaks out with id holding that view's ID.
      int id;
      // Looks up images first, then texts, then containers, and breaks at the first null. If
      // ivRussian is missing, id holds R.id.ivRussian at the break and none of the six later
      // lookups run.
      missingId: {
        id = R.id.ivEnglish;
        // findChildViewById returns the type expected by the assignment. A view with this ID but a
        // non-image class throws a ClassCastException here instead of reaching the missing-ID
        // path.
        AppCompatImageView ivEnglish = ViewBindings.findChildViewById(rootView, id);
        if (ivEnglish == null) {
          break missingId;
        }

        id = R.id.ivPersian;
        AppCompatImageView ivPersian = ViewBindings.findChildViewById(rootView, id);
        if (ivPersian == null) {
          break missingId;
        }

        id = R.id.ivRussian;
        AppCompatImageView ivRussian = ViewBindings.findChildViewById(rootView, id);
        if (ivRussian == null) {
          break missingId;
        }

        id = R.id.tvEnglish;
        AppCompatTextView tvEnglish = ViewBindings.findChildViewById(rootView, id);
        if (tvEnglish == null) {
          break missingId;
        }

        id = R.id.tvPersian;
        AppCompatTextView tvPersian = ViewBindings.findChildViewById(rootView, id);
        if (tvPersian == null) {
          break missingId;
        }

        id = R.id.tvRussian;
        AppCompatTextView tvRussian = ViewBindings.findChildViewById(rootView, id);
        if (tvRussian == null) {
          break missingId;
        }

        // The container lookups come last, so a missing container is reported only when all six
        // image and text views were found.
        id = R.id.viewEnglish;
        RelativeLayout viewEnglish = ViewBindings.findChildViewById(rootView, id);
        if (viewEnglish == null) {
          break missingId;
        }

        id = R.id.viewPersian;
        RelativeLayout viewPersian = ViewBindings.findChildViewById(rootView, id);
        if (viewPersian == null) {
          break missingId;
        }

        id = R.id.viewRussian;
        RelativeLayout viewRussian = ViewBindings.findChildViewById(rootView, id);
        if (viewRussian == null) {
          break missingId;
        }

        // The argument order here must mirror the constructor's parameter order within each group
        // of three. The root is cast to LinearLayoutCompat only after all nine lookups pass.
        return new ActivityLanguageBinding((LinearLayoutCompat) rootView, ivEnglish, ivPersian,
            ivRussian, tvEnglish, tvPersian, tvRussian, viewEnglish, viewPersian, viewRussian);
      }
      // Produces the ID's resource name for the message.
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
   // endregion
}
