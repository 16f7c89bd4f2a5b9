/*
 * Wraps the loading_episode layout, exposing only its LinearLayout root; no children are looked up
 * or stored.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalroza.stream.R;

public final class LoadingEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LoadingEpisodeBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the view is not attached and the root's layout attributes do not
    // become layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.loading_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingEpisodeBinding bind(@NonNull View rootView) {
    // bind has no IDs to check, so it fails only on a null root here or with ClassCastException if
    // the root is not a LinearLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LoadingEpisodeBinding((LinearLayout) rootView);
  }
}
