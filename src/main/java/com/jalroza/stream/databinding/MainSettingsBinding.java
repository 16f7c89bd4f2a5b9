/*
 * Binds the main_settings screen: a ConstraintLayout root with sixteen required children, which
 * are version labels, two delimiter texts, a profile row with picture and text, and one TextView
 * per settings section. inflate builds the tree and passes it to bind, which checks each child in
 * the same alphabetical order as the fields and throws on the first absent one. The binding only
 * holds references; text, images and click handling are left to the caller.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

public final class MainSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each field is found by ID anywhere below the root, so the binding does not depend on how
   * appVersion, buildDate and commitHash are nested, for instance inside appVersionInfo; only the
   * ID and the declared type must match.
   */
  @NonNull
  public final TextView appVersion;

  @NonNull
  public final LinearLayout appVersionInfo;

  @NonNull
  public final TextView buildDate;

  @NonNull
  public final TextView commitHash;

  /**
   * delimiter0 and delimiter1 are bound as TextViews like the others, so changing either to
   * another view type in the layout requires changing the field type here too, or bind throws
   * ClassCastException.
   */
  @NonNull
  public final TextView delimiter0;

  @NonNull
  public final TextView delimiter1;

  @NonNull
  public final TextView settingsCredits;

  @NonNull
  public final TextView settingsExtensions;

  @NonNull
  public final TextView settingsGeneral;

  @NonNull
  public final TextView settingsPlayer;

  /**
   * settingsProfile is held as a LinearLayout, and its picture and text are separate fields, so
   * each can be changed without searching the row.
   */
  @NonNull
  public final LinearLayout settingsProfile;

  @NonNull
  public final ImageView settingsProfilePic;

  @NonNull
  public final TextView settingsProfileText;

  @NonNull
  public final TextView settingsProviders;

  @NonNull
  public final TextView settingsUi;

  @NonNull
  public final TextView settingsUpdates;

  /**
   * The constructor is private and only stores references, so a binding can be obtained only
   * through inflate or bind, which ensure every argument is non-null.
   */
  private MainSettingsBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appVersion,
      @NonNull LinearLayout appVersionInfo, @NonNull TextView buildDate,
      @NonNull TextView commitHash, @NonNull TextView delimiter0, @NonNull TextView delimiter1,
      @NonNull TextView settingsCredits, @NonNull TextView settingsExtensions,
      @NonNull TextView settingsGeneral, @NonNull TextView settingsPlayer,
      @NonNull LinearLayout settingsProfile, @NonNull ImageView settingsProfilePic,
      @NonNull TextView settingsProfileText, @NonNull TextView settingsProviders,
      @NonNull TextView settingsUi, @NonNull TextView settingsUpdates) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.appVersionInfo = appVersionInfo;
    this.buildDate = buildDate;
    this.commitHash = commitHash;
    this.delimiter0 = delimiter0;
    this.delimiter1 = delimiter1;
    this.settingsCredits = settingsCredits;
    this.settingsExtensions = settingsExtensions;
    this.settingsGeneral = settingsGeneral;
    this.settingsPlayer = settingsPlayer;
    this.settingsProfile = settingsProfile;
    this.settingsProfilePic = settingsProfilePic;
    this.settingsProfileText = settingsProfileText;
    this.settingsProviders = settingsProviders;
    this.settingsUi = settingsUi;
    this.settingsUpdates = settingsUpdates;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps root pointing at the layout's own ConstraintLayout;
    // with true the inflater would return the parent instead, and the cast in bind would target
    // the wrong view.
    View root = inflater.inflate(R.layout.main_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainSettingsBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up ID so a missing view can be named in the error.
    int id;
    missingId: {
      // Each step sets id first and then looks it up, so a failure at any step leaves id on the
      // missing view: a layout missing only settings_ui passes fourteen steps, exits at the
      // fifteenth and reports settings_ui.
      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.app_version_info;
      LinearLayout appVersionInfo = ViewBindings.findChildViewById(rootView, id);
      if (appVersionInfo == null) {
        break missingId;
      }

      id = R.id.build_date;
      TextView buildDate = ViewBindings.findChildViewById(rootView, id);
      if (buildDate == null) {
        break missingId;
      }

      id = R.id.commit_hash;
      TextView commitHash = ViewBindings.findChildViewById(rootView, id);
      if (commitHash == null) {
        break missingId;
      }

      id = R.id.delimiter0;
      TextView delimiter0 = ViewBindings.findChildViewById(rootView, id);
      if (delimiter0 == null) {
        break missingId;
      }

      id = R.id.delimiter1;
      TextView delimiter1 = ViewBindings.findChildViewById(rootView, id);
      if (delimiter1 == null) {
        break missingId;
      }

      id = R.id.settings_credits;
      TextView settingsCredits = ViewBindings.findChildViewById(rootView, id);
      if (settingsCredits == null) {
        break missingId;
      }

      id = R.id.settings_extensions;
      TextView settingsExtensions = ViewBindings.findChildViewById(rootView, id);
      if (settingsExtensions == null) {
        break missingId;
      }

      id = R.id.settings_general;
      TextView settingsGeneral = ViewBindings.findChildViewById(rootView, id);
      if (settingsGeneral == null) {
        break missingId;
      }

      id = R.id.settings_player;
      TextView settingsPlayer = ViewBindings.findChildViewById(rootView, id);
      if (settingsPlayer == null) {
        break missingId;
      }

      // The profile row is checked before its picture and text, so if the row and its children
      // were all removed, the error names settings_profile rather than one of its children.
      id = R.id.settings_profile;
      LinearLayout settingsProfile = ViewBindings.findChildViewById(rootView, id);
      if (settingsProfile == null) {
        break missingId;
      }

      id = R.id.settings_profile_pic;
      ImageView settingsProfilePic = ViewBindings.findChildViewById(rootView, id);
      if (settingsProfilePic == null) {
        break missingId;
      }

      id = R.id.settings_profile_text;
      TextView settingsProfileText = ViewBindings.findChildViewById(rootView, id);
      if (settingsProfileText == null) {
        break missingId;
      }

      id = R.id.settings_providers;
      TextView settingsProviders = ViewBindings.findChildViewById(rootView, id);
      if (settingsProviders == null) {
        break missingId;
      }

      id = R.id.settings_ui;
      TextView settingsUi = ViewBindings.findChildViewById(rootView, id);
      if (settingsUi == null) {
        break missingId;
      }

      id = R.id.settings_updates;
      TextView settingsUpdates = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdates == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeed; the root cast assumes that the layout's top
      // element is a ConstraintLayout.
      return new MainSettingsBinding((ConstraintLayout) rootView, appVersion, appVersionInfo,
          buildDate, commitHash, delimiter0, delimiter1, settingsCredits, settingsExtensions,
          settingsGeneral, settingsPlayer, settingsProfile, settingsProfilePic, settingsProfileText,
          settingsProviders, settingsUi, settingsUpdates);
    }
    // getResourceName resolves the integer ID to its package:type/entry name, so the message
    // points at the layout entry that has to be restored.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
