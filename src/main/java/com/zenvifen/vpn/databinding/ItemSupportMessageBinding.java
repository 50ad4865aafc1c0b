/*
 * Exposes the views of the item_support_message layout under a ConstraintLayout root. The layout
 * holds a bubble and message text, a file row with name and size, a media container with
 * thumbnail, duration and play overlay, a voice row with play, duration and a VoiceWaveformView,
 * and a footer with time and status. The inflate overloads produce the tree and pass it to bind.
 * bind looks up seventeen children one by one, reuses the root as rowRoot, and only then calls the
 * private constructor. The layout must therefore contain all seventeen child ids, whichever views
 * a caller later uses.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.VoiceWaveformView;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemSupportMessageBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout, unlike the LinearLayout roots of the other bindings in this
   * package; getRoot returns it with that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final LinearLayout fileRow;

  @NonNull
  public final TextView fileSize;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final FrameLayout mediaContainer;

  @NonNull
  public final TextView mediaDuration;

  /**
   * bind assigns the lookup for this id without checking its class, so any view other than a
   * ShapeableImageView under mediaThumb fails there with ClassCastException.
   */
  @NonNull
  public final ShapeableImageView mediaThumb;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView operatorName;

  @NonNull
  public final FrameLayout playOverlay;

  /**
   * The same object as rootView, assigned by cast in bind rather than found by id.
   */
  @NonNull
  public final ConstraintLayout rowRoot;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView voiceDuration;

  @NonNull
  public final ImageView voicePlay;

  @NonNull
  public final LinearLayout voiceRow;

  @NonNull
  public final VoiceWaveformView voiceWave;

  private ItemSupportMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bubble, @NonNull TextView fileName, @NonNull LinearLayout fileRow,
      @NonNull TextView fileSize, @NonNull LinearLayout footer,
      @NonNull FrameLayout mediaContainer, @NonNull TextView mediaDuration,
      @NonNull ShapeableImageView mediaThumb, @NonNull TextView messageText,
      @NonNull TextView operatorName, @NonNull FrameLayout playOverlay,
      @NonNull ConstraintLayout rowRoot, @NonNull ImageView statusIcon, @NonNull TextView timeText,
      @NonNull TextView voiceDuration, @NonNull ImageView voicePlay,
      @NonNull LinearLayout voiceRow, @NonNull VoiceWaveformView voiceWave) {
    // The constructor only stores references. bind is its only caller, and bind has done all the
    // checking before it gets here.
    this.rootView = rootView;
    this.bubble = bubble;
    this.fileName = fileName;
    this.fileRow = fileRow;
    this.fileSize = fileSize;
    this.footer = footer;
    this.mediaContainer = mediaContainer;
    this.mediaDuration = mediaDuration;
    this.mediaThumb = mediaThumb;
    this.messageText = messageText;
    this.operatorName = operatorName;
    this.playOverlay = playOverlay;
    this.rowRoot = rowRoot;
    this.statusIcon = statusIcon;
    this.timeText = timeText;
    this.voiceDuration = voiceDuration;
    this.voicePlay = voicePlay;
    this.voiceRow = voiceRow;
    this.voiceWave = voiceWave;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSupportMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment, so the root gets no layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSupportMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. addView attaches when asked, and then the parent must not be null.
    View root = inflater.inflate(R.layout.item_support_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSupportMessageBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the error below can name the missing view.
    int id;
    // Seventeen lookups run in the order below, and the first null breaks out with id still set to
    // that view's id. A layout missing both fileName and voiceWave reports only fileName.
    missingId: {
      id = R.id.bubble;
      LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.fileName;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.fileRow;
      LinearLayout fileRow = ViewBindings.findChildViewById(rootView, id);
      if (fileRow == null) {
        break missingId;
      }

      id = R.id.fileSize;
      TextView fileSize = ViewBindings.findChildViewById(rootView, id);
      if (fileSize == null) {
        break missingId;
      }

      id = R.id.footer;
      LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.mediaContainer;
      FrameLayout mediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (mediaContainer == null) {
        break missingId;
      }

      id = R.id.mediaDuration;
      TextView mediaDuration = ViewBindings.findChildViewById(rootView, id);
      if (mediaDuration == null) {
        break missingId;
      }

      id = R.id.mediaThumb;
      ShapeableImageView mediaThumb = ViewBindings.findChildViewById(rootView, id);
      if (mediaThumb == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.operatorName;
      TextView operatorName = ViewBindings.findChildViewById(rootView, id);
      if (operatorName == null) {
        break missingId;
      }

      id = R.id.playOverlay;
      FrameLayout playOverlay = ViewBindings.findChildViewById(rootView, id);
      if (playOverlay == null) {
        break missingId;
      }

      // rowRoot is the root view itself, so it is taken by cast. A root that is not a
      // ConstraintLayout throws ClassCastException here, before statusIcon and the later lookups
      // run.
      ConstraintLayout rowRoot = (ConstraintLayout) rootView;

      id = R.id.statusIcon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.voiceDuration;
      TextView voiceDuration = ViewBindings.findChildViewById(rootView, id);
      if (voiceDuration == null) {
        break missingId;
      }

      id = R.id.voicePlay;
      ImageView voicePlay = ViewBindings.findChildViewById(rootView, id);
      if (voicePlay == null) {
        break missingId;
      }

      id = R.id.voiceRow;
      LinearLayout voiceRow = ViewBindings.findChildViewById(rootView, id);
      if (voiceRow == null) {
        break missingId;
      }

      id = R.id.voiceWave;
      VoiceWaveformView voiceWave = ViewBindings.findChildViewById(rootView, id);
      if (voiceWave == null) {
        break missingId;
      }

      // rootView reaches the constructor twice, as the root and as rowRoot, so both fields refer
      // to one view.
      return new ItemSupportMessageBinding((ConstraintLayout) rootView, bubble, fileName, fileRow,
          fileSize, footer, mediaContainer, mediaDuration, mediaThumb, messageText, operatorName,
          playOverlay, rowRoot, statusIcon, timeText, voiceDuration, voicePlay, voiceRow, voiceWave);
    }
    // getResourceName gives the full package:type/entry name of the failed id. An id the resources
    // cannot name would throw Resources.NotFoundException instead of the NullPointerException
    // below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
