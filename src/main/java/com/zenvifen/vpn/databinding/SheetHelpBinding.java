/*
 * Keeps typed references to the views of the help sheet layout, so callers can reach them without
 * searching the view tree again. Both inflate methods end in bind, and bind can also be handed a
 * root that was inflated elsewhere. bind resolves twelve child views by ID in a fixed order and
 * throws at the first one it cannot find. When all twelve are found, it builds a holder whose
 * final fields point at those views, with the root filling sheetContent.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.MaxHeightScrollView;

public final class SheetHelpBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot. It is the very object stored in sheetContent,
   * because bind passes the one root, cast to LinearLayout, for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView helpClose;

  @NonNull
  public final LinearLayout helpFaq;

  @NonNull
  public final FrameLayout helpFooter;

  @NonNull
  public final TextView helpGotIt;

  @NonNull
  public final LinearLayout helpHeader;

  @NonNull
  public final ImageView helpIcon;

  @NonNull
  public final TextView helpLede;

  @NonNull
  public final LinearLayout helpModes;

  @NonNull
  public final MaxHeightScrollView helpScroll;

  @NonNull
  public final LinearLayout helpSteps;

  @NonNull
  public final TextView helpStepsTitle;

  @NonNull
  public final TextView helpTitle;

  /**
   * Not a separate child: bind fills it with the root view itself, so this field and getRoot()
   * return the same LinearLayout.
   */
  @NonNull
  public final LinearLayout sheetContent;

  /**
   * Private, so instances come only from bind, which reaches this call only after every lookup
   * returned a non-null view.
   */
  private SheetHelpBinding(@NonNull LinearLayout rootView, @NonNull ImageView helpClose,
      @NonNull LinearLayout helpFaq, @NonNull FrameLayout helpFooter, @NonNull TextView helpGotIt,
      @NonNull LinearLayout helpHeader, @NonNull ImageView helpIcon, @NonNull TextView helpLede,
      @NonNull LinearLayout helpModes, @NonNull MaxHeightScrollView helpScroll,
      @NonNull LinearLayout helpSteps, @NonNull TextView helpStepsTitle,
      @NonNull TextView helpTitle, @NonNull LinearLayout sheetContent) {
    this.rootView = rootView;
    this.helpClose = helpClose;
    this.helpFaq = helpFaq;
    this.helpFooter = helpFooter;
    this.helpGotIt = helpGotIt;
    this.helpHeader = helpHeader;
    this.helpIcon = helpIcon;
    this.helpLede = helpLede;
    this.helpModes = helpModes;
    this.helpScroll = helpScroll;
    this.helpSteps = helpSteps;
    this.helpStepsTitle = helpStepsTitle;
    this.helpTitle = helpTitle;
    this.sheetContent = sheetContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so it can build layout params for the root, and
   * attachment happens afterwards through addView. So attachToParent true requires a non-null
   * parent.
   */
  @NonNull
  public static SheetHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup stores its ID in id before searching, so a null result breaks out with id naming
   * that view and skips every later check. For example, if helpFaq is absent, helpClose resolves,
   * the second lookup returns null, and the message ends with a resource name such as
   * <package>:id/helpFaq.
   */
  @NonNull
  public static SheetHelpBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.helpClose;
      ImageView helpClose = ViewBindings.findChildViewById(rootView, id);
      if (helpClose == null) {
        break missingId;
      }

      id = R.id.helpFaq;
      LinearLayout helpFaq = ViewBindings.findChildViewById(rootView, id);
      if (helpFaq == null) {
        break missingId;
      }

      id = R.id.helpFooter;
      FrameLayout helpFooter = ViewBindings.findChildViewById(rootView, id);
      if (helpFooter == null) {
        break missingId;
      }

      id = R.id.helpGotIt;
      TextView helpGotIt = ViewBindings.findChildViewById(rootView, id);
      if (helpGotIt == null) {
        break missingId;
      }

      id = R.id.helpHeader;
      LinearLayout helpHeader = ViewBindings.findChildViewById(rootView, id);
      if (helpHeader == null) {
        break missingId;
      }

      id = R.id.helpIcon;
      ImageView helpIcon = ViewBindings.findChildViewById(rootView, id);
      if (helpIcon == null) {
        break missingId;
      }

      id = R.id.helpLede;
      TextView helpLede = ViewBindings.findChildViewById(rootView, id);
      if (helpLede == null) {
        break missingId;
      }

      id = R.id.helpModes;
      LinearLayout helpModes = ViewBindings.findChildViewById(rootView, id);
      if (helpModes == null) {
        break missingId;
      }

      id = R.id.helpScroll;
      MaxHeightScrollView helpScroll = ViewBindings.findChildViewById(rootView, id);
      if (helpScroll == null) {
        break missingId;
      }

      id = R.id.helpSteps;
      LinearLayout helpSteps = ViewBindings.findChildViewById(rootView, id);
      if (helpSteps == null) {
        break missingId;
      }

      id = R.id.helpStepsTitle;
      TextView helpStepsTitle = ViewBindings.findChildViewById(rootView, id);
      if (helpStepsTitle == null) {
        break missingId;
      }

      id = R.id.helpTitle;
      TextView helpTitle = ViewBindings.findChildViewById(rootView, id);
      if (helpTitle == null) {
        break missingId;
      }

      // No lookup is needed here because the root is used as is. The cast throws
      // ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout sheetContent = (LinearLayout) rootView;

      return new SheetHelpBinding((LinearLayout) rootView, helpClose, helpFaq, helpFooter, helpGotIt,
          helpHeader, helpIcon, helpLede, helpModes, helpScroll, helpSteps, helpStepsTitle, helpTitle,
          sheetContent);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its
    // package:type/entry name so the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
