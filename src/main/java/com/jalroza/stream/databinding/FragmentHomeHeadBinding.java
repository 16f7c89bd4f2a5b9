/*
 * Gives typed access to the views of the fragment_home_head layout, so callers need no repeated
 * findViewById calls. A caller either inflates the layout through one of the two inflate methods,
 * both of which end in bind, or passes an already inflated view straight to bind. bind looks up
 * each required child by resource ID in a fixed order and stops at the first one that is absent,
 * throwing an exception that names that ID. Only when every lookup succeeds does it build the
 * object. The resulting instance holds the private root plus twenty-nine public final view
 * references, which never change after construction.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.jalroza.stream.R;

/**
 * Implements ViewBinding, so getRoot hands back the top LinearLayout. The constructor is private,
 * so instances come only from bind, directly or through inflate, and every field has therefore
 * passed bind's null checks.
 */
public final class FragmentHomeHeadBinding implements ViewBinding {
  /**
   * The layout's top-level view, returned by getRoot. bind casts the inflated root to
   * LinearLayout, so a root of any other class fails with ClassCastException before an instance
   * exists.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView alternateHomeHeadProfileCard;

  @NonNull
  public final LinearLayout alternateHomeHeadProfilePadding;

  @NonNull
  public final ImageView alternateHomeHeadProfilePic;

  @NonNull
  public final LinearLayout alternativeAccountPadding;

  @NonNull
  public final FrameLayout homeBookmarkParentItemTitle;

  @NonNull
  public final RecyclerView homeBookmarkedChildRecyclerview;

  @NonNull
  public final LinearLayout homeBookmarkedHolder;

  @NonNull
  public final CardView homeHeadProfileCard;

  @NonNull
  public final LinearLayout homeHeadProfilePadding;

  @NonNull
  public final ImageView homeHeadProfilePic;

  /**
   * Holds the same object as rootView, because bind takes it from the cast root rather than from a
   * child lookup.
   */
  @NonNull
  public final LinearLayout homeHeader;

  /**
   * Declared as plain View, so the layout may use any view class for this ID, but only View
   * methods are reachable without a cast.
   */
  @NonNull
  public final View homeNonePadding;

  @NonNull
  public final LinearLayout homePadding;

  @NonNull
  public final Chip homePlanToWatchBtt;

  @NonNull
  public final TextView homePreviewBookmark;

  @NonNull
  public final LinearLayout homePreviewDots;

  @NonNull
  public final TextView homePreviewInfo;

  @NonNull
  public final MaterialButton homePreviewPlay;

  @NonNull
  public final LinearLayout homePreviewTitleHolder;

  @NonNull
  public final ViewPager2 homePreviewViewpager;

  @NonNull
  public final FrameLayout homePreviewViewpagerText;

  @NonNull
  public final SearchView homeSearch;

  @NonNull
  public final Chip homeTypeCompletedBtt;

  @NonNull
  public final Chip homeTypeDroppedBtt;

  @NonNull
  public final Chip homeTypeOnHoldBtt;

  @NonNull
  public final Chip homeTypeWatchingBtt;

  @NonNull
  public final RecyclerView homeWatchChildRecyclerview;

  @NonNull
  public final LinearLayout homeWatchHolder;

  @NonNull
  public final TextView homeWatchParentItemTitle;

  /**
   * Only stores references and checks nothing, relying on bind to have rejected nulls. Many
   * parameters share a type, such as the LinearLayout, Chip and CardView ones, so a swapped
   * argument order in bind would still compile but wire the wrong views to fields.
   */
  private FragmentHomeHeadBinding(@NonNull LinearLayout rootView,
      @NonNull CardView alternateHomeHeadProfileCard,
      @NonNull LinearLayout alternateHomeHeadProfilePadding,
      @NonNull ImageView alternateHomeHeadProfilePic,
      @NonNull LinearLayout alternativeAccountPadding,
      @NonNull FrameLayout homeBookmarkParentItemTitle,
      @NonNull RecyclerView homeBookmarkedChildRecyclerview,
      @NonNull LinearLayout homeBookmarkedHolder, @NonNull CardView homeHeadProfileCard,
      @NonNull LinearLayout homeHeadProfilePadding, @NonNull ImageView homeHeadProfilePic,
      @NonNull LinearLayout homeHeader, @NonNull View homeNonePadding,
      @NonNull LinearLayout homePadding, @NonNull Chip homePlanToWatchBtt,
      @NonNull TextView homePreviewBookmark, @NonNull LinearLayout homePreviewDots,
      @NonNull TextView homePreviewInfo, @NonNull MaterialButton homePreviewPlay,
      @NonNull LinearLayout homePreviewTitleHolder, @NonNull ViewPager2 homePreviewViewpager,
      @NonNull FrameLayout homePreviewViewpagerText, @NonNull SearchView homeSearch,
      @NonNull Chip homeTypeCompletedBtt, @NonNull Chip homeTypeDroppedBtt,
      @NonNull Chip homeTypeOnHoldBtt, @NonNull Chip homeTypeWatchingBtt,
      @NonNull RecyclerView homeWatchChildRecyclerview, @NonNull LinearLayout homeWatchHolder,
      @NonNull TextView homeWatchParentItemTitle) {
    this.rootView = rootView;
    this.alternateHomeHeadProfileCard = alternateHomeHeadProfileCard;
    this.alternateHomeHeadProfilePadding = alternateHomeHeadProfilePadding;
    this.alternateHomeHeadProfilePic = alternateHomeHeadProfilePic;
    this.alternativeAccountPadding = alternativeAccountPadding;
    this.homeBookmarkParentItemTitle = homeBookmarkParentItemTitle;
    this.homeBookmarkedChildRecyclerview = homeBookmarkedChildRecyclerview;
    this.homeBookmarkedHolder = homeBookmarkedHolder;
    this.homeHeadProfileCard = homeHeadProfileCard;
    this.homeHeadProfilePadding = homeHeadProfilePadding;
    this.homeHeadProfilePic = homeHeadProfilePic;
    this.homeHeader = homeHeader;
    this.homeNonePadding = homeNonePadding;
    this.homePadding = homePadding;
    this.homePlanToWatchBtt = homePlanToWatchBtt;
    this.homePreviewBookmark = homePreviewBookmark;
    this.homePreviewDots = homePreviewDots;
    this.homePreviewInfo = homePreviewInfo;
    this.homePreviewPlay = homePreviewPlay;
    this.homePreviewTitleHolder = homePreviewTitleHolder;
    this.homePreviewViewpager = homePreviewViewpager;
    this.homePreviewViewpagerText = homePreviewViewpagerText;
    this.homeSearch = homeSearch;
    this.homeTypeCompletedBtt = homeTypeCompletedBtt;
    this.homeTypeDroppedBtt = homeTypeDroppedBtt;
    this.homeTypeOnHoldBtt = homeTypeOnHoldBtt;
    this.homeTypeWatchingBtt = homeTypeWatchingBtt;
    this.homeWatchChildRecyclerview = homeWatchChildRecyclerview;
    this.homeWatchHolder = homeWatchHolder;
    this.homeWatchParentItemTitle = homeWatchParentItemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent: the root gets no parent-derived LayoutParams and stays detached, for
   * callers that attach it themselves later.
   */
  @NonNull
  public static FragmentHomeHeadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeHeadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. A non-null parent still supplies LayoutParams for
    // the root, and this way inflate returns the inflated root itself, which bind needs, instead
    // of the parent it would return when attaching.
    View root = inflater.inflate(R.layout.fragment_home_head, parent, false);
    if (attachToParent) {
      // Attaching happens only after inflation, so the root keeps the LayoutParams that the parent
      // generated above.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a view from any source, for example one already inflated by a fragment. Each lookup
   * searches only below rootView, so a view that exists elsewhere in the window does not count.
   */
  @NonNull
  public static FragmentHomeHeadBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block, so that after any break it still holds the ID whose
    // lookup failed and the error message can name it.
    int id;
    // Every break leaves this block and falls through to the throw below. The return at the end of
    // the block is the only successful exit.
    missingId: {
      id = R.id.alternate_home_head_profile_card;
      // findChildViewById returns null when no descendant carries the ID. A view that has the ID
      // but the wrong class instead fails here with ClassCastException, skipping the missing-ID
      // message.
      CardView alternateHomeHeadProfileCard = ViewBindings.findChildViewById(rootView, id);
      if (alternateHomeHeadProfileCard == null) {
        break missingId;
      }

      // Assigning id before each lookup keeps the reported name in step with the failing view.
      // Only the first missing view is reported, even if later ones are missing too.
      id = R.id.alternate_home_head_profile_padding;
      LinearLayout alternateHomeHeadProfilePadding = ViewBindings.findChildViewById(rootView, id);
      if (alternateHomeHeadProfilePadding == null) {
        break missingId;
      }

      id = R.id.alternate_home_head_profile_pic;
      ImageView alternateHomeHeadProfilePic = ViewBindings.findChildViewById(rootView, id);
      if (alternateHomeHeadProfilePic == null) {
        break missingId;
      }

      id = R.id.alternative_account_padding;
      LinearLayout alternativeAccountPadding = ViewBindings.findChildViewById(rootView, id);
      if (alternativeAccountPadding == null) {
        break missingId;
      }

      id = R.id.home_bookmark_parent_item_title;
      FrameLayout homeBookmarkParentItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeBookmarkParentItemTitle == null) {
        break missingId;
      }

      id = R.id.home_bookmarked_child_recyclerview;
      // Must be an androidx RecyclerView in the layout, or the implicit cast on this assignment
      // throws.
      RecyclerView homeBookmarkedChildRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (homeBookmarkedChildRecyclerview == null) {
        break missingId;
      }

      id = R.id.home_bookmarked_holder;
      LinearLayout homeBookmarkedHolder = ViewBindings.findChildViewById(rootView, id);
      if (homeBookmarkedHolder == null) {
        break missingId;
      }

      id = R.id.home_head_profile_card;
      CardView homeHeadProfileCard = ViewBindings.findChildViewById(rootView, id);
      if (homeHeadProfileCard == null) {
        break missingId;
      }

      id = R.id.home_head_profile_padding;
      LinearLayout homeHeadProfilePadding = ViewBindings.findChildViewById(rootView, id);
      if (homeHeadProfilePadding == null) {
        break missingId;
      }

      id = R.id.home_head_profile_pic;
      ImageView homeHeadProfilePic = ViewBindings.findChildViewById(rootView, id);
      if (homeHeadProfilePic == null) {
        break missingId;
      }

      // Taken from the root by a cast instead of a lookup, because the child search skips the root
      // itself and would return null for the root's own ID.
      LinearLayout homeHeader = (LinearLayout) rootView;

      id = R.id.home_none_padding;
      // Any view class satisfies this lookup, since the local is typed View.
      View homeNonePadding = ViewBindings.findChildViewById(rootView, id);
      if (homeNonePadding == null) {
        break missingId;
      }

      id = R.id.home_padding;
      LinearLayout homePadding = ViewBindings.findChildViewById(rootView, id);
      if (homePadding == null) {
        break missingId;
      }

      id = R.id.home_plan_to_watch_btt;
      // The five Chip lookups here and below each require a Material Chip, so a plain view
      // carrying one of these IDs fails the cast.
      Chip homePlanToWatchBtt = ViewBindings.findChildViewById(rootView, id);
      if (homePlanToWatchBtt == null) {
        break missingId;
      }

      id = R.id.home_preview_bookmark;
      TextView homePreviewBookmark = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewBookmark == null) {
        break missingId;
      }

      id = R.id.home_preview_dots;
      LinearLayout homePreviewDots = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewDots == null) {
        break missingId;
      }

      id = R.id.home_preview_info;
      TextView homePreviewInfo = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewInfo == null) {
        break missingId;
      }

      id = R.id.home_preview_play;
      // Needs a MaterialButton, not a plain Button, under this ID.
      MaterialButton homePreviewPlay = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewPlay == null) {
        break missingId;
      }

      id = R.id.home_preview_title_holder;
      LinearLayout homePreviewTitleHolder = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewTitleHolder == null) {
        break missingId;
      }

      id = R.id.home_preview_viewpager;
      // Needs a ViewPager2. The older ViewPager class does not extend it and would throw
      // ClassCastException here.
      ViewPager2 homePreviewViewpager = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewViewpager == null) {
        break missingId;
      }

      id = R.id.home_preview_viewpager_text;
      FrameLayout homePreviewViewpagerText = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewViewpagerText == null) {
        break missingId;
      }

      id = R.id.home_search;
      // The layout must use the appcompat SearchView. The platform android.widget.SearchView is a
      // different class and would fail this assignment.
      SearchView homeSearch = ViewBindings.findChildViewById(rootView, id);
      if (homeSearch == null) {
        break missingId;
      }

      id = R.id.home_type_completed_btt;
      Chip homeTypeCompletedBtt = ViewBindings.findChildViewById(rootView, id);
      if (homeTypeCompletedBtt == null) {
        break missingId;
      }

      id = R.id.home_type_dropped_btt;
      Chip homeTypeDroppedBtt = ViewBindings.findChildViewById(rootView, id);
      if (homeTypeDroppedBtt == null) {
        break missingId;
      }

      id = R.id.home_type_on_hold_btt;
      Chip homeTypeOnHoldBtt = ViewBindings.findChildViewById(rootView, id);
      if (homeTypeOnHoldBtt == null) {
        break missingId;
      }

      id = R.id.home_type_watching_btt;
      Chip homeTypeWatchingBtt = ViewBindings.findChildViewById(rootView, id);
      if (homeTypeWatchingBtt == null) {
        break missingId;
      }

      id = R.id.home_watch_child_recyclerview;
      // Needs an androidx RecyclerView under this ID, like the bookmarked list above.
      RecyclerView homeWatchChildRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (homeWatchChildRecyclerview == null) {
        break missingId;
      }

      id = R.id.home_watch_holder;
      LinearLayout homeWatchHolder = ViewBindings.findChildViewById(rootView, id);
      if (homeWatchHolder == null) {
        break missingId;
      }

      id = R.id.home_watch_parent_item_title;
      TextView homeWatchParentItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeWatchParentItemTitle == null) {
        break missingId;
      }

      // Reached only after every lookup returned non-null. The cast root is passed both as
      // rootView and, through homeHeader, as a field, so the two always refer to the same view.
      return new FragmentHomeHeadBinding((LinearLayout) rootView, alternateHomeHeadProfileCard,
          alternateHomeHeadProfilePadding, alternateHomeHeadProfilePic, alternativeAccountPadding,
          homeBookmarkParentItemTitle, homeBookmarkedChildRecyclerview, homeBookmarkedHolder,
          homeHeadProfileCard, homeHeadProfilePadding, homeHeadProfilePic, homeHeader,
          homeNonePadding, homePadding, homePlanToWatchBtt, homePreviewBookmark, homePreviewDots,
          homePreviewInfo, homePreviewPlay, homePreviewTitleHolder, homePreviewViewpager,
          homePreviewViewpagerText, homeSearch, homeTypeCompletedBtt, homeTypeDroppedBtt,
          homeTypeOnHoldBtt, homeTypeWatchingBtt, homeWatchChildRecyclerview, homeWatchHolder,
          homeWatchParentItemTitle);
    }
    // Turns the numeric ID into its full resource name in package:type/entry form. For example, if
    // the home_search lookup failed, id still holds R.id.home_search and the message ends with an
    // entry such as id/home_search.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals the missing view as a NullPointerException. No partly built binding is returned, so
    // callers either get every view or none.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
