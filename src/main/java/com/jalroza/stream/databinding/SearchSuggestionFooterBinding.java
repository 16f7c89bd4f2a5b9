/*
 * Wraps the search_suggestion_footer layout, whose root view is the MaterialButton itself, and
 * exposes it both through getRoot and as clearSuggestionsButton. The inflate overloads inflate the
 * layout, attach it when asked and pass it to bind. bind only casts the root, so the only ways it
 * can fail are a null root or a root that is not a MaterialButton.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.jalroza.stream.R;

public final class SearchSuggestionFooterBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  @NonNull
  public final MaterialButton clearSuggestionsButton;

  private SearchSuggestionFooterBinding(@NonNull MaterialButton rootView,
      @NonNull MaterialButton clearSuggestionsButton) {
    this.rootView = rootView;
    this.clearSuggestionsButton = clearSuggestionsButton;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchSuggestionFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchSuggestionFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_suggestion_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchSuggestionFooterBinding bind(@NonNull View rootView) {
    // The check is explicit because casting null succeeds in Java; without it a null root would
    // produce a binding full of nulls.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    MaterialButton clearSuggestionsButton = (MaterialButton) rootView;

    return new SearchSuggestionFooterBinding((MaterialButton) rootView, clearSuggestionsButton);
  }
}
