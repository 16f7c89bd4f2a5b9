/*
 * Wraps the search_history_footer layout, whose root is itself the MaterialButton, and exposes
 * that button under two names. Callers either inflate the layout through one of the inflate
 * overloads, which both finish in bind, or pass an existing view straight to bind. Since bind only
 * casts the root, no child lookup can fail.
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

public final class SearchHistoryFooterBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  /**
   * This is the same object as rootView, because the layout's root is the button itself.
   */
  @NonNull
  public final MaterialButton searchClearCallHistory;

  private SearchHistoryFooterBinding(@NonNull MaterialButton rootView,
      @NonNull MaterialButton searchClearCallHistory) {
    this.rootView = rootView;
    this.searchClearCallHistory = searchClearCallHistory;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchHistoryFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchHistoryFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_history_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchHistoryFooterBinding bind(@NonNull View rootView) {
    // The check is explicit because casting null succeeds in Java, so without it a null root would
    // pass the casts and yield a binding holding nulls.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    MaterialButton searchClearCallHistory = (MaterialButton) rootView;

    return new SearchHistoryFooterBinding((MaterialButton) rootView, searchClearCallHistory);
  }
}
