/*
 * Holds typed references to the views of the fragment_home layout, whose root is a
 * NestedScrollView. inflate builds the view tree from that layout, optionally adds it to a parent,
 * and hands it to bind. bind looks up each required child by id in a fixed order and passes them
 * all to the private constructor. If any id is missing, bind throws a NullPointerException naming
 * that resource instead of returning a partly filled binding.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.FlagView;
import com.zenvifen.vpn.ui.widget.MaxWidthLinearLayout;
import com.zenvifen.vpn.ui.widget.PowerRingView;

/**
 * Every field is final and set once in the private constructor, so instances can only come from
 * bind, directly or through inflate.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * This is the same object as homeScroll, because bind casts the one root view into both; getRoot
   * returns it.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView buyButton;

  @NonNull
  public final MaxWidthLinearLayout cardsColumn;

  @NonNull
  public final TextView connectTimerText;

  @NonNull
  public final TextView downloadText;

  @NonNull
  public final LinearLayout homeContent;

  /**
   * Not found by an id lookup like the other fields: bind casts the root view itself into this
   * field, so it is identical to rootView.
   */
  @NonNull
  public final NestedScrollView homeScroll;

  @NonNull
  public final LinearLayout infoCard;

  @NonNull
  public final PowerRingView powerRing;

  @NonNull
  public final LinearLayout profileBlock;

  @NonNull
  public final LinearLayout ringBlock;

  @NonNull
  public final TextView serverBadge;

  @NonNull
  public final FlagView serverFlag;

  @NonNull
  public final TextView serverName;

  @NonNull
  public final LinearLayout serverSelectorCard;

  @NonNull
  public final TextView serverStatus;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final View statsDivider;

  @NonNull
  public final LinearLayout statsGrid;

  @NonNull
  public final TextView statusLabel;

  @NonNull
  public final TextView statusSubtitle;

  @NonNull
  public final ImageView subscriptionIcon;

  @NonNull
  public final LinearLayout subscriptionRow;

  @NonNull
  public final TextView subscriptionText;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView uploadText;

  @NonNull
  public final TextView whitelistChip;

  @NonNull
  public final LinearLayout whitelistRow;

  @NonNull
  public final TextView whitelistText;

  private FragmentHomeBinding(@NonNull NestedScrollView rootView, @NonNull TextView buyButton,
      @NonNull MaxWidthLinearLayout cardsColumn, @NonNull TextView connectTimerText,
      @NonNull TextView downloadText, @NonNull LinearLayout homeContent,
      @NonNull NestedScrollView homeScroll, @NonNull LinearLayout infoCard,
      @NonNull PowerRingView powerRing, @NonNull LinearLayout profileBlock,
      @NonNull LinearLayout ringBlock, @NonNull TextView serverBadge, @NonNull FlagView serverFlag,
      @NonNull TextView serverName, @NonNull LinearLayout serverSelectorCard,
      @NonNull TextView serverStatus, @NonNull ImageButton settingsButton,
      @NonNull View statsDivider, @NonNull LinearLayout statsGrid, @NonNull TextView statusLabel,
      @NonNull TextView statusSubtitle, @NonNull ImageView subscriptionIcon,
      @NonNull LinearLayout subscriptionRow, @NonNull TextView subscriptionText,
      @NonNull LinearLayout topBar, @NonNull TextView uploadText, @NonNull TextView whitelistChip,
      @NonNull LinearLayout whitelistRow, @NonNull TextView whitelistText) {
    this.rootView = rootView;
    this.buyButton = buyButton;
    this.cardsColumn = cardsColumn;
    this.connectTimerText = connectTimerText;
    this.downloadText = downloadText;
    this.homeContent = homeContent;
    this.homeScroll = homeScroll;
    this.infoCard = infoCard;
    this.powerRing = powerRing;
    this.profileBlock = profileBlock;
    this.ringBlock = ringBlock;
    this.serverBadge = serverBadge;
    this.serverFlag = serverFlag;
    this.serverName = serverName;
    this.serverSelectorCard = serverSelectorCard;
    this.serverStatus = serverStatus;
    this.settingsButton = settingsButton;
    this.statsDivider = statsDivider;
    this.statsGrid = statsGrid;
    this.statusLabel = statusLabel;
    this.statusSubtitle = statusSubtitle;
    this.subscriptionIcon = subscriptionIcon;
    this.subscriptionRow = subscriptionRow;
    this.subscriptionText = subscriptionText;
    this.topBar = topBar;
    this.uploadText = uploadText;
    this.whitelistChip = whitelistChip;
    this.whitelistRow = whitelistRow;
    this.whitelistText = whitelistText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater has no parent to build layout params from, so the layout_
    // attributes on the XML root are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that the returned view is the layout's own root; inflating with true
    // would return the parent instead. Passing parent still lets LayoutInflater build layout
    // params that suit it.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView throws a
    // NullPointerException; @Nullable holds only when attachToParent is false.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups run on the freshly inflated tree, after any addView, so a missing id surfaces
    // here as the exception thrown by bind.
    return bind(root);
  }

  /**
   * rootView must be a NestedScrollView containing every required id. The 27 lookups run in field
   * order and stop at the first one that fails.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is assigned before each lookup so that it still holds the failing id when control
      // breaks out. For example, if buyButton is found but cardsColumn is not, id equals
      // R.id.cardsColumn after the block and the error message names cardsColumn.
      // findChildViewById's generic result takes the declared type, so a view with a matching id
      // but another class throws ClassCastException at the assignment.
      id = R.id.buyButton;
      TextView buyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyButton == null) {
        break missingId;
      }

      id = R.id.cardsColumn;
      MaxWidthLinearLayout cardsColumn = ViewBindings.findChildViewById(rootView, id);
      if (cardsColumn == null) {
        break missingId;
      }

      id = R.id.connectTimerText;
      TextView connectTimerText = ViewBindings.findChildViewById(rootView, id);
      if (connectTimerText == null) {
        break missingId;
      }

      id = R.id.downloadText;
      TextView downloadText = ViewBindings.findChildViewById(rootView, id);
      if (downloadText == null) {
        break missingId;
      }

      id = R.id.homeContent;
      LinearLayout homeContent = ViewBindings.findChildViewById(rootView, id);
      if (homeContent == null) {
        break missingId;
      }

      // The root is not searched for by id; it is cast directly, so a root of another type throws
      // ClassCastException here rather than the missing-id error.
      NestedScrollView homeScroll = (NestedScrollView) rootView;

      id = R.id.infoCard;
      LinearLayout infoCard = ViewBindings.findChildViewById(rootView, id);
      if (infoCard == null) {
        break missingId;
      }

      id = R.id.powerRing;
      PowerRingView powerRing = ViewBindings.findChildViewById(rootView, id);
      if (powerRing == null) {
        break missingId;
      }

      id = R.id.profileBlock;
      LinearLayout profileBlock = ViewBindings.findChildViewById(rootView, id);
      if (profileBlock == null) {
        break missingId;
      }

      id = R.id.ringBlock;
      LinearLayout ringBlock = ViewBindings.findChildViewById(rootView, id);
      if (ringBlock == null) {
        break missingId;
      }

      id = R.id.serverBadge;
      TextView serverBadge = ViewBindings.findChildViewById(rootView, id);
      if (serverBadge == null) {
        break missingId;
      }

      id = R.id.serverFlag;
      FlagView serverFlag = ViewBindings.findChildViewById(rootView, id);
      if (serverFlag == null) {
        break missingId;
      }

      id = R.id.serverName;
      TextView serverName = ViewBindings.findChildViewById(rootView, id);
      if (serverName == null) {
        break missingId;
      }

      id = R.id.serverSelectorCard;
      LinearLayout serverSelectorCard = ViewBindings.findChildViewById(rootView, id);
      if (serverSelectorCard == null) {
        break missingId;
      }

      id = R.id.serverStatus;
      TextView serverStatus = ViewBindings.findChildViewById(rootView, id);
      if (serverStatus == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.statsDivider;
      View statsDivider = ViewBindings.findChildViewById(rootView, id);
      if (statsDivider == null) {
        break missingId;
      }

      id = R.id.statsGrid;
      LinearLayout statsGrid = ViewBindings.findChildViewById(rootView, id);
      if (statsGrid == null) {
        break missingId;
      }

      id = R.id.statusLabel;
      TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusLabel == null) {
        break missingId;
      }

      id = R.id.statusSubtitle;
      TextView statusSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (statusSubtitle == null) {
        break missingId;
      }

      id = R.id.subscriptionIcon;
      ImageView subscriptionIcon = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionIcon == null) {
        break missingId;
      }

      id = R.id.subscriptionRow;
      LinearLayout subscriptionRow = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionRow == null) {
        break missingId;
      }

      id = R.id.subscriptionText;
      TextView subscriptionText = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionText == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.uploadText;
      TextView uploadText = ViewBindings.findChildViewById(rootView, id);
      if (uploadText == null) {
        break missingId;
      }

      id = R.id.whitelistChip;
      TextView whitelistChip = ViewBindings.findChildViewById(rootView, id);
      if (whitelistChip == null) {
        break missingId;
      }

      id = R.id.whitelistRow;
      LinearLayout whitelistRow = ViewBindings.findChildViewById(rootView, id);
      if (whitelistRow == null) {
        break missingId;
      }

      id = R.id.whitelistText;
      TextView whitelistText = ViewBindings.findChildViewById(rootView, id);
      if (whitelistText == null) {
        break missingId;
      }

      // Reached only when all 27 lookups succeeded; the root is passed twice, as rootView and as
      // homeScroll.
      return new FragmentHomeBinding((NestedScrollView) rootView, buyButton, cardsColumn,
          connectTimerText, downloadText, homeContent, homeScroll, infoCard, powerRing,
          profileBlock, ringBlock, serverBadge, serverFlag, serverName, serverSelectorCard,
          serverStatus, settingsButton, statsDivider, statsGrid, statusLabel, statusSubtitle,
          subscriptionIcon, subscriptionRow, subscriptionText, topBar, uploadText, whitelistChip,
          whitelistRow, whitelistText);
    }
    // Reached only after a break, with id holding the first missing view. getResourceName returns
    // the package:type/entry form, so for R.id.topBar the message ends in id/topBar. It throws
    // Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked and not caught here, so it propagates to whoever called bind or
    // inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
