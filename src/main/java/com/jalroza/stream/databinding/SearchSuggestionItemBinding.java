/*
 * Binds the search_suggestion_item layout to fields for its fill icon and suggestion text; the
 * LinearLayout root is also published as suggestionItem. inflate produces an unattached root, adds
 * it to parent if requested, and calls bind. bind finds the two children by id in order and
 * throws, naming the first one absent.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

public final class SearchSuggestionItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView suggestionFill;

  @NonNull
  public final LinearLayout suggestionItem;

  @NonNull
  public final TextView suggestionText;

  private SearchSuggestionItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView suggestionFill, @NonNull LinearLayout suggestionItem,
      @NonNull TextView suggestionText) {
    this.rootView = rootView;
    this.suggestionFill = suggestionFill;
    this.suggestionItem = suggestionItem;
    this.suggestionText = suggestionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchSuggestionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchSuggestionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the returned view is the item root. When attachToParent is
    // true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.search_suggestion_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchSuggestionItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.suggestion_fill;
      ImageView suggestionFill = ViewBindings.findChildViewById(rootView, id);
      if (suggestionFill == null) {
        break missingId;
      }

      // The root is cast, not found by id, so a root of another type throws ClassCastException
      // before suggestion_text is even looked up.
      LinearLayout suggestionItem = (LinearLayout) rootView;

      id = R.id.suggestion_text;
      TextView suggestionText = ViewBindings.findChildViewById(rootView, id);
      if (suggestionText == null) {
        break missingId;
      }

      return new SearchSuggestionItemBinding((LinearLayout) rootView, suggestionFill, suggestionItem,
          suggestionText);
    }
    // For example, a layout without suggestion_text reaches here with id still set to
    // R.id.suggestion_text, since suggestion_fill was found first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
