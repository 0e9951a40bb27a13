/*
 * Binds the activity_location layout, a FrameLayout root holding a nested section binding, a
 * ViewPager2, a ListStateContainerView and a SwipeRefreshLayout. inflate creates the tree and
 * calls bind. bind finds each child in order, wraps the included section view in its own binding,
 * and returns a binding only when all four are present. Otherwise it throws, naming the first
 * missing ID.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.elrinix.proxy.app.R;
import com.elrinix.proxy.app.widgets.ListStateContainerView;

// region Class Definition
public final class ActivityLocationBinding implements ViewBinding {
   @NonNull private final FrameLayout rootView;

   /**
    * Holds a whole nested binding, not a single view. Its children are reached through this
    * object, and it is built by ItemLocationSectionBinding.bind during this class's bind.
    */
   @NonNull public final ItemLocationSectionBinding locationTabs;

   @NonNull public final ViewPager2 pager;

   /**
    * A widget from the app's own widgets package, found by the same typed lookup as the library
    * views.
    */
   @NonNull public final ListStateContainerView scvServer;

   @NonNull public final SwipeRefreshLayout srServer;

   private ActivityLocationBinding(@NonNull final FrameLayout rootView,
       @NonNull final ItemLocationSectionBinding locationTabs, @NonNull final ViewPager2 pager,
       @NonNull final ListStateContainerView scvServer,
       @NonNull final SwipeRefreshLayout srServer) {
      this.rootView = rootView;
      this.locationTabs = locationTabs;
      this.pager = pager;
      this.scvServer = scvServer;
      this.srServer = srServer;
   }
   // endregion

   // region Binding Methods
   @Override
   @NonNull
   public FrameLayout getRoot() {
      return rootView;
   }
   // endregion

   // region Inflation Methods
   @NonNull
   public static ActivityLocationBinding inflate(@NonNull final LayoutInflater inflater) {
      // Returns a detached root with no parent layout params.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityLocationBinding inflate(@NonNull final LayoutInflater inflater,
       @Nullable final ViewGroup parent, final boolean attachToParent) {
      // Passing the parent without attaching gives the root that parent's layout params. The
      // addView below needs a non-null parent when attachToParent is true.
      final View root = inflater.inflate(R.layout.activity_location, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   @NonNull
   public static ActivityLocationBinding bind(@NonNull final View rootView) {
      // On a missing view, breaks out with id holding that view's ID.
      int id;
      missingId: {
        // The layout IDs here use underscores, such as location_tabs and scv_server, while the
        // fields use camel case. When renaming, the R.id constant and the field must be changed
        // separately.
        id = R.id.location_tabs;
        // Kept as a plain View because the included layout is handed whole to the nested binding
        // on the next step, not used directly.
        View locationTabs = ViewBindings.findChildViewById(rootView, id);
        if (locationTabs == null) {
          break missingId;
        }
        // The nested bind runs before the pager lookup. A missing location_tabs view breaks out
        // first and reports its own ID, and the nested binding is never attempted.
        ItemLocationSectionBinding binding_locationTabs = ItemLocationSectionBinding.bind(locationTabs);

        id = R.id.pager;
        ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
        if (pager == null) {
          break missingId;
        }

        id = R.id.scv_server;
        ListStateContainerView scvServer = ViewBindings.findChildViewById(rootView, id);
        if (scvServer == null) {
          break missingId;
        }

        id = R.id.sr_server;
        SwipeRefreshLayout srServer = ViewBindings.findChildViewById(rootView, id);
        if (srServer == null) {
          break missingId;
        }

        // The root is cast to FrameLayout only after every child and the nested binding were
        // obtained.
        return new ActivityLocationBinding((FrameLayout) rootView, binding_locationTabs, pager,
            scvServer, srServer);
      }
      // Converts the failing ID to its resource name for the message.
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
   // endregion
}
