/*
 * Binds the speed_dialog layout, a LinearLayout holding five MaterialButtons, a Slider, two
 * FloatingActionButtons and a TextView. inflate builds the view tree and passes it to bind, which
 * looks up all nine children by id in a fixed order. If every lookup succeeds it builds the
 * holder; at the first miss it stops and throws an exception naming that id. Later ids in the
 * sequence are not searched after a miss.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.slider.Slider;
import com.jalroza.stream.R;

@SuppressWarnings("all")
public final class SpeedDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton speed100;

  @NonNull
  public final MaterialButton speed125;

  @NonNull
  public final MaterialButton speed150;

  @NonNull
  public final MaterialButton speed200;

  @NonNull
  public final MaterialButton speed25;

  @NonNull
  public final Slider speedBar;

  @NonNull
  public final FloatingActionButton speedMinus;

  @NonNull
  public final FloatingActionButton speedPlus;

  @NonNull
  public final TextView speedText;

  private SpeedDialogBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton speed100,
      @NonNull MaterialButton speed125, @NonNull MaterialButton speed150,
      @NonNull MaterialButton speed200, @NonNull MaterialButton speed25,
      @NonNull Slider speedBar, @NonNull FloatingActionButton speedMinus,
      @NonNull FloatingActionButton speedPlus, @NonNull TextView speedText) {
    this.rootView = rootView;
    this.speed100 = speed100;
    this.speed125 = speed125;
    this.speed150 = speed150;
    this.speed200 = speed200;
    this.speed25 = speed25;
    this.speedBar = speedBar;
    this.speedMinus = speedMinus;
    this.speedPlus = speedPlus;
    this.speedText = speedText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeedDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpeedDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the LinearLayout root for bind; parent only
    // supplies layout params, and attachToParent true requires it to be non-null.
    View root = inflater.inflate(R.layout.speed_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpeedDialogBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so the error can name the missing one.
    int id;
    missingId: {
      // Each lookup searches below rootView and casts on assignment, so a view of the wrong type
      // under any of these ids throws ClassCastException instead of reaching the missing-view
      // path.
      id = R.id.speed_100;
      MaterialButton speed100 = ViewBindings.findChildViewById(rootView, id);
      if (speed100 == null) {
        break missingId;
      }

      id = R.id.speed_125;
      MaterialButton speed125 = ViewBindings.findChildViewById(rootView, id);
      if (speed125 == null) {
        break missingId;
      }

      id = R.id.speed_150;
      MaterialButton speed150 = ViewBindings.findChildViewById(rootView, id);
      if (speed150 == null) {
        break missingId;
      }

      id = R.id.speed_200;
      MaterialButton speed200 = ViewBindings.findChildViewById(rootView, id);
      if (speed200 == null) {
        break missingId;
      }

      // Lookups run in the order written, so speed_25 is checked after speed_200; when several ids
      // are missing, only the first in this sequence is reported.
      id = R.id.speed_25;
      MaterialButton speed25 = ViewBindings.findChildViewById(rootView, id);
      if (speed25 == null) {
        break missingId;
      }

      id = R.id.speed_bar;
      // The Slider result is cast the same way as the buttons; a different widget under speed_bar
      // fails here.
      Slider speedBar = ViewBindings.findChildViewById(rootView, id);
      if (speedBar == null) {
        break missingId;
      }

      id = R.id.speed_minus;
      FloatingActionButton speedMinus = ViewBindings.findChildViewById(rootView, id);
      if (speedMinus == null) {
        break missingId;
      }

      id = R.id.speed_plus;
      FloatingActionButton speedPlus = ViewBindings.findChildViewById(rootView, id);
      if (speedPlus == null) {
        break missingId;
      }

      id = R.id.speed_text;
      TextView speedText = ViewBindings.findChildViewById(rootView, id);
      if (speedText == null) {
        break missingId;
      }

      // Five arguments are MaterialButtons and two are FloatingActionButtons, so a swap among them
      // still compiles but binds the wrong views; speed25 follows speed200 to match the parameter
      // list.
      return new SpeedDialogBinding((LinearLayout) rootView, speed100, speed125, speed150, speed200,
          speed25, speedBar, speedMinus, speedPlus, speedText);
    }
    // Example: if every button and speed_bar are found but speed_minus is not, id holds
    // R.id.speed_minus and the message names it; speed_plus and speed_text are skipped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
