/*
 * Lists the saved DataBean rows in a RecyclerView and reloads them from the database, through the
 * com.orm Select query ordered by timestamp, each time the screen resumes. The activity and
 * MsgAdapter share one list object: onResume refills it in place and notifies the adapter, and the
 * adapter removes a row from it when a DataPopup reports a deletion. Each row tap builds a new
 * DataPopup for the bean that row shows.
 */
package ble.co.madlife.www.ble.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ble.co.madlife.www.ble.R;
import ble.co.madlife.www.ble.model.DataBean;
import ble.co.madlife.www.ble.ui.view.DataPopup;

import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved messages, newest first. Tapping one shows the DataPopup to edit, delete or send it.
 */
public class MsgListActivity extends BaseActivity {

    RecyclerView rv;
    /**
     * Shared with MsgAdapter by reference, so it has to be refilled in place; assigning a new list
     * here would leave the adapter showing the old one.
     */
    List<DataBean> list = new ArrayList<>();
    MsgAdapter msgAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_list);
        findViewById(R.id.bLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rv = findViewById(R.id.rv);
        // Built before onResume fills the list, so the first layout has zero rows until onResume's
        // notify brings them in.
        msgAdapter = new MsgAdapter(this, list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(msgAdapter);
    }

    /**
     * Reloads the rows on every return, so an edited message shows its new text.
     */
    @Override
    protected void onResume() {
        super.onResume();
        list.clear();
        // orderBy takes a raw SQL ordering on the timestamp column; rows saved with timestamps
        // 100, 300 and 200 come back as 300, 200, 100.
        list.addAll(Select.from(DataBean.class).orderBy("timestamp DESC").list());
        msgAdapter.notifyDataSetChanged();
    }

    public static class MsgAdapter extends RecyclerView.Adapter {
        Context mContext;
        private List<DataBean> mList;

        public MsgAdapter(Context context, List<DataBean> list) {
            mContext = context;
            this.mList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_msg, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; each bind
            // finds the text view again through itemView.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Final so the click listener opens the bean this row showed when it was bound.
            final DataBean dataBean = mList.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tvMsg)).setText(dataBean.getMsg());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataPopup dataPopup = new DataPopup(mContext, dataBean);
                    // Drops the deleted row from the list.
                    dataPopup.setDataPopupInterface(new DataPopup.DataPopupInterface() {
                        @Override
                        public void onDel(int id) {
                            // Searches by database id rather than by the bound position, since
                            // earlier deletions can shift rows; it removes only the first match
                            // and animates that removal.
                            for (int i = 0; i < mList.size(); i++) {
                                if (mList.get(i).getId().intValue() == id) {
                                    mList.remove(i);
                                    notifyItemRemoved(i);
                                    break;
                                }
                            }
                        }
                    });
                    dataPopup.showPopupWindow(v);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }
}
