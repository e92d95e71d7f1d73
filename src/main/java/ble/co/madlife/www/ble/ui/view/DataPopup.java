/*
 * Shows a square popup with edit, delete and send actions for the single DataBean passed to the
 * constructor. The constructor builds and sizes the window through init, and showPopupWindow
 * toggles it near an anchor view. Each button click is handled by one shared listener: edit and
 * send open an activity for the bean, and delete asks for confirmation first. A confirmed delete
 * removes the bean, then passes its id to the DataPopupInterface, so a caller that wants to be
 * told must register it before the user confirms.
 */
package ble.co.madlife.www.ble.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import ble.co.madlife.www.ble.R;
import ble.co.madlife.www.ble.model.DataBean;
import ble.co.madlife.www.ble.ui.activity.BluetoothActivity;
import ble.co.madlife.www.ble.ui.activity.NewMsgActivity;

import iknow.android.utils.DeviceUtil;

public class DataPopup extends PopupWindow {

    Context mContext;
    DataBean mDataBean;

    public DataPopup(Context context, DataBean dataBean) {
        super(context);
        mDataBean = dataBean;
        init(context);
    }

    /**
     * Callback fired only after the user confirms a delete; receives the deleted bean's id
     * narrowed to int.
     */
    public interface DataPopupInterface{
        void onDel(int id);
    }

    private DataPopupInterface dataPopupInterface;

    public DataPopupInterface getDataPopupInterface() {
        return dataPopupInterface;
    }

    public void setDataPopupInterface(DataPopupInterface dataPopupInterface) {
        this.dataPopupInterface = dataPopupInterface;
    }

    View contentView;
    Button bEdit;
    Button bDel;
    Button bSend;


    void init(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.view_data, null);
        bEdit = contentView.findViewById(R.id.bEdit);
        bDel = contentView.findViewById(R.id.bDel);
        bSend = contentView.findViewById(R.id.bSend);
        bEdit.setOnClickListener(onClickListener);
        bDel.setOnClickListener(onClickListener);
        bSend.setOnClickListener(onClickListener);

        // The side is 40% of the screen width, divided before multiplying so the tenth is
        // truncated first: 1085 / 10 * 4 = 108 * 4 = 432.
        int wh = DeviceUtil.getDeviceWidth() / 10 * 4;
        this.setWidth(wh);
        // 设置弹出窗体的高
        this.setHeight(wh);

        // 设置弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setContentView(contentView);
        // 实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        this.update();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.bEdit:
                    // mContext is cast to Activity here, so the popup must be built with an
                    // Activity context or this click throws.
                    NewMsgActivity.startActivity((Activity)mContext,mDataBean.getId().longValue());
                    dismiss();
                    break;
                case R.id.bDel:
                    // The dialog is shown and the popup is dismissed right after, so the YES and
                    // NO handlers run once the popup is already closed.
                    new AlertDialog.Builder(mContext).setTitle("Delete Message")
                            .setMessage("Are you sure you want to delete?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mDataBean.delete();
                                    // The id is read after delete() and narrowed from Long to int
                                    // for the callback.
                                    int id = mDataBean.getId().intValue();
                                    if (dataPopupInterface != null) {
                                        dataPopupInterface.onDel(id);
                                    }
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            }).show();
                    dismiss();
                    break;
                case R.id.bSend://发送
                    BluetoothActivity.startActivity(mContext,mDataBean);
                    dismiss();
                    break;
            }
        }
    };

    public void showPopupWindow(View parent) {

        if (!this.isShowing()) {
            int[] location = new int[2];
            parent.getLocationOnScreen(location);
            // Pins the popup 50 px from the right screen edge, ignoring the anchor's x: width 1080
            // and popup 432 give x = 598.
            int x = DeviceUtil.getDeviceWidth()-getWidth()-50;
            int y;
            // If the popup would run past the bottom of the screen, it opens upward instead.
            // Anchor top 1700, height 432 and screen 1920 give 2132 > 1920, so y = 1700 - 432 +
            // half the anchor height.
            if(location[1]+getHeight()>DeviceUtil.getDeviceHeight()){
                y=location[1]-getHeight()+parent.getHeight()/2;
            }else{
                y=location[1]+parent.getHeight()/2;
            }
            Log.d("showPopupWindow", "x = " + x + " y = " + y);
            this.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        } else {
            this.dismiss();
        }
    }
}
