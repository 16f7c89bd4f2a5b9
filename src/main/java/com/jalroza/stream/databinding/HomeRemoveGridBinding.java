/*
 * Binds the home_remove_grid layout, a CardView root holding a text view and a shadow image. bind
 * reuses the root as backgroundCard and then looks up imageText and title_shadow in that order.
 * inflate simply feeds its freshly created root to bind. The result is either fully populated or a
 * NullPointerException naming the first absent ID.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

/**
 * A view binding for [HomeRemoveGridBinding]
 */
public final class HomeRemoveGridBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView backgroundCard;

  @NonNull
  public final TextView imageText;

  @NonNull
  public final ImageView titleShadow;

  private HomeRemoveGridBinding(@NonNull CardView rootView, @NonNull CardView backgroundCard,
      @NonNull TextView imageText, @NonNull ImageView titleShadow) {
    this.rootView = rootView;
    this.backgroundCard = backgroundCard;
    this.imageText = imageText;
    this.titleShadow = titleShadow;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeRemoveGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeRemoveGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching keeps the CardView as the returned root while
    // still giving it layout params from the parent.
    View root = inflater.inflate(R.layout.home_remove_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeRemoveGridBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root doubles as the background card, so no lookup is needed for it. If the layout's
      // root is not a CardView, this cast throws ClassCastException before any ID check.
      CardView backgroundCard = (CardView) rootView;

      id = R.id.imageText;
      TextView imageText = ViewBindings.findChildViewById(rootView, id);
      if (imageText == null) {
        break missingId;
      }

      // Reached only when imageText was found. If title_shadow is absent, id now holds its value
      // and the exception names title_shadow, not imageText.
      id = R.id.title_shadow;
      ImageView titleShadow = ViewBindings.findChildViewById(rootView, id);
      if (titleShadow == null) {
        break missingId;
      }

      return new HomeRemoveGridBinding((CardView) rootView, backgroundCard, imageText, titleShadow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
