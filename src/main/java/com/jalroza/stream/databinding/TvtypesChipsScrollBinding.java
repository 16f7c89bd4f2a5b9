/*
 * View binding for the content-type chip row: bind finds the chip container and the Movies and TV
 * Series chips below the HorizontalScrollView root and throws with the first missing id's name,
 * and inflate inflates the layout and binds it.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.jalroza.stream.R;

/**
 * Binding for R.layout.tvtypes_chips_scroll: one chip per content type in a horizontally scrolling
 * row. The root has no id of its own; an include gives it one.
 */
public final class TvtypesChipsScrollBinding implements ViewBinding {
  @NonNull
  private final HorizontalScrollView rootView;

  @NonNull
  public final LinearLayout tvtypesChips;

  @NonNull
  public final Chip tvtypesMovies;

  @NonNull
  public final Chip tvtypesTvSeries;

  private TvtypesChipsScrollBinding(@NonNull HorizontalScrollView rootView,
      @NonNull LinearLayout tvtypesChips, @NonNull Chip tvtypesMovies,
      @NonNull Chip tvtypesTvSeries) {
    this.rootView = rootView;
    this.tvtypesChips = tvtypesChips;
    this.tvtypesMovies = tvtypesMovies;
    this.tvtypesTvSeries = tvtypesTvSeries;
  }

  @Override
  @NonNull
  public HorizontalScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TvtypesChipsScrollBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the scroll view gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvtypesChipsScrollBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the root by hand, so the returned view is the scroll view itself,
    // not parent.
    View root = inflater.inflate(R.layout.tvtypes_chips_scroll, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvtypesChipsScrollBinding bind(@NonNull View rootView) {
    int id;
    // Checks run container first, then Movies, then TV Series; the first one absent is the one
    // reported.
    missingId: {
      id = R.id.tvtypes_chips;
      LinearLayout tvtypesChips = ViewBindings.findChildViewById(rootView, id);
      if (tvtypesChips == null) {
        break missingId;
      }

      id = R.id.tvtypes_movies;
      Chip tvtypesMovies = ViewBindings.findChildViewById(rootView, id);
      if (tvtypesMovies == null) {
        break missingId;
      }

      id = R.id.tvtypes_tv_series;
      Chip tvtypesTvSeries = ViewBindings.findChildViewById(rootView, id);
      if (tvtypesTvSeries == null) {
        break missingId;
      }

      // The cast expects the layout root to be a HorizontalScrollView, the type getRoot returns.
      return new TvtypesChipsScrollBinding((HorizontalScrollView) rootView, tvtypesChips,
          tvtypesMovies, tvtypesTvSeries);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
