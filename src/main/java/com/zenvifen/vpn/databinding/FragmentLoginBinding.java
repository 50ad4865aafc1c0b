/*
 * Gives typed access to the views of the login layout by finding each one once and holding it in a
 * final field. Either inflate builds the layout, optionally adds it to a parent, and passes the
 * new root to bind. bind looks up every child id in a fixed order and builds the object only when
 * all are present. If one is missing, it throws with that id's resource name. After construction
 * the binding only hands out the views it holds; it keeps no other state.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.zenvifen.vpn.ui.widget.MaxWidthLinearLayout;

/**
 * Instances come only from bind, so every public field below refers to a view that was found under
 * the same root.
 */
public final class FragmentLoginBinding implements ViewBinding {
  /**
   * Holds the same object as loginRoot, because bind passes the root view in both places; getRoot
   * returns it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView clearButton;

  @NonNull
  public final FrameLayout foxBox;

  @NonNull
  public final ImageView foxImage;

  @NonNull
  public final LinearLayout keyBox;

  @NonNull
  public final ImageView keyIcon;

  @NonNull
  public final EditText keyInput;

  @NonNull
  public final LinearLayout labelRow;

  @NonNull
  public final FrameLayout loginButton;

  @NonNull
  public final TextView loginButtonText;

  @NonNull
  public final MaxWidthLinearLayout loginColumn;

  @NonNull
  public final LinearLayout loginContent;

  @NonNull
  public final FoxSpinner loginProgress;

  @NonNull
  public final FrameLayout loginRoot;

  @NonNull
  public final ScrollView loginScroll;

  @NonNull
  public final TextView loginSlogan;

  @NonNull
  public final TextView loginTitle;

  @NonNull
  public final ImageView msgIcon;

  @NonNull
  public final TextView msgLink;

  @NonNull
  public final TextView msgText;

  @NonNull
  public final LinearLayout offlineBanner;

  @NonNull
  public final View offlineDot;

  @NonNull
  public final FrameLayout offlineIconTile;

  @NonNull
  public final LinearLayout pasteButton;

  @NonNull
  public final LinearLayout qrLoginButton;

  @NonNull
  public final LinearLayout successAuto;

  @NonNull
  public final FrameLayout successBadge;

  @NonNull
  public final ImageView successBadgeIcon;

  @NonNull
  public final TextView successDevices;

  @NonNull
  public final LinearLayout successDevicesRow;

  @NonNull
  public final View successDivider;

  @NonNull
  public final LinearLayout successExpired;

  @NonNull
  public final View successFill;

  @NonNull
  public final TextView successHome;

  @NonNull
  public final TextView successRenew;

  @NonNull
  public final FrameLayout successScreen;

  @NonNull
  public final TextView successSub;

  @NonNull
  public final TextView successText;

  @NonNull
  public final LinearLayout telegramLink;

  /**
   * Private so that no instance can exist without bind's null checks. The constructor only stores
   * its arguments, in the same order as the fields.
   */
  private FragmentLoginBinding(@NonNull FrameLayout rootView, @NonNull ImageView clearButton,
      @NonNull FrameLayout foxBox, @NonNull ImageView foxImage, @NonNull LinearLayout keyBox,
      @NonNull ImageView keyIcon, @NonNull EditText keyInput, @NonNull LinearLayout labelRow,
      @NonNull FrameLayout loginButton, @NonNull TextView loginButtonText,
      @NonNull MaxWidthLinearLayout loginColumn, @NonNull LinearLayout loginContent,
      @NonNull FoxSpinner loginProgress, @NonNull FrameLayout loginRoot,
      @NonNull ScrollView loginScroll, @NonNull TextView loginSlogan, @NonNull TextView loginTitle,
      @NonNull ImageView msgIcon, @NonNull TextView msgLink, @NonNull TextView msgText,
      @NonNull LinearLayout offlineBanner, @NonNull View offlineDot,
      @NonNull FrameLayout offlineIconTile, @NonNull LinearLayout pasteButton,
      @NonNull LinearLayout qrLoginButton, @NonNull LinearLayout successAuto,
      @NonNull FrameLayout successBadge, @NonNull ImageView successBadgeIcon,
      @NonNull TextView successDevices, @NonNull LinearLayout successDevicesRow,
      @NonNull View successDivider, @NonNull LinearLayout successExpired,
      @NonNull View successFill, @NonNull TextView successHome, @NonNull TextView successRenew,
      @NonNull FrameLayout successScreen, @NonNull TextView successSub,
      @NonNull TextView successText, @NonNull LinearLayout telegramLink) {
    this.rootView = rootView;
    this.clearButton = clearButton;
    this.foxBox = foxBox;
    this.foxImage = foxImage;
    this.keyBox = keyBox;
    this.keyIcon = keyIcon;
    this.keyInput = keyInput;
    this.labelRow = labelRow;
    this.loginButton = loginButton;
    this.loginButtonText = loginButtonText;
    this.loginColumn = loginColumn;
    this.loginContent = loginContent;
    this.loginProgress = loginProgress;
    this.loginRoot = loginRoot;
    this.loginScroll = loginScroll;
    this.loginSlogan = loginSlogan;
    this.loginTitle = loginTitle;
    this.msgIcon = msgIcon;
    this.msgLink = msgLink;
    this.msgText = msgText;
    this.offlineBanner = offlineBanner;
    this.offlineDot = offlineDot;
    this.offlineIconTile = offlineIconTile;
    this.pasteButton = pasteButton;
    this.qrLoginButton = qrLoginButton;
    this.successAuto = successAuto;
    this.successBadge = successBadge;
    this.successBadgeIcon = successBadgeIcon;
    this.successDevices = successDevices;
    this.successDevicesRow = successDevicesRow;
    this.successDivider = successDivider;
    this.successExpired = successExpired;
    this.successFill = successFill;
    this.successHome = successHome;
    this.successRenew = successRenew;
    this.successScreen = successScreen;
    this.successSub = successSub;
    this.successText = successText;
    this.telegramLink = telegramLink;
  }

  /**
   * Returns the outermost FrameLayout of the layout; a caller adds this view to its screen.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout params from a container.
   */
  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent may be null only when attachToParent is false, because the attach branch calls
   * addView on it directly.
   */
  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes LayoutInflater return the layout's own root rather
    // than the parent. A non-null parent still supplies layout params for that root. The root
    // therefore always reaches bind, and the root's own type is what bind casts.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    // Adding the view here, after inflation, keeps the attach step separate from the value that
    // inflate returns.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing child surfaces as the exception from bind, after the root may already have been
    // added to the parent.
    return bind(root);
  }

  /**
   * Binds to an already inflated layout whose root must be a FrameLayout holding children with all
   * the ids checked below.
   */
  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block has only two exits: the constructor call at its end, or a break. Because
    // id is assigned before every lookup, after a break it still holds the id that failed. For
    // example, if both keyIcon and msgText are absent, keyIcon is checked first, so the error
    // names keyIcon and msgText is never searched for.
    missingId: {
      id = R.id.clearButton;
      // ViewBindings.findChildViewById searches the root's descendants, not the root itself, and
      // returns null when no view has the id. The declared type of each local sets the cast
      // applied to the found view.
      ImageView clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.foxBox;
      FrameLayout foxBox = ViewBindings.findChildViewById(rootView, id);
      if (foxBox == null) {
        break missingId;
      }

      id = R.id.foxImage;
      ImageView foxImage = ViewBindings.findChildViewById(rootView, id);
      if (foxImage == null) {
        break missingId;
      }

      id = R.id.keyBox;
      LinearLayout keyBox = ViewBindings.findChildViewById(rootView, id);
      if (keyBox == null) {
        break missingId;
      }

      id = R.id.keyIcon;
      ImageView keyIcon = ViewBindings.findChildViewById(rootView, id);
      if (keyIcon == null) {
        break missingId;
      }

      id = R.id.keyInput;
      EditText keyInput = ViewBindings.findChildViewById(rootView, id);
      if (keyInput == null) {
        break missingId;
      }

      id = R.id.labelRow;
      LinearLayout labelRow = ViewBindings.findChildViewById(rootView, id);
      if (labelRow == null) {
        break missingId;
      }

      id = R.id.loginButton;
      FrameLayout loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginButtonText;
      TextView loginButtonText = ViewBindings.findChildViewById(rootView, id);
      if (loginButtonText == null) {
        break missingId;
      }

      id = R.id.loginColumn;
      MaxWidthLinearLayout loginColumn = ViewBindings.findChildViewById(rootView, id);
      if (loginColumn == null) {
        break missingId;
      }

      id = R.id.loginContent;
      LinearLayout loginContent = ViewBindings.findChildViewById(rootView, id);
      if (loginContent == null) {
        break missingId;
      }

      id = R.id.loginProgress;
      FoxSpinner loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      // The root is not searched for, because it is taken directly from the argument. The cast
      // throws ClassCastException if the root is not a FrameLayout, but only when every earlier
      // lookup has succeeded.
      FrameLayout loginRoot = (FrameLayout) rootView;

      id = R.id.loginScroll;
      ScrollView loginScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginScroll == null) {
        break missingId;
      }

      id = R.id.loginSlogan;
      TextView loginSlogan = ViewBindings.findChildViewById(rootView, id);
      if (loginSlogan == null) {
        break missingId;
      }

      id = R.id.loginTitle;
      TextView loginTitle = ViewBindings.findChildViewById(rootView, id);
      if (loginTitle == null) {
        break missingId;
      }

      id = R.id.msgIcon;
      ImageView msgIcon = ViewBindings.findChildViewById(rootView, id);
      if (msgIcon == null) {
        break missingId;
      }

      id = R.id.msgLink;
      TextView msgLink = ViewBindings.findChildViewById(rootView, id);
      if (msgLink == null) {
        break missingId;
      }

      id = R.id.msgText;
      TextView msgText = ViewBindings.findChildViewById(rootView, id);
      if (msgText == null) {
        break missingId;
      }

      id = R.id.offlineBanner;
      LinearLayout offlineBanner = ViewBindings.findChildViewById(rootView, id);
      if (offlineBanner == null) {
        break missingId;
      }

      id = R.id.offlineDot;
      View offlineDot = ViewBindings.findChildViewById(rootView, id);
      if (offlineDot == null) {
        break missingId;
      }

      id = R.id.offlineIconTile;
      FrameLayout offlineIconTile = ViewBindings.findChildViewById(rootView, id);
      if (offlineIconTile == null) {
        break missingId;
      }

      id = R.id.pasteButton;
      LinearLayout pasteButton = ViewBindings.findChildViewById(rootView, id);
      if (pasteButton == null) {
        break missingId;
      }

      id = R.id.qrLoginButton;
      LinearLayout qrLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (qrLoginButton == null) {
        break missingId;
      }

      id = R.id.successAuto;
      LinearLayout successAuto = ViewBindings.findChildViewById(rootView, id);
      if (successAuto == null) {
        break missingId;
      }

      id = R.id.successBadge;
      FrameLayout successBadge = ViewBindings.findChildViewById(rootView, id);
      if (successBadge == null) {
        break missingId;
      }

      id = R.id.successBadgeIcon;
      ImageView successBadgeIcon = ViewBindings.findChildViewById(rootView, id);
      if (successBadgeIcon == null) {
        break missingId;
      }

      id = R.id.successDevices;
      TextView successDevices = ViewBindings.findChildViewById(rootView, id);
      if (successDevices == null) {
        break missingId;
      }

      id = R.id.successDevicesRow;
      LinearLayout successDevicesRow = ViewBindings.findChildViewById(rootView, id);
      if (successDevicesRow == null) {
        break missingId;
      }

      id = R.id.successDivider;
      View successDivider = ViewBindings.findChildViewById(rootView, id);
      if (successDivider == null) {
        break missingId;
      }

      id = R.id.successExpired;
      LinearLayout successExpired = ViewBindings.findChildViewById(rootView, id);
      if (successExpired == null) {
        break missingId;
      }

      id = R.id.successFill;
      View successFill = ViewBindings.findChildViewById(rootView, id);
      if (successFill == null) {
        break missingId;
      }

      id = R.id.successHome;
      TextView successHome = ViewBindings.findChildViewById(rootView, id);
      if (successHome == null) {
        break missingId;
      }

      id = R.id.successRenew;
      TextView successRenew = ViewBindings.findChildViewById(rootView, id);
      if (successRenew == null) {
        break missingId;
      }

      id = R.id.successScreen;
      FrameLayout successScreen = ViewBindings.findChildViewById(rootView, id);
      if (successScreen == null) {
        break missingId;
      }

      id = R.id.successSub;
      TextView successSub = ViewBindings.findChildViewById(rootView, id);
      if (successSub == null) {
        break missingId;
      }

      id = R.id.successText;
      TextView successText = ViewBindings.findChildViewById(rootView, id);
      if (successText == null) {
        break missingId;
      }

      id = R.id.telegramLink;
      LinearLayout telegramLink = ViewBindings.findChildViewById(rootView, id);
      if (telegramLink == null) {
        break missingId;
      }

      // Reached only when all thirty-seven lookups returned a view. The cast repeats the one made
      // for loginRoot, so the first constructor argument and loginRoot are the same object.
      return new FragmentLoginBinding((FrameLayout) rootView, clearButton, foxBox, foxImage,
          keyBox, keyIcon, keyInput, labelRow, loginButton, loginButtonText, loginColumn,
          loginContent, loginProgress, loginRoot, loginScroll, loginSlogan, loginTitle, msgIcon,
          msgLink, msgText, offlineBanner, offlineDot, offlineIconTile, pasteButton, qrLoginButton,
          successAuto, successBadge, successBadgeIcon, successDevices, successDevicesRow,
          successDivider, successExpired, successFill, successHome, successRenew, successScreen,
          successSub, successText, telegramLink);
    }
    // Only reachable through a break. getResourceName turns the failed integer id into its full
    // resource name, so the message names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown, so a missing view fails at bind time instead of when a
    // field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
