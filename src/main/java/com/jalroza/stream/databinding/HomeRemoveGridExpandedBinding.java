/*
 * Binds the home_remove_grid_expanded layout, a CardView root containing a nested card and a text
 * view. Unlike HomeRemoveGridBinding, where the root is the background card, background_card here
 * is looked up below the root, so rootView and backgroundCard are distinct views. bind checks
 * background_card and then imageText, and fails with a NullPointerException on the first that is
 * absent.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

/**
 * A view binding for [HomeRemoveGridExpandedBinding]
 */
public final class HomeRemoveGridExpandedBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView backgroundCard;

  @NonNull
  public final TextView imageText;

  private HomeRemoveGridExpandedBinding(@NonNull CardView rootView,
      @NonNull CardView backgroundCard, @NonNull TextView imageText) {
    this.rootView = rootView;
    this.backgroundCard = backgroundCard;
    this.imageText = imageText;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeRemoveGridExpandedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeRemoveGridExpandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is created unattached so the CardView root, not the parent, goes to bind; a
    // requested attachment then needs a non-null parent.
    View root = inflater.inflate(R.layout.home_remove_grid_expanded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeRemoveGridExpandedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // findChildViewById skips the root, so this lookup succeeds only if background_card is on a
      // descendant. An ID set on the root itself would not be found and would end in the
      // missing-view exception.
      id = R.id.background_card;
      CardView backgroundCard = ViewBindings.findChildViewById(rootView, id);
      if (backgroundCard == null) {
        break missingId;
      }

      id = R.id.imageText;
      TextView imageText = ViewBindings.findChildViewById(rootView, id);
      if (imageText == null) {
        break missingId;
      }

      // The root is cast to CardView only here, after both lookups pass, so a wrong root class
      // surfaces after the ID checks.
      return new HomeRemoveGridExpandedBinding((CardView) rootView, backgroundCard, imageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
