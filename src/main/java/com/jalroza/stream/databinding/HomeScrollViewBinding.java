/*
 * Binds the views of the home_scroll_view layout to final fields so callers can reach them without
 * repeated lookups. The root is a FrameLayout holding two images, four text views and two plain
 * views. Callers use either inflate overload, which inflates the layout and hands the root to
 * bind, or call bind directly on a view already inflated from that layout. bind looks up every
 * child by ID before it builds the object, so an instance exists only when all eight children were
 * found.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

public final class HomeScrollViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView homePreviewLogo;

  @NonNull
  public final ImageView homeScrollPreview;

  @NonNull
  public final TextView homeScrollPreviewMeta;

  @NonNull
  public final TextView homeScrollPreviewTags;

  @NonNull
  public final TextView homeScrollPreviewTitle;

  @NonNull
  public final TextView homeScrollWhy;

  @NonNull
  public final View titleShadow;

  @NonNull
  public final View titleShadowTop;

  private HomeScrollViewBinding(@NonNull FrameLayout rootView, @NonNull ImageView homePreviewLogo,
      @NonNull ImageView homeScrollPreview, @NonNull TextView homeScrollPreviewMeta,
      @NonNull TextView homeScrollPreviewTags, @NonNull TextView homeScrollPreviewTitle,
      @NonNull TextView homeScrollWhy, @NonNull View titleShadow, @NonNull View titleShadowTop) {
    this.rootView = rootView;
    this.homePreviewLogo = homePreviewLogo;
    this.homeScrollPreview = homeScrollPreview;
    this.homeScrollPreviewMeta = homeScrollPreviewMeta;
    this.homeScrollPreviewTags = homeScrollPreviewTags;
    this.homeScrollPreviewTitle = homeScrollPreviewTitle;
    this.homeScrollWhy = homeScrollWhy;
    this.titleShadow = titleShadow;
    this.titleShadowTop = titleShadowTop;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached and its layout attributes are not turned
   * into layout params.
   */
  @NonNull
  public static HomeScrollViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeScrollViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies layout params and attaching
    // is done by hand below. A true attachToParent with a null parent fails with
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.home_scroll_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeScrollViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so when a lookup returns null and breaks out of this
    // block, id still names the missing view. Reaching the return means every lookup succeeded.
    missingId: {
      id = R.id.home_preview_logo;
      ImageView homePreviewLogo = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewLogo == null) {
        break missingId;
      }

      id = R.id.home_scroll_preview;
      ImageView homeScrollPreview = ViewBindings.findChildViewById(rootView, id);
      if (homeScrollPreview == null) {
        break missingId;
      }

      id = R.id.home_scroll_preview_meta;
      TextView homeScrollPreviewMeta = ViewBindings.findChildViewById(rootView, id);
      if (homeScrollPreviewMeta == null) {
        break missingId;
      }

      id = R.id.home_scroll_preview_tags;
      TextView homeScrollPreviewTags = ViewBindings.findChildViewById(rootView, id);
      if (homeScrollPreviewTags == null) {
        break missingId;
      }

      id = R.id.home_scroll_preview_title;
      TextView homeScrollPreviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeScrollPreviewTitle == null) {
        break missingId;
      }

      id = R.id.home_scroll_why;
      TextView homeScrollWhy = ViewBindings.findChildViewById(rootView, id);
      if (homeScrollWhy == null) {
        break missingId;
      }

      id = R.id.title_shadow;
      View titleShadow = ViewBindings.findChildViewById(rootView, id);
      if (titleShadow == null) {
        break missingId;
      }

      id = R.id.title_shadow_top;
      View titleShadowTop = ViewBindings.findChildViewById(rootView, id);
      if (titleShadowTop == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a FrameLayout, even when its
      // children match every ID above.
      return new HomeScrollViewBinding((FrameLayout) rootView, homePreviewLogo, homeScrollPreview,
          homeScrollPreviewMeta, homeScrollPreviewTags, homeScrollPreviewTitle, homeScrollWhy,
          titleShadow, titleShadowTop);
    }
    // getResourceName turns the numeric id into its package:type/name form, so a missing shadow
    // view gives a message ending in id/title_shadow_top.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
