/*
 * Binds the activity_main layout, whose root is a DrawerLayout, to a nested settings binding and a
 * MainPage view. inflate builds the tree and calls bind. bind reuses the root itself as
 * drawerLayout, looks up layoutSettings and mainPage in that order, and returns a binding only if
 * both exist. Otherwise it throws, naming the missing ID.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.proxy.app.R;
import com.elrinix.proxy.app.ui.view.MainPage;

// region Class Definition
public final class ActivityMainBinding implements ViewBinding {
   @NonNull private final DrawerLayout rootView;

   /**
    * The same object as rootView. bind assigns the cast root to both fields, so the drawer is
    * reachable either as this field or through getRoot.
    */
   @NonNull public final DrawerLayout drawerLayout;

   /**
    * A nested binding built from the layoutSettings view, not the view itself.
    */
   @NonNull public final LayoutSettingsBinding layoutSettings;

   @NonNull public final MainPage mainPage;

   private ActivityMainBinding(@NonNull final DrawerLayout rootView,
       @NonNull final DrawerLayout drawerLayout,
       @NonNull final LayoutSettingsBinding layoutSettings, @NonNull final MainPage mainPage) {
      this.rootView = rootView;
      this.drawerLayout = drawerLayout;
      this.layoutSettings = layoutSettings;
      this.mainPage = mainPage;
   }
   // endregion

   // region Binding Methods
   @Override
   @NonNull
   public DrawerLayout getRoot() {
      return rootView;
   }
   // endregion

   // region Inflation Methods
   @NonNull
   public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater,
       @Nullable final ViewGroup parent, final boolean attachToParent) {
      final View root = inflater.inflate(R.layout.activity_main, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   @NonNull
   public static ActivityMainBinding bind(@NonNull final View rootView) {
      // On a missing view, breaks out with id holding that view's ID.
      int id;
      missingId: {
        // The root is taken as the drawer directly, not looked up, so it can never be reported as
        // missing. A root that is not a DrawerLayout throws a ClassCastException before any child
        // lookup.
        final DrawerLayout drawerLayout = (DrawerLayout) rootView;

        id = R.id.layoutSettings;
        View layoutSettings = ViewBindings.findChildViewById(rootView, id);
        if (layoutSettings == null) {
          break missingId;
        }
        // The nested bind runs before mainPage is looked up. A missing layoutSettings view breaks
        // out before that bind is ever called.
        LayoutSettingsBinding binding_layoutSettings = LayoutSettingsBinding.bind(layoutSettings);

        id = R.id.mainPage;
        MainPage mainPage = ViewBindings.findChildViewById(rootView, id);
        if (mainPage == null) {
          break missingId;
        }

        // Casts the root a second time for the rootView argument. Both the first and second
        // arguments are the same DrawerLayout instance.
        return new ActivityMainBinding((DrawerLayout) rootView, drawerLayout, binding_layoutSettings,
            mainPage);
      }
      // Maps the remembered ID to its resource name for the exception text.
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
   // endregion
}
