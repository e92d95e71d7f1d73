/*
 * Fills a device row holder's name, RSSI and MAC TextViews from the row view when ButterKnife
 * binds it, and clears them again on unbind. findRequiredViewAsType fails with a message naming
 * the field if an id is missing or its view has the wrong type.
 */
package ble.co.madlife.www.ble.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import ble.co.madlife.www.ble.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class BluetoothActivity$BAdapter$ViewHolder_ViewBinding implements Unbinder {
  private BluetoothActivity.BAdapter.ViewHolder target;

  @UiThread
  public BluetoothActivity$BAdapter$ViewHolder_ViewBinding(BluetoothActivity.BAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvRssi = Utils.findRequiredViewAsType(source, R.id.tvRssi, "field 'tvRssi'", TextView.class);
    target.tvMac = Utils.findRequiredViewAsType(source, R.id.tvMac, "field 'tvMac'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BluetoothActivity.BAdapter.ViewHolder target = this.target;
    // unbind works only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvRssi = null;
    target.tvMac = null;
  }
}
