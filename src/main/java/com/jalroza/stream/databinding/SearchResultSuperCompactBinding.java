/*
 * Binds the search_result_super_compact layout, a LinearLayout root with a card, an image view and
 * three text views, to typed fields in the same shape as SearchResultCompactBinding but over a
 * different layout. inflate builds the view tree detached, attaches it to parent only when asked,
 * and hands it to bind. bind looks up five children in field order and either constructs the
 * binding or throws with the resource name of the first missing id.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

/**
 * getRoot returns the LinearLayout root; unlike the grid bindings, this root is not also exposed
 * as a named field.
 */
public final class SearchResultSuperCompactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView backgroundCard;

  @NonNull
  public final TextView imageText;

  @NonNull
  public final TextView imageTextExtra;

  @NonNull
  public final TextView imageTextProvider;

  @NonNull
  public final ImageView imageView;

  private SearchResultSuperCompactBinding(@NonNull LinearLayout rootView,
      @NonNull CardView backgroundCard, @NonNull TextView imageText,
      @NonNull TextView imageTextExtra, @NonNull TextView imageTextProvider,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.backgroundCard = backgroundCard;
    this.imageText = imageText;
    this.imageTextExtra = imageTextExtra;
    this.imageTextProvider = imageTextProvider;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchResultSuperCompactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchResultSuperCompactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only to derive layout params; attachToRoot stays false so the root, not
    // parent, comes back.
    View root = inflater.inflate(R.layout.search_result_super_compact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchResultSuperCompactBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The labeled block is a single exit for every failed lookup. For example, a layout lacking
    // imageTextExtra breaks after the third lookup with id set to R.id.imageTextExtra.
    missingId: {
      id = R.id.background_card;
      CardView backgroundCard = ViewBindings.findChildViewById(rootView, id);
      if (backgroundCard == null) {
        break missingId;
      }

      id = R.id.imageText;
      TextView imageText = ViewBindings.findChildViewById(rootView, id);
      if (imageText == null) {
        break missingId;
      }

      id = R.id.imageTextExtra;
      TextView imageTextExtra = ViewBindings.findChildViewById(rootView, id);
      if (imageTextExtra == null) {
        break missingId;
      }

      id = R.id.imageTextProvider;
      TextView imageTextProvider = ViewBindings.findChildViewById(rootView, id);
      if (imageTextProvider == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // This is reached only when all five lookups succeeded, but the root cast can still throw
      // ClassCastException if the inflated root is not a LinearLayout.
      return new SearchResultSuperCompactBinding((LinearLayout) rootView, backgroundCard, imageText,
          imageTextExtra, imageTextProvider, imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
