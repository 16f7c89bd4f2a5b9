/*
 * Binds the standard_toolbar layout, an AppBarLayout root containing a MaterialToolbar, to typed
 * fields. inflate builds the view and passes it to bind. bind makes one lookup for
 * settings_toolbar, returns the holder if it is found, and otherwise throws a NullPointerException
 * naming that id.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.jalroza.stream.R;

@SuppressWarnings("all")
public final class StandardToolbarBinding implements ViewBinding {
  @NonNull
  private final AppBarLayout rootView;

  @NonNull
  public final MaterialToolbar settingsToolbar;

  private StandardToolbarBinding(@NonNull AppBarLayout rootView,
      @NonNull MaterialToolbar settingsToolbar) {
    this.rootView = rootView;
    this.settingsToolbar = settingsToolbar;
  }

  @Override
  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StandardToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StandardToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The AppBarLayout root, not parent, is returned because attachToRoot is false; attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.standard_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StandardToolbarBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so the error can name the missing one.
    int id;
    missingId: {
      id = R.id.settings_toolbar;
      // The search runs below rootView, and a non-MaterialToolbar view under this id throws
      // ClassCastException on assignment.
      MaterialToolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      return new StandardToolbarBinding((AppBarLayout) rootView, settingsToolbar);
    }
    // With a single lookup, id can only be R.id.settings_toolbar here, so the message always names
    // that id in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
