/*
 * Binds the lock_pin_dialog layout: a LinearLayout root with an EditText for the PIN and a
 * TextView for error text. inflate builds the view tree and hands it to bind, which looks up both
 * children in order and stops at the first one absent. The public fields are final and set once,
 * so a binding stays tied to the tree it was made from.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

public final class LockPinDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText pinEditText;

  @NonNull
  public final TextView pinEditTextError;

  private LockPinDialogBinding(@NonNull LinearLayout rootView, @NonNull EditText pinEditText,
      @NonNull TextView pinEditTextError) {
    this.rootView = rootView;
    this.pinEditText = pinEditText;
    this.pinEditTextError = pinEditTextError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LockPinDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LockPinDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.lock_pin_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LockPinDialogBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up ID so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.pinEditText;
      EditText pinEditText = ViewBindings.findChildViewById(rootView, id);
      if (pinEditText == null) {
        break missingId;
      }

      // id is reassigned before each lookup so the code after the block reports the right view: if
      // pinEditText is found but pinEditTextError is not, the message names pinEditTextError.
      id = R.id.pinEditTextError;
      TextView pinEditTextError = ViewBindings.findChildViewById(rootView, id);
      if (pinEditTextError == null) {
        break missingId;
      }

      return new LockPinDialogBinding((LinearLayout) rootView, pinEditText, pinEditTextError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
