/*
 * View binding for the main screen layout: bind looks up the home root, the navigation host, the
 * side rail and the bottom bar below the inflated root and fails with the id of the first one
 * missing, while the inflate overloads inflate the layout and hand its root to bind. MainActivity
 * reads navHostFragment, navView and navRailView from it.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.jalroza.stream.R;

/** Binding for R.layout.activity_main with a LinearLayout root. */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout homeRoot;

  @NonNull
  public final FragmentContainerView navHostFragment;

  @NonNull
  public final NavigationRailView navRailView;

  @NonNull
  public final BottomNavigationView navView;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout homeRoot,
      @NonNull FragmentContainerView navHostFragment, @NonNull NavigationRailView navRailView,
      @NonNull BottomNavigationView navView) {
    this.rootView = rootView;
    this.homeRoot = homeRoot;
    this.navHostFragment = navHostFragment;
    this.navRailView = navRailView;
    this.navView = navView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless form, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's own root even when a parent is given;
    // the parent only supplies layout params, and adding the root by hand keeps the return value
    // that root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so after a break id names the view not found; later lookups are
    // skipped and the exception carries its resource name.
    missingId: {
      id = R.id.homeRoot;
      LinearLayout homeRoot = ViewBindings.findChildViewById(rootView, id);
      if (homeRoot == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment;
      FragmentContainerView navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      id = R.id.nav_rail_view;
      NavigationRailView navRailView = ViewBindings.findChildViewById(rootView, id);
      if (navRailView == null) {
        break missingId;
      }

      id = R.id.nav_view;
      BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      // The cast expects the layout's top view to be a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, homeRoot, navHostFragment,
          navRailView, navView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
