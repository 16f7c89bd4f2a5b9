/*
 * Binds the home_result_big_grid layout: a CardView root that serves as the background card, with
 * one ImageView inside it. inflate creates the tree and passes it to bind, which needs only the
 * imageView lookup to succeed before building the binding.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

/**
 * A view binding for [HomeResultBigGridBinding]
 */
public final class HomeResultBigGridBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView backgroundCard;

  @NonNull
  public final ImageView imageView;

  private HomeResultBigGridBinding(@NonNull CardView rootView, @NonNull CardView backgroundCard,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.backgroundCard = backgroundCard;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeResultBigGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeResultBigGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.home_result_big_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeResultBigGridBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is taken as the background card without a lookup, so rootView and backgroundCard
      // refer to the same CardView, and a non-CardView root throws ClassCastException here.
      CardView backgroundCard = (CardView) rootView;

      id = R.id.imageView;
      // The search covers the root's descendants only; a child with this ID that is not an
      // ImageView fails the cast instead of reaching the missing-ID path.
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      return new HomeResultBigGridBinding((CardView) rootView, backgroundCard, imageView);
    }
    // Only one ID is looked up, so a failure here always names R.id.imageView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
