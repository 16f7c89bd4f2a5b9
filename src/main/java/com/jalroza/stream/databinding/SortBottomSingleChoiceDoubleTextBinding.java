/*
 * Binds the sort_bottom_single_choice_double_text layout, a LinearLayout row holding two
 * ImageViews and two TextViews. inflate builds the row and hands it to bind, which finds the four
 * children in a fixed order: drawable_end, drawable_start, main_text, secondary_text. The holder
 * is built only when every lookup succeeds; the first miss ends the search and raises an exception
 * that names that id.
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

@SuppressWarnings("all")
public final class SortBottomSingleChoiceDoubleTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView drawableEnd;

  @NonNull
  public final ImageView drawableStart;

  @NonNull
  public final TextView mainText;

  @NonNull
  public final TextView secondaryText;

  private SortBottomSingleChoiceDoubleTextBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView drawableEnd, @NonNull ImageView drawableStart, @NonNull TextView mainText,
      @NonNull TextView secondaryText) {
    this.rootView = rootView;
    this.drawableEnd = drawableEnd;
    this.drawableStart = drawableStart;
    this.mainText = mainText;
    this.secondaryText = secondaryText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SortBottomSingleChoiceDoubleTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SortBottomSingleChoiceDoubleTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated unattached so the LinearLayout root, not parent, reaches bind; attaching
    // afterward needs a non-null parent.
    View root = inflater.inflate(R.layout.sort_bottom_single_choice_double_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SortBottomSingleChoiceDoubleTextBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so the error can name the missing one.
    int id;
    missingId: {
      id = R.id.drawable_end;
      // The lookup searches below rootView, and the assignment casts the result, so a view under
      // this id that is not an ImageView throws ClassCastException.
      ImageView drawableEnd = ViewBindings.findChildViewById(rootView, id);
      if (drawableEnd == null) {
        break missingId;
      }

      id = R.id.drawable_start;
      ImageView drawableStart = ViewBindings.findChildViewById(rootView, id);
      if (drawableStart == null) {
        break missingId;
      }

      id = R.id.main_text;
      TextView mainText = ViewBindings.findChildViewById(rootView, id);
      if (mainText == null) {
        break missingId;
      }

      id = R.id.secondary_text;
      TextView secondaryText = ViewBindings.findChildViewById(rootView, id);
      if (secondaryText == null) {
        break missingId;
      }

      // The two ImageViews and the two TextViews share a type, so swapping arguments here would
      // still compile but would wire the wrong views to fields.
      return new SortBottomSingleChoiceDoubleTextBinding((LinearLayout) rootView, drawableEnd,
          drawableStart, mainText, secondaryText);
    }
    // Example: if drawable_end and drawable_start exist but main_text does not, id is
    // R.id.main_text and the message names it; secondary_text is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
