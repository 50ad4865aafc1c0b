/*
 * Holds typed references to the fourteen child views of the login issue sheet, covering the issue
 * header, icon, buttons, progress view and rows, and the limit block with its devices, scroll,
 * segments and usage text. Callers get an instance from either inflate method, both of which end
 * in bind, or by calling bind on a root they already have. bind checks the IDs one after another
 * in a fixed order and throws a NullPointerException naming the first one that is absent. Only
 * when all fourteen resolve does it build the holder, reusing the root as sheetContent.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.FoxSpinner;

public final class SheetLoginIssueBinding implements ViewBinding {
  /**
   * Private and returned by getRoot. It refers to the same LinearLayout as sheetContent, since
   * bind supplies the root for both parameters.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView issueBody;

  @NonNull
  public final ImageView issueIcon;

  @NonNull
  public final FrameLayout issueIconTile;

  @NonNull
  public final FrameLayout issuePrimary;

  @NonNull
  public final TextView issuePrimaryText;

  @NonNull
  public final FoxSpinner issueProgress;

  @NonNull
  public final LinearLayout issueRows;

  @NonNull
  public final TextView issueSecondary;

  @NonNull
  public final TextView issueTitle;

  @NonNull
  public final LinearLayout limitBlock;

  @NonNull
  public final LinearLayout limitDevices;

  @NonNull
  public final ScrollView limitScroll;

  @NonNull
  public final LinearLayout limitSegments;

  @NonNull
  public final TextView limitUsed;

  /**
   * Not looked up by ID: bind assigns the root view here, so it is always the same object that
   * getRoot() returns.
   */
  @NonNull
  public final LinearLayout sheetContent;

  /**
   * Private, so the only way to obtain an instance is bind, which calls this only after all
   * fourteen lookups succeeded, keeping every field non-null.
   */
  private SheetLoginIssueBinding(@NonNull LinearLayout rootView, @NonNull TextView issueBody,
      @NonNull ImageView issueIcon, @NonNull FrameLayout issueIconTile,
      @NonNull FrameLayout issuePrimary, @NonNull TextView issuePrimaryText,
      @NonNull FoxSpinner issueProgress, @NonNull LinearLayout issueRows,
      @NonNull TextView issueSecondary, @NonNull TextView issueTitle,
      @NonNull LinearLayout limitBlock, @NonNull LinearLayout limitDevices,
      @NonNull ScrollView limitScroll, @NonNull LinearLayout limitSegments,
      @NonNull TextView limitUsed, @NonNull LinearLayout sheetContent) {
    this.rootView = rootView;
    this.issueBody = issueBody;
    this.issueIcon = issueIcon;
    this.issueIconTile = issueIconTile;
    this.issuePrimary = issuePrimary;
    this.issuePrimaryText = issuePrimaryText;
    this.issueProgress = issueProgress;
    this.issueRows = issueRows;
    this.issueSecondary = issueSecondary;
    this.issueTitle = issueTitle;
    this.limitBlock = limitBlock;
    this.limitDevices = limitDevices;
    this.limitScroll = limitScroll;
    this.limitSegments = limitSegments;
    this.limitUsed = limitUsed;
    this.sheetContent = sheetContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root's layout params come only from the layout and the view stays
   * detached.
   */
  @NonNull
  public static SheetLoginIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, lets the inflater derive layout params without attaching, and addView
   * attaches afterwards only on request. A true attachToParent therefore needs a non-null parent.
   */
  @NonNull
  public static SheetLoginIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_login_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The labelled block acts as an early exit: each lookup first records its ID in id, and a null
   * result breaks out before the return, skipping the remaining checks. For example, if the first
   * nine resolve but limitBlock is absent, id holds R.id.limitBlock, limitDevices through
   * limitUsed are never searched, and the exception names limitBlock. Lookup order decides which
   * view is reported when several are absent.
   */
  @NonNull
  public static SheetLoginIssueBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.issueBody;
      TextView issueBody = ViewBindings.findChildViewById(rootView, id);
      if (issueBody == null) {
        break missingId;
      }

      id = R.id.issueIcon;
      ImageView issueIcon = ViewBindings.findChildViewById(rootView, id);
      if (issueIcon == null) {
        break missingId;
      }

      id = R.id.issueIconTile;
      FrameLayout issueIconTile = ViewBindings.findChildViewById(rootView, id);
      if (issueIconTile == null) {
        break missingId;
      }

      id = R.id.issuePrimary;
      FrameLayout issuePrimary = ViewBindings.findChildViewById(rootView, id);
      if (issuePrimary == null) {
        break missingId;
      }

      id = R.id.issuePrimaryText;
      TextView issuePrimaryText = ViewBindings.findChildViewById(rootView, id);
      if (issuePrimaryText == null) {
        break missingId;
      }

      id = R.id.issueProgress;
      FoxSpinner issueProgress = ViewBindings.findChildViewById(rootView, id);
      if (issueProgress == null) {
        break missingId;
      }

      id = R.id.issueRows;
      LinearLayout issueRows = ViewBindings.findChildViewById(rootView, id);
      if (issueRows == null) {
        break missingId;
      }

      id = R.id.issueSecondary;
      TextView issueSecondary = ViewBindings.findChildViewById(rootView, id);
      if (issueSecondary == null) {
        break missingId;
      }

      id = R.id.issueTitle;
      TextView issueTitle = ViewBindings.findChildViewById(rootView, id);
      if (issueTitle == null) {
        break missingId;
      }

      id = R.id.limitBlock;
      LinearLayout limitBlock = ViewBindings.findChildViewById(rootView, id);
      if (limitBlock == null) {
        break missingId;
      }

      id = R.id.limitDevices;
      LinearLayout limitDevices = ViewBindings.findChildViewById(rootView, id);
      if (limitDevices == null) {
        break missingId;
      }

      id = R.id.limitScroll;
      ScrollView limitScroll = ViewBindings.findChildViewById(rootView, id);
      if (limitScroll == null) {
        break missingId;
      }

      id = R.id.limitSegments;
      LinearLayout limitSegments = ViewBindings.findChildViewById(rootView, id);
      if (limitSegments == null) {
        break missingId;
      }

      id = R.id.limitUsed;
      TextView limitUsed = ViewBindings.findChildViewById(rootView, id);
      if (limitUsed == null) {
        break missingId;
      }

      // The root fills sheetContent directly. Because the layout root must be a LinearLayout, any
      // other root type throws ClassCastException here.
      LinearLayout sheetContent = (LinearLayout) rootView;

      return new SheetLoginIssueBinding((LinearLayout) rootView, issueBody, issueIcon,
          issueIconTile, issuePrimary, issuePrimaryText, issueProgress, issueRows, issueSecondary,
          issueTitle, limitBlock, limitDevices, limitScroll, limitSegments, limitUsed,
          sheetContent);
    }
    // Only a break reaches this point. getResourceName converts the stored numeric ID into a
    // package:type/entry string such as <package>:id/limitBlock, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
