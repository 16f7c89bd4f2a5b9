/*
 * Wraps the library_viewpager_page layout, whose root is itself an AutofitRecyclerView, with no
 * child lookups. bind only checks for a null root and casts it, so pageRecyclerview and getRoot()
 * return the same object.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalroza.stream.R;
import com.jalroza.stream.ui.AutofitRecyclerView;

public final class LibraryViewpagerPageBinding implements ViewBinding {
  @NonNull
  private final AutofitRecyclerView rootView;

  /**
   * The same object as rootView. bind assigns it from the root rather than by an ID lookup.
   */
  @NonNull
  public final AutofitRecyclerView pageRecyclerview;

  private LibraryViewpagerPageBinding(@NonNull AutofitRecyclerView rootView,
      @NonNull AutofitRecyclerView pageRecyclerview) {
    this.rootView = rootView;
    this.pageRecyclerview = pageRecyclerview;
  }

  @Override
  @NonNull
  public AutofitRecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static LibraryViewpagerPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LibraryViewpagerPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.library_viewpager_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LibraryViewpagerPageBinding bind(@NonNull View rootView) {
    // With no IDs to look up, this null check is the only failure bind reports itself. A root of
    // another type fails at the cast below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    AutofitRecyclerView pageRecyclerview = (AutofitRecyclerView) rootView;

    return new LibraryViewpagerPageBinding((AutofitRecyclerView) rootView, pageRecyclerview);
  }
}
