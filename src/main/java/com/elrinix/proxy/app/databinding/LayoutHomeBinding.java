/*
 * Wraps the inflated home layout in typed references, one public final field per named view, so
 * callers can reach views without repeated lookups. A binding is built either through inflate,
 * which inflates the layout resource and hands its root to bind, or through bind directly on a
 * root that is already inflated. bind looks up each required view in a fixed order and stops at
 * the first one that is absent, throwing a NullPointerException that names that view's resource.
 * It calls the private constructor only when every view is found. The root is cast to FrameLayout
 * and is also exposed as rootPage, so both fields refer to one object.
 */
package com.elrinix.proxy.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinix.proxy.app.R;
import com.elrinix.proxy.app.ui.view.ConnectionStatusView;
import com.elrinix.proxy.app.ui.view.GoxLogoView;

/**
 * Instances exist only through bind, so every field below holds a view found in the same inflated
 * tree. The fields are final and set once, so binding a new tree means building a new object
 * rather than updating this one.
 */
public final class LayoutHomeBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed through getRoot. bind stores the same object
   * here and in rootPage.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView btnAddTime;

  @NonNull
  public final ConnectionStatusView connectionStatusView;

  @NonNull
  public final AppCompatImageView ivConnectivityAction;

  @NonNull
  public final AppCompatImageView ivNode;

  @NonNull
  public final AppCompatImageView ivNodeArrow;

  @NonNull
  public final AppCompatImageView ivServerArrow;

  @NonNull
  public final FrameLayout layoutCurrentDelay;

  @NonNull
  public final ProgressBar progressConnectivity;

  @NonNull
  public final ProgressBar progressCurrentDelay;

  /**
   * Not looked up by id: bind casts the root itself to FrameLayout and passes it here, so rootPage
   * and getRoot() are the same object for every instance.
   */
  @NonNull
  public final FrameLayout rootPage;

  @NonNull
  public final LinearLayout rowConnectivityTest;

  @NonNull
  public final LinearLayoutCompat rowSelectServer;

  /**
   * Typed as GoxLogoView, so the view with this id must be that class or a subclass. Otherwise the
   * assignment of findChildViewById's generic result in bind fails with a ClassCastException.
   */
  @NonNull
  public final GoxLogoView tvAppName;

  @NonNull
  public final AppCompatTextView tvConnectivityTest;

  @NonNull
  public final AppCompatTextView tvCurrentDelay;

  @NonNull
  public final AppCompatTextView tvCurrentNode;

  @NonNull
  public final AppCompatTextView tvDownloadSpeed;

  @NonNull
  public final AppCompatTextView tvTime;

  @NonNull
  public final AppCompatTextView tvUploadSpeed;

  @NonNull
  public final FrameLayout viewBanner;

  @NonNull
  public final NestedScrollView viewContent;

  @NonNull
  public final LinearLayoutCompat viewMainBottom;

  @NonNull
  public final RelativeLayout viewNode;

  @NonNull
  public final FrameLayout viewNodeBg;

  @NonNull
  public final RelativeLayout viewNodeName;

  @NonNull
  public final LinearLayout viewSessionTime;

  @NonNull
  public final LinearLayoutCompat viewSpeed;

  /**
   * Private so that bind is the only way in. It performs no checks of its own and relies on bind
   * having verified that every argument is non-null before calling it.
   */
  private LayoutHomeBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatTextView btnAddTime, @NonNull ConnectionStatusView connectionStatusView,
      @NonNull AppCompatImageView ivConnectivityAction, @NonNull AppCompatImageView ivNode,
      @NonNull AppCompatImageView ivNodeArrow, @NonNull AppCompatImageView ivServerArrow,
      @NonNull FrameLayout layoutCurrentDelay, @NonNull ProgressBar progressConnectivity,
      @NonNull ProgressBar progressCurrentDelay, @NonNull FrameLayout rootPage,
      @NonNull LinearLayout rowConnectivityTest, @NonNull LinearLayoutCompat rowSelectServer,
      @NonNull GoxLogoView tvAppName, @NonNull AppCompatTextView tvConnectivityTest,
      @NonNull AppCompatTextView tvCurrentDelay, @NonNull AppCompatTextView tvCurrentNode,
      @NonNull AppCompatTextView tvDownloadSpeed, @NonNull AppCompatTextView tvTime,
      @NonNull AppCompatTextView tvUploadSpeed, @NonNull FrameLayout viewBanner,
      @NonNull NestedScrollView viewContent, @NonNull LinearLayoutCompat viewMainBottom,
      @NonNull RelativeLayout viewNode, @NonNull FrameLayout viewNodeBg,
      @NonNull RelativeLayout viewNodeName, @NonNull LinearLayout viewSessionTime,
      @NonNull LinearLayoutCompat viewSpeed) {
    this.rootView = rootView;
    this.btnAddTime = btnAddTime;
    this.connectionStatusView = connectionStatusView;
    this.ivConnectivityAction = ivConnectivityAction;
    this.ivNode = ivNode;
    this.ivNodeArrow = ivNodeArrow;
    this.ivServerArrow = ivServerArrow;
    this.layoutCurrentDelay = layoutCurrentDelay;
    this.progressConnectivity = progressConnectivity;
    this.progressCurrentDelay = progressCurrentDelay;
    this.rootPage = rootPage;
    this.rowConnectivityTest = rowConnectivityTest;
    this.rowSelectServer = rowSelectServer;
    this.tvAppName = tvAppName;
    this.tvConnectivityTest = tvConnectivityTest;
    this.tvCurrentDelay = tvCurrentDelay;
    this.tvCurrentNode = tvCurrentNode;
    this.tvDownloadSpeed = tvDownloadSpeed;
    this.tvTime = tvTime;
    this.tvUploadSpeed = tvUploadSpeed;
    this.viewBanner = viewBanner;
    this.viewContent = viewContent;
    this.viewMainBottom = viewMainBottom;
    this.viewNode = viewNode;
    this.viewNodeBg = viewNodeBg;
    this.viewNodeName = viewNodeName;
    this.viewSessionTime = viewSessionTime;
    this.viewSpeed = viewSpeed;
  }

  /**
   * Returns the root passed to bind, narrowed to FrameLayout instead of the View that the
   * ViewBinding interface declares.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container. Callers that need
   * them must use the three-argument form.
   */
  @NonNull
  public static LayoutHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, because it is dereferenced to add the
   * root. When attachToParent is false, parent may be null.
   */
  @NonNull
  public static LayoutHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot so the inflater returns the layout's own root rather
    // than parent. A parent that is given is still used to build the root's layout params, and
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.layout_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so if a view is missing the exception is thrown only once
    // the root is already inside parent.
    return bind(root);
  }

  /**
   * Accepts any view tree whose root is a FrameLayout and that contains every id below. Lookups
   * search beneath rootView, and each result is cast to the type declared for its field.
   */
  @NonNull
  public static LayoutHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in field order, and id is updated before each search. Whichever check breaks,
      // id then names the view that was just found missing.
      id = R.id.btnAddTime;
      AppCompatTextView btnAddTime = ViewBindings.findChildViewById(rootView, id);
      if (btnAddTime == null) {
        break missingId;
      }

      id = R.id.connectionStatusView;
      ConnectionStatusView connectionStatusView = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusView == null) {
        break missingId;
      }

      id = R.id.ivConnectivityAction;
      AppCompatImageView ivConnectivityAction = ViewBindings.findChildViewById(rootView, id);
      if (ivConnectivityAction == null) {
        break missingId;
      }

      id = R.id.ivNode;
      AppCompatImageView ivNode = ViewBindings.findChildViewById(rootView, id);
      if (ivNode == null) {
        break missingId;
      }

      id = R.id.ivNodeArrow;
      AppCompatImageView ivNodeArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivNodeArrow == null) {
        break missingId;
      }

      id = R.id.ivServerArrow;
      AppCompatImageView ivServerArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivServerArrow == null) {
        break missingId;
      }

      id = R.id.layoutCurrentDelay;
      FrameLayout layoutCurrentDelay = ViewBindings.findChildViewById(rootView, id);
      if (layoutCurrentDelay == null) {
        break missingId;
      }

      id = R.id.progressConnectivity;
      ProgressBar progressConnectivity = ViewBindings.findChildViewById(rootView, id);
      if (progressConnectivity == null) {
        break missingId;
      }

      id = R.id.progressCurrentDelay;
      ProgressBar progressCurrentDelay = ViewBindings.findChildViewById(rootView, id);
      if (progressCurrentDelay == null) {
        break missingId;
      }

      // rootView is cast here, after nine lookups have passed. A root that is not a FrameLayout
      // therefore fails with a ClassCastException only if btnAddTime through progressCurrentDelay
      // are all present; otherwise the missing-view exception is thrown first.
      FrameLayout rootPage = (FrameLayout) rootView;

      id = R.id.rowConnectivityTest;
      LinearLayout rowConnectivityTest = ViewBindings.findChildViewById(rootView, id);
      if (rowConnectivityTest == null) {
        break missingId;
      }

      id = R.id.rowSelectServer;
      LinearLayoutCompat rowSelectServer = ViewBindings.findChildViewById(rootView, id);
      if (rowSelectServer == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      GoxLogoView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvConnectivityTest;
      AppCompatTextView tvConnectivityTest = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectivityTest == null) {
        break missingId;
      }

      id = R.id.tvCurrentDelay;
      AppCompatTextView tvCurrentDelay = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentDelay == null) {
        break missingId;
      }

      id = R.id.tvCurrentNode;
      AppCompatTextView tvCurrentNode = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentNode == null) {
        break missingId;
      }

      id = R.id.tvDownloadSpeed;
      AppCompatTextView tvDownloadSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadSpeed == null) {
        break missingId;
      }

      id = R.id.tvTime;
      AppCompatTextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvUploadSpeed;
      AppCompatTextView tvUploadSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadSpeed == null) {
        break missingId;
      }

      id = R.id.viewBanner;
      FrameLayout viewBanner = ViewBindings.findChildViewById(rootView, id);
      if (viewBanner == null) {
        break missingId;
      }

      id = R.id.viewContent;
      NestedScrollView viewContent = ViewBindings.findChildViewById(rootView, id);
      if (viewContent == null) {
        break missingId;
      }

      id = R.id.viewMainBottom;
      LinearLayoutCompat viewMainBottom = ViewBindings.findChildViewById(rootView, id);
      if (viewMainBottom == null) {
        break missingId;
      }

      id = R.id.viewNode;
      RelativeLayout viewNode = ViewBindings.findChildViewById(rootView, id);
      if (viewNode == null) {
        break missingId;
      }

      id = R.id.viewNodeBg;
      FrameLayout viewNodeBg = ViewBindings.findChildViewById(rootView, id);
      if (viewNodeBg == null) {
        break missingId;
      }

      id = R.id.viewNodeName;
      RelativeLayout viewNodeName = ViewBindings.findChildViewById(rootView, id);
      if (viewNodeName == null) {
        break missingId;
      }

      id = R.id.viewSessionTime;
      LinearLayout viewSessionTime = ViewBindings.findChildViewById(rootView, id);
      if (viewSessionTime == null) {
        break missingId;
      }

      id = R.id.viewSpeed;
      LinearLayoutCompat viewSpeed = ViewBindings.findChildViewById(rootView, id);
      if (viewSpeed == null) {
        break missingId;
      }

      // Reached only when all 26 lookups have succeeded. The root is cast a second time and passed
      // as rootView, and through rootPage as well, so both arguments are the same object.
      return new LayoutHomeBinding((FrameLayout) rootView, btnAddTime, connectionStatusView,
          ivConnectivityAction, ivNode, ivNodeArrow, ivServerArrow, layoutCurrentDelay,
          progressConnectivity, progressCurrentDelay, rootPage, rowConnectivityTest,
          rowSelectServer, tvAppName, tvConnectivityTest, tvCurrentDelay, tvCurrentNode,
          tvDownloadSpeed, tvTime, tvUploadSpeed, viewBanner, viewContent, viewMainBottom, viewNode,
          viewNodeBg, viewNodeName, viewSessionTime, viewSpeed);
    }
    // Reached only by break, with id set to the first absent view in lookup order. For example, a
    // layout lacking tvTime gives "Missing required view with ID: com.elrinix.proxy.app:id/tvTime",
    // unless an earlier view such as btnAddTime is also absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding.
    // getResourceName turns the numeric id into the package:type/name form shown in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
