/*
 * Inflates or binds loading_poster_dynamic, a LinearLayout root holding a CardView with ID
 * card_view, and exposes both. The lookup happens in bind, which either returns a complete binding
 * or throws, so callers never see a half-filled object.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

public final class LoadingPosterDynamicBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardView;

  private LoadingPosterDynamicBinding(@NonNull LinearLayout rootView, @NonNull CardView cardView) {
    this.rootView = rootView;
    this.cardView = cardView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingPosterDynamicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingPosterDynamicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.loading_poster_dynamic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingPosterDynamicBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up ID so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.card_view;
      // findChildViewById searches below the root, so a card_view ID placed on the root itself is
      // not found. A match of another type fails the assignment with ClassCastException.
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      return new LoadingPosterDynamicBinding((LinearLayout) rootView, cardView);
    }
    // Reached only through the break, so id still holds R.id.card_view; getResourceName turns it
    // into the package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
