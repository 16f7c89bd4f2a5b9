/*
 * Binds the settings_title_top layout, a CoordinatorLayout root also published as settingsTopRoot,
 * to a typed reference to its FrameLayout child. inflate creates the root unattached, optionally
 * adds it to parent, and passes it to bind, which needs only that one child to succeed.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

public final class SettingsTitleTopBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FrameLayout listContainer;

  @NonNull
  public final CoordinatorLayout settingsTopRoot;

  private SettingsTitleTopBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FrameLayout listContainer, @NonNull CoordinatorLayout settingsTopRoot) {
    this.rootView = rootView;
    this.listContainer = listContainer;
    this.settingsTopRoot = settingsTopRoot;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsTitleTopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsTitleTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_title_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsTitleTopBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The child is looked up under the platform id android.R.id.list_container rather than an
      // app id, so the layout must declare the view with that framework id.
      id = android.R.id.list_container;
      FrameLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      // This is set only after the child lookup, and a non-CoordinatorLayout root throws
      // ClassCastException here.
      CoordinatorLayout settingsTopRoot = (CoordinatorLayout) rootView;

      return new SettingsTitleTopBinding((CoordinatorLayout) rootView, listContainer,
          settingsTopRoot);
    }
    // The only break leaves id at android.R.id.list_container, so the message names that platform
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
