/*
 * Binds player_prioritize_item: a RelativeLayout root with two ImageViews (add and subtract) and
 * two TextViews (priority number and priority text). Either inflate overload passes the inflated
 * tree to bind, which checks the four children in order and throws naming the first absent one.
 * The binding stores references only and sets no text, images or listeners.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

public final class PlayerPrioritizeItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView addButton;

  /**
   * The binding leaves the text of priorityNumber and priorityText untouched, so any value they
   * display comes from the caller.
   */
  @NonNull
  public final TextView priorityNumber;

  @NonNull
  public final TextView priorityText;

  @NonNull
  public final ImageView subtractButton;

  private PlayerPrioritizeItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView addButton, @NonNull TextView priorityNumber,
      @NonNull TextView priorityText, @NonNull ImageView subtractButton) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.priorityNumber = priorityNumber;
    this.priorityText = priorityText;
    this.subtractButton = subtractButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerPrioritizeItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the inflater has no ViewGroup to build layout params from, so the root's
    // layout width and height attributes do not take effect until the view is added to a container
    // that supplies params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerPrioritizeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.player_prioritize_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerPrioritizeItemBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up ID so a missing view can be named in the error.
    int id;
    missingId: {
      // Lookups run add, number, text, subtract; if add_button and subtract_button are both
      // missing, the error names add_button.
      id = R.id.add_button;
      ImageView addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.priority_number;
      TextView priorityNumber = ViewBindings.findChildViewById(rootView, id);
      if (priorityNumber == null) {
        break missingId;
      }

      id = R.id.priority_text;
      TextView priorityText = ViewBindings.findChildViewById(rootView, id);
      if (priorityText == null) {
        break missingId;
      }

      id = R.id.subtract_button;
      ImageView subtractButton = ViewBindings.findChildViewById(rootView, id);
      if (subtractButton == null) {
        break missingId;
      }

      return new PlayerPrioritizeItemBinding((RelativeLayout) rootView, addButton, priorityNumber,
          priorityText, subtractButton);
    }
    // Reached only through a break, never after the return, so id always holds the ID of a lookup
    // that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
