/*
 * Holds typed references to the fourteen child views of the view_source_native layout, whose root
 * is a NativeAdView from the ads library. Callers either inflate the layout through one of the two
 * inflate methods or pass an already inflated root to bind. Both routes end in bind, which looks
 * up every child by ID in a fixed order and only then builds the object through the private
 * constructor. If any child is absent, no binding is created and a NullPointerException names the
 * first missing ID. All fields are final, so a binding keeps the views found at bind time.
 */
package com.elrinix.linkapi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.linkapi.R;
import com.elrinix.linkapi.ads.yandex.GoxApiRatingView;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAdView;

public final class ViewSourceNativeBinding implements ViewBinding {
  /**
   * Typed as NativeAdView rather than View because bind casts the passed root to that class, and
   * getRoot returns it unchanged.
   */
  @NonNull
  private final NativeAdView rootView;

  @NonNull
  public final AppCompatTextView age;

  @NonNull
  public final AppCompatTextView body;

  @NonNull
  public final AppCompatButton callToAction;

  @NonNull
  public final AppCompatTextView domain;

  @NonNull
  public final AppCompatImageView favicon;

  @NonNull
  public final AppCompatImageView feedback;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final MediaView media;

  @NonNull
  public final AppCompatTextView price;

  @NonNull
  public final GoxApiRatingView rating;

  @NonNull
  public final AppCompatTextView reviewCount;

  @NonNull
  public final AppCompatTextView sponsored;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final AppCompatTextView warning;

  /**
   * Private, so instances come only from bind, which has already checked that every view argument
   * is non-null before calling it.
   */
  private ViewSourceNativeBinding(@NonNull NativeAdView rootView, @NonNull AppCompatTextView age,
      @NonNull AppCompatTextView body, @NonNull AppCompatButton callToAction,
      @NonNull AppCompatTextView domain, @NonNull AppCompatImageView favicon,
      @NonNull AppCompatImageView feedback, @NonNull AppCompatImageView icon,
      @NonNull MediaView media, @NonNull AppCompatTextView price, @NonNull GoxApiRatingView rating,
      @NonNull AppCompatTextView reviewCount, @NonNull AppCompatTextView sponsored,
      @NonNull AppCompatTextView title, @NonNull AppCompatTextView warning) {
    this.rootView = rootView;
    this.age = age;
    this.body = body;
    this.callToAction = callToAction;
    this.domain = domain;
    this.favicon = favicon;
    this.feedback = feedback;
    this.icon = icon;
    this.media = media;
    this.price = price;
    this.rating = rating;
    this.reviewCount = reviewCount;
    this.sponsored = sponsored;
    this.title = title;
    this.warning = warning;
  }

  /**
   * Narrows the ViewBinding return type to NativeAdView, so callers can use the ad view without a
   * cast.
   */
  @Override
  @NonNull
  public NativeAdView getRoot() {
    return rootView;
  }

  /**
   * Form with no parent: the root is created unattached and gets no parent-supplied layout params.
   */
  @NonNull
  public static ViewSourceNativeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, since addView is called on
   * it.
   */
  @NonNull
  public static ViewSourceNativeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false even when a parent is given lets the parent supply layout
    // params while the call still returns the layout's own root. With true, the parent would be
    // returned and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.view_source_native, parent, false);
    // Attaching after inflation adds the root as the last child of parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Precondition: rootView must be a NativeAdView, or the cast before construction throws
   * ClassCastException. It must also contain a view for each of the fourteen IDs below.
   */
  @NonNull
  public static ViewSourceNativeBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup jump straight to the error path while id still
    // holds the ID that failed. Reaching the end of the block means every lookup succeeded.
    missingId: {
      // Lookups run in this fixed order, so the error reports only the first missing view. For
      // example, if age and body are found but call_to_action is not, id is R.id.call_to_action
      // when the block is left, and the later IDs are never checked.
      id = R.id.age;
      AppCompatTextView age = ViewBindings.findChildViewById(rootView, id);
      if (age == null) {
        break missingId;
      }

      id = R.id.body;
      AppCompatTextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.call_to_action;
      AppCompatButton callToAction = ViewBindings.findChildViewById(rootView, id);
      if (callToAction == null) {
        break missingId;
      }

      id = R.id.domain;
      AppCompatTextView domain = ViewBindings.findChildViewById(rootView, id);
      if (domain == null) {
        break missingId;
      }

      id = R.id.favicon;
      AppCompatImageView favicon = ViewBindings.findChildViewById(rootView, id);
      if (favicon == null) {
        break missingId;
      }

      id = R.id.feedback;
      AppCompatImageView feedback = ViewBindings.findChildViewById(rootView, id);
      if (feedback == null) {
        break missingId;
      }

      id = R.id.icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.media;
      MediaView media = ViewBindings.findChildViewById(rootView, id);
      if (media == null) {
        break missingId;
      }

      id = R.id.price;
      AppCompatTextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.rating;
      GoxApiRatingView rating = ViewBindings.findChildViewById(rootView, id);
      if (rating == null) {
        break missingId;
      }

      id = R.id.review_count;
      AppCompatTextView reviewCount = ViewBindings.findChildViewById(rootView, id);
      if (reviewCount == null) {
        break missingId;
      }

      id = R.id.sponsored;
      AppCompatTextView sponsored = ViewBindings.findChildViewById(rootView, id);
      if (sponsored == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.warning;
      AppCompatTextView warning = ViewBindings.findChildViewById(rootView, id);
      if (warning == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned non-null, which is what makes the
      // constructor's @NonNull parameters hold.
      return new ViewSourceNativeBinding((NativeAdView) rootView, age, body, callToAction, domain,
          favicon, feedback, icon, media, price, rating, reviewCount, sponsored, title, warning);
    }
    // Turns the numeric ID into its full resource name, so the message names the view instead of
    // showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
