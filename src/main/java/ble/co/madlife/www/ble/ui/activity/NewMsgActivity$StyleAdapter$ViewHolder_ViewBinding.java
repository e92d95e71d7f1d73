/*
 * Links a StyleAdapter row holder's button field to the view with id R.id.b under the row view,
 * and releases that link on unbind.
 */
package ble.co.madlife.www.ble.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import ble.co.madlife.www.ble.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NewMsgActivity$StyleAdapter$ViewHolder_ViewBinding implements Unbinder {
  private NewMsgActivity.StyleAdapter.ViewHolder target;

  @UiThread
  public NewMsgActivity$StyleAdapter$ViewHolder_ViewBinding(
      NewMsgActivity.StyleAdapter.ViewHolder target, View source) {
    this.target = target;

    // The lookup throws if the row layout lacks R.id.b, or if that view is not a Button.
    target.b = Utils.findRequiredViewAsType(source, R.id.b, "field 'b'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewMsgActivity.StyleAdapter.ViewHolder target = this.target;
    // A second unbind throws, because the first call nulls target before clearing the field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.b = null;
  }
}
