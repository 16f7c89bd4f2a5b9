/*
 * Binds the sort_bottom_single_provider_choice layout, a FrameLayout holding two ImageViews and a
 * TextView. inflate creates the view and passes it to bind, which finds action_settings, pinicon
 * and text1 in that order. The binding is built only when all three are found; otherwise the first
 * missing id is reported in a NullPointerException.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

@SuppressWarnings("all")
public final class SortBottomSingleProviderChoiceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView actionSettings;

  @NonNull
  public final ImageView pinicon;

  @NonNull
  public final TextView text1;

  private SortBottomSingleProviderChoiceBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView actionSettings, @NonNull ImageView pinicon, @NonNull TextView text1) {
    this.rootView = rootView;
    this.actionSettings = actionSettings;
    this.pinicon = pinicon;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SortBottomSingleProviderChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SortBottomSingleProviderChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the FrameLayout root is what bind receives; attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.sort_bottom_single_provider_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SortBottomSingleProviderChoiceBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so the error can name the missing one.
    int id;
    missingId: {
      id = R.id.action_settings;
      ImageView actionSettings = ViewBindings.findChildViewById(rootView, id);
      if (actionSettings == null) {
        break missingId;
      }

      id = R.id.pinicon;
      ImageView pinicon = ViewBindings.findChildViewById(rootView, id);
      if (pinicon == null) {
        break missingId;
      }

      // Unlike the single-choice layouts, text1 here is a child found by R.id.text1 rather than
      // the root itself.
      id = R.id.text1;
      TextView text1 = ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      // actionSettings and pinicon are both ImageViews, so their argument order must match the
      // constructor parameters or the fields would hold the wrong views.
      return new SortBottomSingleProviderChoiceBinding((FrameLayout) rootView, actionSettings,
          pinicon, text1);
    }
    // Example: with action_settings present and pinicon missing, id holds R.id.pinicon and the
    // message names it; text1 is not searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
