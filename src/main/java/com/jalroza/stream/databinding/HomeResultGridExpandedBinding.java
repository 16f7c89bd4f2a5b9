/*
 * Binds the home_result_grid_expanded layout, which has the same fourteen views as
 * HomeResultGridBinding but under a separate CardView root. Here background_card is a descendant
 * found by ID rather than the root itself. bind therefore performs fourteen lookups, starting with
 * background_card and continuing in field order, and the constructor receives the root and the
 * background card as two different objects. inflate only builds the tree; all checking happens in
 * bind, which returns a fully populated binding or throws a NullPointerException naming the first
 * absent ID.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.jalroza.stream.R;

/**
 * A view binding for [HomeResultGridExpandedBinding]
 */
public final class HomeResultGridExpandedBinding implements ViewBinding {
  /**
   * Returned by getRoot and encloses backgroundCard rather than being it, so code that styles the
   * card must use backgroundCard, not the root.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView backgroundCard;

  @NonNull
  public final TextView episodeText;

  @NonNull
  public final TextView imageText;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ShapeableImageView searchItemDownloadPlay;

  @NonNull
  public final TextView textAudio;

  @NonNull
  public final TextView textFlag;

  @NonNull
  public final TextView textIsDub;

  @NonNull
  public final TextView textIsSub;

  @NonNull
  public final TextView textQuality;

  @NonNull
  public final TextView textRating;

  @NonNull
  public final ImageView titleShadow;

  @NonNull
  public final CircularProgressIndicator watchProgress;

  @NonNull
  public final FrameLayout watchProgressContainer;

  /**
   * Private, so only bind, after every lookup has passed, can create an instance. The order of the
   * fifteen arguments must match the call in bind, since eight share the TextView type and two
   * share ImageView.
   */
  private HomeResultGridExpandedBinding(@NonNull CardView rootView,
      @NonNull CardView backgroundCard, @NonNull TextView episodeText, @NonNull TextView imageText,
      @NonNull ImageView imageView, @NonNull ShapeableImageView searchItemDownloadPlay,
      @NonNull TextView textAudio, @NonNull TextView textFlag, @NonNull TextView textIsDub,
      @NonNull TextView textIsSub, @NonNull TextView textQuality, @NonNull TextView textRating,
      @NonNull ImageView titleShadow, @NonNull CircularProgressIndicator watchProgress,
      @NonNull FrameLayout watchProgressContainer) {
    this.rootView = rootView;
    this.backgroundCard = backgroundCard;
    this.episodeText = episodeText;
    this.imageText = imageText;
    this.imageView = imageView;
    this.searchItemDownloadPlay = searchItemDownloadPlay;
    this.textAudio = textAudio;
    this.textFlag = textFlag;
    this.textIsDub = textIsDub;
    this.textIsSub = textIsSub;
    this.textQuality = textQuality;
    this.textRating = textRating;
    this.titleShadow = titleShadow;
    this.watchProgress = watchProgress;
    this.watchProgressContainer = watchProgressContainer;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeResultGridExpandedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeResultGridExpandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind gets the CardView root itself. When attachToParent is true, the
    // parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.home_result_grid_expanded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeResultGridExpandedBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run top to bottom, with id updated before each search. If background_card is
    // missing, the first lookup fails, so the message names background_card even when every other
    // view exists. If it is present but watchProgress is not, twelve lookups succeed and the
    // message names watchProgress.
    missingId: {
      id = R.id.background_card;
      // findChildViewById examines the root's children and their descendants but not the root, so
      // background_card must sit inside the root card. A match of the wrong class throws
      // ClassCastException instead of breaking out.
      CardView backgroundCard = ViewBindings.findChildViewById(rootView, id);
      if (backgroundCard == null) {
        break missingId;
      }

      id = R.id.episode_text;
      TextView episodeText = ViewBindings.findChildViewById(rootView, id);
      if (episodeText == null) {
        break missingId;
      }

      id = R.id.imageText;
      TextView imageText = ViewBindings.findChildViewById(rootView, id);
      if (imageText == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.search_item_download_play;
      ShapeableImageView searchItemDownloadPlay = ViewBindings.findChildViewById(rootView, id);
      if (searchItemDownloadPlay == null) {
        break missingId;
      }

      id = R.id.text_audio;
      TextView textAudio = ViewBindings.findChildViewById(rootView, id);
      if (textAudio == null) {
        break missingId;
      }

      id = R.id.text_flag;
      TextView textFlag = ViewBindings.findChildViewById(rootView, id);
      if (textFlag == null) {
        break missingId;
      }

      id = R.id.text_is_dub;
      TextView textIsDub = ViewBindings.findChildViewById(rootView, id);
      if (textIsDub == null) {
        break missingId;
      }

      id = R.id.text_is_sub;
      TextView textIsSub = ViewBindings.findChildViewById(rootView, id);
      if (textIsSub == null) {
        break missingId;
      }

      id = R.id.text_quality;
      TextView textQuality = ViewBindings.findChildViewById(rootView, id);
      if (textQuality == null) {
        break missingId;
      }

      id = R.id.text_rating;
      TextView textRating = ViewBindings.findChildViewById(rootView, id);
      if (textRating == null) {
        break missingId;
      }

      id = R.id.title_shadow;
      ImageView titleShadow = ViewBindings.findChildViewById(rootView, id);
      if (titleShadow == null) {
        break missingId;
      }

      id = R.id.watchProgress;
      CircularProgressIndicator watchProgress = ViewBindings.findChildViewById(rootView, id);
      if (watchProgress == null) {
        break missingId;
      }

      id = R.id.watch_progress_container;
      FrameLayout watchProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (watchProgressContainer == null) {
        break missingId;
      }

      // The root is cast to CardView only here, after all fourteen lookups succeed, so a layout
      // whose root is another type fails at this point rather than earlier.
      return new HomeResultGridExpandedBinding((CardView) rootView, backgroundCard, episodeText,
          imageText, imageView, searchItemDownloadPlay, textAudio, textFlag, textIsDub, textIsSub,
          textQuality, textRating, titleShadow, watchProgress, watchProgressContainer);
    }
    // Control reaches this line only by a break, with id naming the first view not found, and the
    // exception carries that full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
