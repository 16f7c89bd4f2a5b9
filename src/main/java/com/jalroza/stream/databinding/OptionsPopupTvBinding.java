/*
 * Binds options_popup_tv: a LinearLayout root with a CardView background, an ImageView and a
 * ListView. inflate builds the view tree, and bind looks up the three children in that order and
 * returns a binding only if each is found and has the expected type. The popup's contents, such as
 * the list adapter, are not set here; the binding only hands out the views.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

public final class OptionsPopupTvBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView backgroundCard;

  @NonNull
  public final ImageView imageView;

  /**
   * The binding gives listview1 no adapter, so the list stays empty until the caller sets one.
   */
  @NonNull
  public final ListView listview1;

  private OptionsPopupTvBinding(@NonNull LinearLayout rootView, @NonNull CardView backgroundCard,
      @NonNull ImageView imageView, @NonNull ListView listview1) {
    this.rootView = rootView;
    this.backgroundCard = backgroundCard;
    this.imageView = imageView;
    this.listview1 = listview1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionsPopupTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionsPopupTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.options_popup_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionsPopupTvBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up ID so a missing view can be named in the error.
    int id;
    missingId: {
      // background_card is checked first, so a layout missing both it and listview1 reports
      // background_card.
      id = R.id.background_card;
      CardView backgroundCard = ViewBindings.findChildViewById(rootView, id);
      if (backgroundCard == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.listview1;
      ListView listview1 = ViewBindings.findChildViewById(rootView, id);
      if (listview1 == null) {
        break missingId;
      }

      // The root cast is not checked until this point, so a layout whose top element is not a
      // LinearLayout fails here with ClassCastException even though all three lookups passed.
      return new OptionsPopupTvBinding((LinearLayout) rootView, backgroundCard, imageView,
          listview1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
