/*
 * Holds typed references to the five views of the home_episodes_expanded layout under its
 * LinearLayout root: a delete image, a drag-down frame, a filter bar, an AutofitRecyclerView and a
 * text view. The inflate overloads build the view tree and pass its root to bind. bind finds each
 * child by ID in a fixed order and builds the binding only when all five are present. A caller
 * gets either a binding with every field non-null or a NullPointerException naming the first ID
 * that could not be found.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;
import com.jalroza.stream.ui.AutofitRecyclerView;

/**
 * A view binding for [HomeEpisodesExpandedBinding]
 */
public final class HomeEpisodesExpandedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView homeExpandedDelete;

  @NonNull
  public final FrameLayout homeExpandedDragDown;

  @NonNull
  public final LinearLayout homeExpandedFilterBar;

  @NonNull
  public final AutofitRecyclerView homeExpandedRecycler;

  @NonNull
  public final TextView homeExpandedText;

  private HomeEpisodesExpandedBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView homeExpandedDelete, @NonNull FrameLayout homeExpandedDragDown,
      @NonNull LinearLayout homeExpandedFilterBar, @NonNull AutofitRecyclerView homeExpandedRecycler,
      @NonNull TextView homeExpandedText) {
    this.rootView = rootView;
    this.homeExpandedDelete = homeExpandedDelete;
    this.homeExpandedDragDown = homeExpandedDragDown;
    this.homeExpandedFilterBar = homeExpandedFilterBar;
    this.homeExpandedRecycler = homeExpandedRecycler;
    this.homeExpandedText = homeExpandedText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeEpisodesExpandedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeEpisodesExpandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params but the view is not attached here, so the returned root is
    // the inflated LinearLayout; attachment, if requested, follows and needs a non-null parent.
    View root = inflater.inflate(R.layout.home_episodes_expanded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeEpisodesExpandedBinding bind(@NonNull View rootView) {
    // id always holds the ID most recently looked up, so when a lookup fails and control breaks
    // out of the labelled block, it names exactly the view that was missing.
    int id;
    missingId: {
      id = R.id.home_expanded_delete;
      // findChildViewById searches the root's children and their descendants, not the root itself.
      // It casts the match to the declared type, so a view with the right ID but another class
      // causes a ClassCastException rather than the missing-ID error.
      ImageView homeExpandedDelete = ViewBindings.findChildViewById(rootView, id);
      if (homeExpandedDelete == null) {
        break missingId;
      }

      id = R.id.home_expanded_drag_down;
      FrameLayout homeExpandedDragDown = ViewBindings.findChildViewById(rootView, id);
      if (homeExpandedDragDown == null) {
        break missingId;
      }

      id = R.id.home_expanded_filter_bar;
      LinearLayout homeExpandedFilterBar = ViewBindings.findChildViewById(rootView, id);
      if (homeExpandedFilterBar == null) {
        break missingId;
      }

      id = R.id.home_expanded_recycler;
      AutofitRecyclerView homeExpandedRecycler = ViewBindings.findChildViewById(rootView, id);
      if (homeExpandedRecycler == null) {
        break missingId;
      }

      id = R.id.home_expanded_text;
      TextView homeExpandedText = ViewBindings.findChildViewById(rootView, id);
      if (homeExpandedText == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the root is cast to LinearLayout here, so a
      // different root class fails only at this point.
      return new HomeEpisodesExpandedBinding((LinearLayout) rootView, homeExpandedDelete,
          homeExpandedDragDown, homeExpandedFilterBar, homeExpandedRecycler, homeExpandedText);
    }
    // getResourceName yields the full resource name, including package and type, which is appended
    // to the message. Only the first missing view is reported, because later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
