/*
 * Gives typed, non-null references to the views of the fragment_support layout, so callers need no
 * repeated ID lookups or casts. Either inflate overload builds the view hierarchy and passes its
 * root to bind. bind finds each child by ID in a fixed order and hands all of them, with the root,
 * to the private constructor. bind either returns a complete binding or throws, so every field of
 * a returned instance is set once and never reassigned. The binding keeps no other state.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.LiveWaveView;

/**
 * The narrowed getRoot return type lets callers use the root as a ConstraintLayout without
 * casting.
 */
public final class FragmentSupportBinding implements ViewBinding {
  /**
   * Private, so it is read only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView attachButton;

  @NonNull
  public final LinearLayout composeRow;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final LinearLayout inputBar;

  @NonNull
  public final EditText messageInput;

  @NonNull
  public final RecyclerView messagesList;

  @NonNull
  public final ImageView micButton;

  @NonNull
  public final TextView recordCancel;

  /**
   * Typed as plain View, so the lookup for this ID accepts a view of any class.
   */
  @NonNull
  public final View recordDot;

  @NonNull
  public final LinearLayout recordLockPill;

  @NonNull
  public final LinearLayout recordPill;

  @NonNull
  public final ImageView recordSend;

  /**
   * The layout must place a LiveWaveView, or a subclass, under this ID; any other class fails the
   * lookup in bind with a ClassCastException.
   */
  @NonNull
  public final LiveWaveView recordWave;

  @NonNull
  public final LinearLayout recordingBar;

  @NonNull
  public final TextView recordingHint;

  @NonNull
  public final TextView recordingTimer;

  @NonNull
  public final TextView scrollDownBadge;

  @NonNull
  public final FrameLayout scrollDownFab;

  @NonNull
  public final ImageView sendButton;

  @NonNull
  public final TextView supportSubtitle;

  @NonNull
  public final TextView supportTitle;

  @NonNull
  public final LinearLayout topBar;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument; the
   * constructor only stores the references.
   */
  private FragmentSupportBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView attachButton, @NonNull LinearLayout composeRow,
      @NonNull LinearLayout emptyState, @NonNull LinearLayout inputBar,
      @NonNull EditText messageInput, @NonNull RecyclerView messagesList,
      @NonNull ImageView micButton, @NonNull TextView recordCancel, @NonNull View recordDot,
      @NonNull LinearLayout recordLockPill, @NonNull LinearLayout recordPill,
      @NonNull ImageView recordSend, @NonNull LiveWaveView recordWave,
      @NonNull LinearLayout recordingBar, @NonNull TextView recordingHint,
      @NonNull TextView recordingTimer, @NonNull TextView scrollDownBadge,
      @NonNull FrameLayout scrollDownFab, @NonNull ImageView sendButton,
      @NonNull TextView supportSubtitle, @NonNull TextView supportTitle,
      @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.attachButton = attachButton;
    this.composeRow = composeRow;
    this.emptyState = emptyState;
    this.inputBar = inputBar;
    this.messageInput = messageInput;
    this.messagesList = messagesList;
    this.micButton = micButton;
    this.recordCancel = recordCancel;
    this.recordDot = recordDot;
    this.recordLockPill = recordLockPill;
    this.recordPill = recordPill;
    this.recordSend = recordSend;
    this.recordWave = recordWave;
    this.recordingBar = recordingBar;
    this.recordingHint = recordingHint;
    this.recordingTimer = recordingTimer;
    this.scrollDownBadge = scrollDownBadge;
    this.scrollDownFab = scrollDownFab;
    this.sendButton = sendButton;
    this.supportSubtitle = supportSubtitle;
    this.supportTitle = supportTitle;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build layout params from, so root-level
   * layout attributes are not applied; use the three-argument overload when the destination
   * ViewGroup is known.
   */
  @NonNull
  public static FragmentSupportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true requires a non-null parent, because parent.addView is called
   * directly.
   */
  @NonNull
  public static FragmentSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false builds layout params from the parent without attaching. Attaching
    // separately below means bind always receives the layout's own root, never the parent.
    View root = inflater.inflate(R.layout.fragment_support, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, a root attached above stays in parent.
    return bind(root);
  }

  /**
   * Works on any root that is a ConstraintLayout holding all twenty-two IDs below.
   * ViewBindings.findChildViewById searches only beneath the root and returns null when the root
   * is not a ViewGroup.
   */
  @NonNull
  public static FragmentSupportBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Each failed null check jumps out of the labeled block to the throw below, skipping all later
    // lookups and the constructor, while id holds the ID that just failed. Example: if
    // messageInput is absent, the first four lookups succeed, id becomes R.id.messageInput, and
    // the exception names that resource.
    missingId: {
      id = R.id.attachButton;
      // The generic result is cast to ImageView on assignment, so a view of another class under
      // this ID throws ClassCastException rather than the missing-view error.
      ImageView attachButton = ViewBindings.findChildViewById(rootView, id);
      if (attachButton == null) {
        break missingId;
      }

      id = R.id.composeRow;
      LinearLayout composeRow = ViewBindings.findChildViewById(rootView, id);
      if (composeRow == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.inputBar;
      LinearLayout inputBar = ViewBindings.findChildViewById(rootView, id);
      if (inputBar == null) {
        break missingId;
      }

      id = R.id.messageInput;
      EditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messagesList;
      RecyclerView messagesList = ViewBindings.findChildViewById(rootView, id);
      if (messagesList == null) {
        break missingId;
      }

      id = R.id.micButton;
      ImageView micButton = ViewBindings.findChildViewById(rootView, id);
      if (micButton == null) {
        break missingId;
      }

      id = R.id.recordCancel;
      TextView recordCancel = ViewBindings.findChildViewById(rootView, id);
      if (recordCancel == null) {
        break missingId;
      }

      id = R.id.recordDot;
      View recordDot = ViewBindings.findChildViewById(rootView, id);
      if (recordDot == null) {
        break missingId;
      }

      id = R.id.recordLockPill;
      LinearLayout recordLockPill = ViewBindings.findChildViewById(rootView, id);
      if (recordLockPill == null) {
        break missingId;
      }

      id = R.id.recordPill;
      LinearLayout recordPill = ViewBindings.findChildViewById(rootView, id);
      if (recordPill == null) {
        break missingId;
      }

      id = R.id.recordSend;
      ImageView recordSend = ViewBindings.findChildViewById(rootView, id);
      if (recordSend == null) {
        break missingId;
      }

      id = R.id.recordWave;
      LiveWaveView recordWave = ViewBindings.findChildViewById(rootView, id);
      if (recordWave == null) {
        break missingId;
      }

      id = R.id.recordingBar;
      LinearLayout recordingBar = ViewBindings.findChildViewById(rootView, id);
      if (recordingBar == null) {
        break missingId;
      }

      id = R.id.recordingHint;
      TextView recordingHint = ViewBindings.findChildViewById(rootView, id);
      if (recordingHint == null) {
        break missingId;
      }

      id = R.id.recordingTimer;
      TextView recordingTimer = ViewBindings.findChildViewById(rootView, id);
      if (recordingTimer == null) {
        break missingId;
      }

      id = R.id.scrollDownBadge;
      TextView scrollDownBadge = ViewBindings.findChildViewById(rootView, id);
      if (scrollDownBadge == null) {
        break missingId;
      }

      id = R.id.scrollDownFab;
      FrameLayout scrollDownFab = ViewBindings.findChildViewById(rootView, id);
      if (scrollDownFab == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageView sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.supportSubtitle;
      TextView supportSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (supportSubtitle == null) {
        break missingId;
      }

      id = R.id.supportTitle;
      TextView supportTitle = ViewBindings.findChildViewById(rootView, id);
      if (supportTitle == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Reached only when all lookups returned non-null; the cast throws ClassCastException if the
      // layout's root is not a ConstraintLayout.
      return new FragmentSupportBinding((ConstraintLayout) rootView, attachButton, composeRow,
          emptyState, inputBar, messageInput, messagesList, micButton, recordCancel, recordDot,
          recordLockPill, recordPill, recordSend, recordWave, recordingBar, recordingHint,
          recordingTimer, scrollDownBadge, scrollDownFab, sendButton, supportSubtitle, supportTitle,
          topBar);
    }
    // getResourceName turns the numeric ID into its package:type/entry form, so the message shows
    // a readable name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
