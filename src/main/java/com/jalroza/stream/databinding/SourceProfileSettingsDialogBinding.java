/*
 * Binds the source_profile_settings_dialog layout, a CoordinatorLayout holding two MaterialButtons
 * and two SwitchMaterial toggles. inflate builds the tree and passes it to bind, which looks up
 * the four children in order and throws, naming the first missing id, if any lookup fails. The
 * root is exposed twice, through getRoot() and the profileSettingsRoot field, and both refer to
 * the same object.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.jalroza.stream.R;

@SuppressWarnings("all")
public final class SourceProfileSettingsDialogBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton applyBtt;

  @NonNull
  public final MaterialButton cancelBtt;

  @NonNull
  public final SwitchMaterial profileHideErrorSources;

  @NonNull
  public final SwitchMaterial profileHideNegativeSources;

  @NonNull
  public final CoordinatorLayout profileSettingsRoot;

  private SourceProfileSettingsDialogBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton applyBtt, @NonNull MaterialButton cancelBtt,
      @NonNull SwitchMaterial profileHideErrorSources,
      @NonNull SwitchMaterial profileHideNegativeSources,
      @NonNull CoordinatorLayout profileSettingsRoot) {
    this.rootView = rootView;
    this.applyBtt = applyBtt;
    this.cancelBtt = cancelBtt;
    this.profileHideErrorSources = profileHideErrorSources;
    this.profileHideNegativeSources = profileHideNegativeSources;
    this.profileSettingsRoot = profileSettingsRoot;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SourceProfileSettingsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SourceProfileSettingsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The dialog root comes back unattached so bind receives the CoordinatorLayout itself;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.source_profile_settings_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SourceProfileSettingsDialogBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so the error can name the missing one.
    int id;
    missingId: {
      id = R.id.apply_btt;
      // findChildViewById searches below rootView; the assignment casts the result, so a view of
      // another type with this id throws ClassCastException.
      MaterialButton applyBtt = ViewBindings.findChildViewById(rootView, id);
      if (applyBtt == null) {
        break missingId;
      }

      id = R.id.cancel_btt;
      MaterialButton cancelBtt = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtt == null) {
        break missingId;
      }

      id = R.id.profile_hide_error_sources;
      SwitchMaterial profileHideErrorSources = ViewBindings.findChildViewById(rootView, id);
      if (profileHideErrorSources == null) {
        break missingId;
      }

      id = R.id.profile_hide_negative_sources;
      SwitchMaterial profileHideNegativeSources = ViewBindings.findChildViewById(rootView, id);
      if (profileHideNegativeSources == null) {
        break missingId;
      }

      // profileSettingsRoot is not looked up because it is the root view itself, so id is not
      // updated for it and it never appears in the missing-view message; a non-CoordinatorLayout
      // root fails this cast.
      CoordinatorLayout profileSettingsRoot = (CoordinatorLayout) rootView;

      // Both buttons share one type and both switches share another, so argument order alone
      // decides which view lands in each field.
      return new SourceProfileSettingsDialogBinding((CoordinatorLayout) rootView, applyBtt,
          cancelBtt, profileHideErrorSources, profileHideNegativeSources, profileSettingsRoot);
    }
    // Example: if both buttons are found but profile_hide_error_sources is not, id is that
    // switch's id and the message names it; profile_hide_negative_sources is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
