/*
 * Binds the search_history_item layout to typed fields for its remove icon and its title text; the
 * ConstraintLayout root is also published as homeHistoryTab. inflate builds the view tree and
 * hands it to bind. bind looks up the two children in order and either builds the binding or
 * throws, naming the first id it could not find.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

public final class SearchHistoryItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView homeHistoryRemove;

  @NonNull
  public final ConstraintLayout homeHistoryTab;

  @NonNull
  public final TextView homeHistoryTitle;

  private SearchHistoryItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView homeHistoryRemove, @NonNull ConstraintLayout homeHistoryTab,
      @NonNull TextView homeHistoryTitle) {
    this.rootView = rootView;
    this.homeHistoryRemove = homeHistoryRemove;
    this.homeHistoryTab = homeHistoryTab;
    this.homeHistoryTitle = homeHistoryTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false so the call returns the layout's own root
    // rather than the parent, while parent is still used to build layout params. Attaching happens
    // below, and parent must then be non-null.
    View root = inflater.inflate(R.layout.search_history_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchHistoryItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.home_history_remove;
      ImageView homeHistoryRemove = ViewBindings.findChildViewById(rootView, id);
      if (homeHistoryRemove == null) {
        break missingId;
      }

      // There is no lookup for the tab because it is the root itself, cast to ConstraintLayout, so
      // a root of another type throws ClassCastException here.
      ConstraintLayout homeHistoryTab = (ConstraintLayout) rootView;

      id = R.id.home_history_title;
      TextView homeHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeHistoryTitle == null) {
        break missingId;
      }

      return new SearchHistoryItemBinding((ConstraintLayout) rootView, homeHistoryRemove,
          homeHistoryTab, homeHistoryTitle);
    }
    // This is reached only by a break. For example, if the remove icon is found but the title is
    // not, id still holds R.id.home_history_title and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
