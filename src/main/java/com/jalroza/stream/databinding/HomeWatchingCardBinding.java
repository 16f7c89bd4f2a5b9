/*
 * Binds the home_watching_card layout, whose root is a CardView, and exposes an image, a progress
 * bar and three text views as final fields. The inflate overloads inflate the layout and pass the
 * root to bind, which checks five IDs in order before building the object. The backgroundCard
 * field is the root itself, so it and getRoot() return the same CardView.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

public final class HomeWatchingCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * The same object as rootView. bind assigns it from the root and never looks it up by ID.
   */
  @NonNull
  public final CardView backgroundCard;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ProgressBar watchBar;

  @NonNull
  public final TextView watchEp;

  @NonNull
  public final TextView watchTitle;

  @NonNull
  public final TextView watchWho;

  private HomeWatchingCardBinding(@NonNull CardView rootView, @NonNull CardView backgroundCard,
      @NonNull ImageView imageView, @NonNull ProgressBar watchBar, @NonNull TextView watchEp,
      @NonNull TextView watchTitle, @NonNull TextView watchWho) {
    this.rootView = rootView;
    this.backgroundCard = backgroundCard;
    this.imageView = imageView;
    this.watchBar = watchBar;
    this.watchEp = watchEp;
    this.watchTitle = watchTitle;
    this.watchWho = watchWho;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeWatchingCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeWatchingCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params for the CardView root. The root is
    // attached by addView only when attachToParent is true, and a null parent with true throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.home_watching_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeWatchingCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root doubles as backgroundCard, so this cast needs no lookup and cannot reach the
      // missing-view path. It throws ClassCastException if rootView is not a CardView, before any
      // ID is checked.
      CardView backgroundCard = (CardView) rootView;

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.watch_bar;
      ProgressBar watchBar = ViewBindings.findChildViewById(rootView, id);
      if (watchBar == null) {
        break missingId;
      }

      id = R.id.watch_ep;
      TextView watchEp = ViewBindings.findChildViewById(rootView, id);
      if (watchEp == null) {
        break missingId;
      }

      id = R.id.watch_title;
      TextView watchTitle = ViewBindings.findChildViewById(rootView, id);
      if (watchTitle == null) {
        break missingId;
      }

      id = R.id.watch_who;
      TextView watchWho = ViewBindings.findChildViewById(rootView, id);
      if (watchWho == null) {
        break missingId;
      }

      return new HomeWatchingCardBinding((CardView) rootView, backgroundCard, imageView, watchBar,
          watchEp, watchTitle, watchWho);
    }
    // Reached only by a break, so id is one of the five looked-up IDs and never refers to
    // backgroundCard.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
