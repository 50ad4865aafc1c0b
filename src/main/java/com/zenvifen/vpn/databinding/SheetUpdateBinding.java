/*
 * Wraps the sheet_update layout in an object whose public fields give typed access to its views.
 * Instances come only from bind, called either directly on an inflated root or through the inflate
 * overloads, which inflate sheet_update first. bind finishes all eighteen child lookups before the
 * private constructor runs, so every field of a returned binding is set. A missing child ends in a
 * NullPointerException naming its ID.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;

public final class SheetUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout changelogBlock;

  @NonNull
  public final LinearLayout changelogList;

  /**
   * Refers to the same LinearLayout as rootView; this field is public, while rootView is reached
   * through getRoot.
   */
  @NonNull
  public final LinearLayout sheetContent;

  @NonNull
  public final LinearLayout updateActions;

  @NonNull
  public final TextView updateAutoInstall;

  @NonNull
  public final LinearLayout updateDone;

  @NonNull
  public final TextView updateDoneButton;

  @NonNull
  public final ImageView updateDoneIcon;

  @NonNull
  public final TextView updateDoneText;

  @NonNull
  public final TextView updateDoneTitle;

  @NonNull
  public final LinearLayout updateHead;

  @NonNull
  public final ImageView updateIcon;

  @NonNull
  public final FrameLayout updateIconBox;

  @NonNull
  public final TextView updateLater;

  /**
   * Held as a ProgressBar, so the view with ID updateProgress must be a ProgressBar or subclass,
   * or bind fails with ClassCastException at that lookup.
   */
  @NonNull
  public final ProgressBar updateProgress;

  @NonNull
  public final LinearLayout updateProgressBlock;

  @NonNull
  public final TextView updateStart;

  @NonNull
  public final TextView updateSubtitle;

  @NonNull
  public final TextView updateTitle;

  /**
   * Private, so an instance can only come from bind, which has already checked every argument for
   * null.
   */
  private SheetUpdateBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout changelogBlock, @NonNull LinearLayout changelogList,
      @NonNull LinearLayout sheetContent, @NonNull LinearLayout updateActions,
      @NonNull TextView updateAutoInstall, @NonNull LinearLayout updateDone,
      @NonNull TextView updateDoneButton, @NonNull ImageView updateDoneIcon,
      @NonNull TextView updateDoneText, @NonNull TextView updateDoneTitle,
      @NonNull LinearLayout updateHead, @NonNull ImageView updateIcon,
      @NonNull FrameLayout updateIconBox, @NonNull TextView updateLater,
      @NonNull ProgressBar updateProgress, @NonNull LinearLayout updateProgressBlock,
      @NonNull TextView updateStart, @NonNull TextView updateSubtitle,
      @NonNull TextView updateTitle) {
    this.rootView = rootView;
    this.changelogBlock = changelogBlock;
    this.changelogList = changelogList;
    this.sheetContent = sheetContent;
    this.updateActions = updateActions;
    this.updateAutoInstall = updateAutoInstall;
    this.updateDone = updateDone;
    this.updateDoneButton = updateDoneButton;
    this.updateDoneIcon = updateDoneIcon;
    this.updateDoneText = updateDoneText;
    this.updateDoneTitle = updateDoneTitle;
    this.updateHead = updateHead;
    this.updateIcon = updateIcon;
    this.updateIconBox = updateIconBox;
    this.updateLater = updateLater;
    this.updateProgress = updateProgress;
    this.updateProgressBlock = updateProgressBlock;
    this.updateStart = updateStart;
    this.updateSubtitle = updateSubtitle;
    this.updateTitle = updateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no parent to produce params from, and the
    // root is left detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, because inflating with true would return the parent instead
    // of the sheet root; the root is inflated detached and added in the next step.
    View root = inflater.inflate(R.layout.sheet_update, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetUpdateBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so the throw after it can still read the last ID tried.
    int id;
    missingId: {
      // Each step records the ID before looking it up and leaves the block on the first null, so
      // only the first missing child is reported. With both updateDone and updateTitle absent, the
      // message names updateDone.
      id = R.id.changelogBlock;
      LinearLayout changelogBlock = ViewBindings.findChildViewById(rootView, id);
      if (changelogBlock == null) {
        break missingId;
      }

      id = R.id.changelogList;
      LinearLayout changelogList = ViewBindings.findChildViewById(rootView, id);
      if (changelogList == null) {
        break missingId;
      }

      // The root doubles as sheetContent and is taken by cast instead of lookup, so a root that is
      // not a LinearLayout fails here.
      LinearLayout sheetContent = (LinearLayout) rootView;

      id = R.id.updateActions;
      LinearLayout updateActions = ViewBindings.findChildViewById(rootView, id);
      if (updateActions == null) {
        break missingId;
      }

      id = R.id.updateAutoInstall;
      TextView updateAutoInstall = ViewBindings.findChildViewById(rootView, id);
      if (updateAutoInstall == null) {
        break missingId;
      }

      id = R.id.updateDone;
      LinearLayout updateDone = ViewBindings.findChildViewById(rootView, id);
      if (updateDone == null) {
        break missingId;
      }

      id = R.id.updateDoneButton;
      TextView updateDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (updateDoneButton == null) {
        break missingId;
      }

      id = R.id.updateDoneIcon;
      ImageView updateDoneIcon = ViewBindings.findChildViewById(rootView, id);
      if (updateDoneIcon == null) {
        break missingId;
      }

      id = R.id.updateDoneText;
      TextView updateDoneText = ViewBindings.findChildViewById(rootView, id);
      if (updateDoneText == null) {
        break missingId;
      }

      id = R.id.updateDoneTitle;
      TextView updateDoneTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateDoneTitle == null) {
        break missingId;
      }

      id = R.id.updateHead;
      LinearLayout updateHead = ViewBindings.findChildViewById(rootView, id);
      if (updateHead == null) {
        break missingId;
      }

      id = R.id.updateIcon;
      ImageView updateIcon = ViewBindings.findChildViewById(rootView, id);
      if (updateIcon == null) {
        break missingId;
      }

      id = R.id.updateIconBox;
      FrameLayout updateIconBox = ViewBindings.findChildViewById(rootView, id);
      if (updateIconBox == null) {
        break missingId;
      }

      id = R.id.updateLater;
      TextView updateLater = ViewBindings.findChildViewById(rootView, id);
      if (updateLater == null) {
        break missingId;
      }

      id = R.id.updateProgress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      id = R.id.updateProgressBlock;
      LinearLayout updateProgressBlock = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressBlock == null) {
        break missingId;
      }

      id = R.id.updateStart;
      TextView updateStart = ViewBindings.findChildViewById(rootView, id);
      if (updateStart == null) {
        break missingId;
      }

      id = R.id.updateSubtitle;
      TextView updateSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (updateSubtitle == null) {
        break missingId;
      }

      id = R.id.updateTitle;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      // rootView is cast again for the constructor, so the rootView and sheetContent fields end up
      // pointing at one object.
      return new SheetUpdateBinding((LinearLayout) rootView, changelogBlock, changelogList,
          sheetContent, updateActions, updateAutoInstall, updateDone, updateDoneButton,
          updateDoneIcon, updateDoneText, updateDoneTitle, updateHead, updateIcon, updateIconBox,
          updateLater, updateProgress, updateProgressBlock, updateStart, updateSubtitle,
          updateTitle);
    }
    // id names the missing child, and getResourceName turns it into a package-qualified name, such
    // as one ending in id/updateTitle.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
