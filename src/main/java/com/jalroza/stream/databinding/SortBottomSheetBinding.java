/*
 * Binds the sort_bottom_sheet layout, a LinearLayout root holding two ListViews and a LinearLayout
 * container, to typed fields. inflate builds the view tree and passes it to bind. bind looks up
 * each required child by id in a fixed order and builds the holder only when all three are found;
 * otherwise it throws, naming the first id that was missing.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

@SuppressWarnings("all")
public final class SortBottomSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView sortProviders;

  @NonNull
  public final ListView sortSubtitles;

  @NonNull
  public final LinearLayout sortSubtitlesHolder;

  private SortBottomSheetBinding(@NonNull LinearLayout rootView, @NonNull ListView sortProviders,
      @NonNull ListView sortSubtitles, @NonNull LinearLayout sortSubtitlesHolder) {
    this.rootView = rootView;
    this.sortProviders = sortProviders;
    this.sortSubtitles = sortSubtitles;
    this.sortSubtitlesHolder = sortSubtitlesHolder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SortBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SortBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the layout root, not parent, comes back for bind; attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.sort_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SortBottomSheetBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so the error can name the missing one.
    int id;
    missingId: {
      id = R.id.sort_providers;
      // findChildViewById searches below rootView; its generic result is cast on assignment, so a
      // view of another type under this id throws ClassCastException.
      ListView sortProviders = ViewBindings.findChildViewById(rootView, id);
      if (sortProviders == null) {
        break missingId;
      }

      id = R.id.sort_subtitles;
      ListView sortSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (sortSubtitles == null) {
        break missingId;
      }

      id = R.id.sort_subtitles_holder;
      LinearLayout sortSubtitlesHolder = ViewBindings.findChildViewById(rootView, id);
      if (sortSubtitlesHolder == null) {
        break missingId;
      }

      return new SortBottomSheetBinding((LinearLayout) rootView, sortProviders, sortSubtitles,
          sortSubtitlesHolder);
    }
    // Example: if sort_providers is found but sort_subtitles is not, id still holds
    // R.id.sort_subtitles, and the message ends with that resource's name in package:type/entry
    // form; sort_subtitles_holder is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
