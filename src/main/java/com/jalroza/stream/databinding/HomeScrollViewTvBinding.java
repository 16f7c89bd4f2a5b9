/*
 * Binds the home_scroll_view_tv layout to final fields: a FrameLayout root with a
 * PercentageCropImageView preview and a plain shadow view. The inflate overloads inflate the
 * layout and pass its root to bind, which finds both children by ID and only then builds the
 * object.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;
import com.jalroza.stream.utils.PercentageCropImageView;

public final class HomeScrollViewTvBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PercentageCropImageView homeScrollPreview;

  @NonNull
  public final View titleShadow;

  private HomeScrollViewTvBinding(@NonNull FrameLayout rootView,
      @NonNull PercentageCropImageView homeScrollPreview, @NonNull View titleShadow) {
    this.rootView = rootView;
    this.homeScrollPreview = homeScrollPreview;
    this.titleShadow = titleShadow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeScrollViewTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeScrollViewTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.home_scroll_view_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeScrollViewTvBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.home_scroll_preview;
      // The lookup result is assigned straight to PercentageCropImageView. If the view with this
      // ID has another type, the result is a ClassCastException rather than a missing-view error.
      PercentageCropImageView homeScrollPreview = ViewBindings.findChildViewById(rootView, id);
      if (homeScrollPreview == null) {
        break missingId;
      }

      id = R.id.title_shadow;
      View titleShadow = ViewBindings.findChildViewById(rootView, id);
      if (titleShadow == null) {
        break missingId;
      }

      return new HomeScrollViewTvBinding((FrameLayout) rootView, homeScrollPreview, titleShadow);
    }
    // Reached only by a break, with id holding the first of the two IDs whose lookup returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
