/*
 * Inflates the fragment_trailer layout, or wraps one already inflated, and exposes its
 * ConstraintLayout root and the PlayerView inside it as final fields. Both inflate overloads end
 * in bind, the only place that locates child views. bind either returns a complete binding or
 * throws, so holders of an instance can use every field without null checks.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

/**
 * A view binding for [FragmentTrailerBinding]
 */
public final class FragmentTrailerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout playerBackground;

  @NonNull
  public final PlayerView playerView;

  private FragmentTrailerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout playerBackground, @NonNull PlayerView playerView) {
    this.rootView = rootView;
    this.playerBackground = playerBackground;
    this.playerView = playerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTrailerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTrailerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params from it. Attaching happens
    // separately below so that the inflated root, not the parent, is what bind receives. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_trailer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTrailerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root doubles as playerBackground, so both fields refer to the same view; a root that
      // is not a ConstraintLayout throws ClassCastException here, before the ID check.
      ConstraintLayout playerBackground = (ConstraintLayout) rootView;

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      return new FragmentTrailerBinding((ConstraintLayout) rootView, playerBackground, playerView);
    }
    // id still holds R.id.player_view, the only ID looked up, so the message always names that
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
