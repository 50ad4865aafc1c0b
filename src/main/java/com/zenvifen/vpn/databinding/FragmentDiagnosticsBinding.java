/*
 * Gives typed, non-null access to the views of the fragment_diagnostics layout. inflate builds the
 * tree from that layout, optionally adds it to a parent, and hands the root to bind. bind resolves
 * twenty-two child ids one after another and stops at the first it cannot find. The root
 * FrameLayout is used directly, without a lookup, for both the private root and diagRoot. Once
 * built, the binding exposes only final references, and screens read and change the views through
 * these fields.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.MaxWidthLinearLayout;

/**
 * Construction goes only through bind; the private constructor stores the views it is given
 * without checks and relies on bind to have found each one.
 */
public final class FragmentDiagnosticsBinding implements ViewBinding {
  /**
   * Same object as diagRoot, since bind passes rootView for both; this is what getRoot hands back.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView againButton;

  @NonNull
  public final FrameLayout backButton;

  @NonNull
  public final LinearLayout codeBox;

  @NonNull
  public final TextView codeHint;

  @NonNull
  public final TextView codeText;

  @NonNull
  public final TextView copyButton;

  @NonNull
  public final MaxWidthLinearLayout diagContent;

  /**
   * Not a child of the root but the root itself, so bind sets it from a cast rather than an id
   * lookup.
   */
  @NonNull
  public final FrameLayout diagRoot;

  @NonNull
  public final NestedScrollView diagScroll;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView logText;

  @NonNull
  public final EditText noteInput;

  @NonNull
  public final LinearLayout sendButton;

  @NonNull
  public final LinearLayout sendCard;

  @NonNull
  public final TextView sendLabel;

  @NonNull
  public final ProgressBar sendProgress;

  @NonNull
  public final LinearLayout sentCard;

  @NonNull
  public final ImageView shareLog;

  @NonNull
  public final LinearLayout stateRows;

  @NonNull
  public final LinearLayout techBlock;

  @NonNull
  public final ImageView techChevron;

  @NonNull
  public final LinearLayout techHeader;

  @NonNull
  public final LinearLayout toSupportButton;

  /**
   * Parameters are positional and many share a type, among them eight LinearLayout and seven
   * TextView. Swapping two in the call from bind would still compile and wire the wrong views, so
   * keep the order identical in both places.
   */
  private FragmentDiagnosticsBinding(@NonNull FrameLayout rootView, @NonNull TextView againButton,
      @NonNull FrameLayout backButton, @NonNull LinearLayout codeBox, @NonNull TextView codeHint,
      @NonNull TextView codeText, @NonNull TextView copyButton,
      @NonNull MaxWidthLinearLayout diagContent, @NonNull FrameLayout diagRoot,
      @NonNull NestedScrollView diagScroll, @NonNull TextView errorText, @NonNull TextView logText,
      @NonNull EditText noteInput, @NonNull LinearLayout sendButton, @NonNull LinearLayout sendCard,
      @NonNull TextView sendLabel, @NonNull ProgressBar sendProgress,
      @NonNull LinearLayout sentCard, @NonNull ImageView shareLog, @NonNull LinearLayout stateRows,
      @NonNull LinearLayout techBlock, @NonNull ImageView techChevron,
      @NonNull LinearLayout techHeader, @NonNull LinearLayout toSupportButton) {
    this.rootView = rootView;
    this.againButton = againButton;
    this.backButton = backButton;
    this.codeBox = codeBox;
    this.codeHint = codeHint;
    this.codeText = codeText;
    this.copyButton = copyButton;
    this.diagContent = diagContent;
    this.diagRoot = diagRoot;
    this.diagScroll = diagScroll;
    this.errorText = errorText;
    this.logText = logText;
    this.noteInput = noteInput;
    this.sendButton = sendButton;
    this.sendCard = sendCard;
    this.sendLabel = sendLabel;
    this.sendProgress = sendProgress;
    this.sentCard = sentCard;
    this.shareLog = shareLog;
    this.stateRows = stateRows;
    this.techBlock = techBlock;
    this.techChevron = techChevron;
    this.techHeader = techHeader;
    this.toSupportButton = toSupportButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the root carries no layout params derived from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps inflate from returning parent in place of the layout root. Attachment,
    // if wanted, is done by addView just below and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_diagnostics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any failure in bind comes after the addView above, so the root may already be inside parent
    // when the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticsBinding bind(@NonNull View rootView) {
    // Set before every lookup, so it always names the view being searched for when a break leaves
    // the block.
    int id;
    missingId: {
      id = R.id.againButton;
      // findChildViewById is generic, so the result is cast to TextView on assignment. A view with
      // this id of another class throws ClassCastException here instead of reaching the missing-id
      // message.
      TextView againButton = ViewBindings.findChildViewById(rootView, id);
      if (againButton == null) {
        break missingId;
      }

      id = R.id.backButton;
      FrameLayout backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.codeBox;
      LinearLayout codeBox = ViewBindings.findChildViewById(rootView, id);
      if (codeBox == null) {
        break missingId;
      }

      id = R.id.codeHint;
      TextView codeHint = ViewBindings.findChildViewById(rootView, id);
      if (codeHint == null) {
        break missingId;
      }

      id = R.id.codeText;
      TextView codeText = ViewBindings.findChildViewById(rootView, id);
      if (codeText == null) {
        break missingId;
      }

      id = R.id.copyButton;
      TextView copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.diagContent;
      MaxWidthLinearLayout diagContent = ViewBindings.findChildViewById(rootView, id);
      if (diagContent == null) {
        break missingId;
      }

      // findChildViewById looks only among the root's descendants, never the root, so the root is
      // taken by cast. A root that is not a FrameLayout fails with ClassCastException.
      FrameLayout diagRoot = (FrameLayout) rootView;

      id = R.id.diagScroll;
      NestedScrollView diagScroll = ViewBindings.findChildViewById(rootView, id);
      if (diagScroll == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.noteInput;
      EditText noteInput = ViewBindings.findChildViewById(rootView, id);
      if (noteInput == null) {
        break missingId;
      }

      id = R.id.sendButton;
      LinearLayout sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.sendCard;
      LinearLayout sendCard = ViewBindings.findChildViewById(rootView, id);
      if (sendCard == null) {
        break missingId;
      }

      id = R.id.sendLabel;
      TextView sendLabel = ViewBindings.findChildViewById(rootView, id);
      if (sendLabel == null) {
        break missingId;
      }

      id = R.id.sendProgress;
      ProgressBar sendProgress = ViewBindings.findChildViewById(rootView, id);
      if (sendProgress == null) {
        break missingId;
      }

      id = R.id.sentCard;
      LinearLayout sentCard = ViewBindings.findChildViewById(rootView, id);
      if (sentCard == null) {
        break missingId;
      }

      id = R.id.shareLog;
      ImageView shareLog = ViewBindings.findChildViewById(rootView, id);
      if (shareLog == null) {
        break missingId;
      }

      id = R.id.stateRows;
      LinearLayout stateRows = ViewBindings.findChildViewById(rootView, id);
      if (stateRows == null) {
        break missingId;
      }

      id = R.id.techBlock;
      LinearLayout techBlock = ViewBindings.findChildViewById(rootView, id);
      if (techBlock == null) {
        break missingId;
      }

      id = R.id.techChevron;
      ImageView techChevron = ViewBindings.findChildViewById(rootView, id);
      if (techChevron == null) {
        break missingId;
      }

      id = R.id.techHeader;
      LinearLayout techHeader = ViewBindings.findChildViewById(rootView, id);
      if (techHeader == null) {
        break missingId;
      }

      id = R.id.toSupportButton;
      LinearLayout toSupportButton = ViewBindings.findChildViewById(rootView, id);
      if (toSupportButton == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups succeeded; rootView is cast again for the private
      // root field, and diagRoot is the same object.
      return new FragmentDiagnosticsBinding((FrameLayout) rootView, againButton, backButton,
          codeBox, codeHint, codeText, copyButton, diagContent, diagRoot, diagScroll, errorText,
          logText, noteInput, sendButton, sendCard, sendLabel, sendProgress, sentCard, shareLog,
          stateRows, techBlock, techChevron, techHeader, toSupportButton);
    }
    // Example: with sendCard and sentCard both missing, the break happens at sendCard, so id still
    // equals R.id.sendCard and only that name is reported; sentCard is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException even though nothing was dereferenced, so callers
    // that catch other types will not see it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
