/*
 * Shows alarm push records stored in the local database as a paged list, newest first, with pull
 * to refresh and load more. On open and on each refresh it sets the newest record's count to zero
 * and removes the launcher badge. A delete mode, entered from the title-bar button, shows a
 * selection mark on each row and a bottom bar with cancel, select all and delete. A long press
 * deletes one record after confirmation. The activity and its adapter work on the same list of
 * PushVO objects; `total` tracks how many records the database holds so paging stops at the end.
 */
package com.welteren.gcd10000.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.PageVO;
import com.welteren.gcd10000.entity.PushVO;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.AutoListView;
import com.welteren.gcd10000.widget.image.CircleImageView;
import com.welteren.gcd10000.widget.image.RoundImageView;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 报警信息列表
 */
public class PushMessageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AutoListView.OnLoadListener, AutoListView.OnRefreshListener
{
    private Context mcontext;
    private AutoListView lv_push_message;
    private Button btn_cancel;
    private Button btn_selectall;
    private ImageView iv_delete_one;
    private RelativeLayout rl_screen_alldelete;
    private LinearLayout ll_explain;

    /**
     * The same list object is shown by the adapter; the activity changes it in place and then
     * calls update() to redraw.
     */
    private List<PushVO> list = new ArrayList<PushVO>();
    private PushMsgAdapter pushMsgAdapter;

    private AlertDialog dialog;

    /**
     * Offset of the next database page. It is 0 on refresh and the current list size on load-more;
     * limit is the page size, 10.
     */
    private int start = 0;
    private int limit = 10;
    /**
     * True while the delete bar is visible; getView() reads it to show or hide each row's
     * selection mark.
     */
    private boolean isDelete = false;

    /**
     * Record count in the database. It is read once in setUpView() and lowered on each delete, so
     * onLoad() can cap the offset without asking the database again.
     */
    private int total = 0;
    private SharedPreferences session;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_push_message);
        session = PreferenceManager.getDefaultSharedPreferences(this);

        initTitleView();// 头标题
        mcontext = this;
        initView();
        setUpView();
    }

    /**
     * 功能：初始化控件
     */
    private void initView()
    {
        tv_page_title.setText(getString(R.string.alarm_message));
        showRightOperate();
        modifyRightImage(R.drawable.btn_delete_operate, null, "65", "65");
        lv_push_message = (AutoListView) findViewById(R.id.lv_push_message);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_selectall = (Button) findViewById(R.id.btn_selectall);
        iv_delete_one = (ImageView) findViewById(R.id.iv_delete_one);
        rl_screen_alldelete = (RelativeLayout) findViewById(R.id.rl_screen_alldelete);
        ll_explain = (LinearLayout) findViewById(R.id.ll_explain);
        btn_cancel.setOnClickListener(this);
        btn_selectall.setOnClickListener(this);
        iv_delete_one.setOnClickListener(this);
        right_operate.setOnClickListener(this);
        // With no stored session the user is sent to login and this screen finishes; setUpView()
        // still runs once afterwards in onCreate.
        SessionVO vo = DBManager.findSession(mcontext, new SessionVO());
        if (Tools.isEmpty(vo))
        {
            Toast.makeShort(mcontext, getString(R.string.login_lookup_alarm));
            startActivity(new Intent(mcontext, LoginActivity.class));
            finish();
        }
    }

    /**
     * 功能：初始化数据
     */
    private void setUpView()
    {
        // Loads the first page of up to 10 records, sorted by time descending, together with the
        // full count.
        list = DBManager.findBatchPush(this, new PushVO(), new PageVO("time", "desc"), start, limit);
        total = DBManager.getCountPush(this, new PushVO());
        pushMsgAdapter = new PushMsgAdapter(this, list);
        lv_push_message.setAdapter(pushMsgAdapter);
        // The page size is given to the list view, and initTask() later reports how many rows each
        // load returned.
        lv_push_message.setPageSize(limit);
        lv_push_message.setOnItemLongClickListener(this);
        lv_push_message.setOnItemClickListener(this);
        lv_push_message.setOnLoadListener(this);
        lv_push_message.setOnRefreshListener(this);
        // The empty-state explanation is shown only when the first page is empty.
        if (list.isEmpty())
        {
            ll_explain.setVisibility(View.VISIBLE);
        }
        clearBadge();
    }

    // 刷新
    public void onRefresh()
    {
        // Refresh clears the badge, empties the list and reloads from offset 0, so deleted or new
        // records show up correctly.
        clearBadge();
        start = 0;
        list.clear();
        initTask(getString(R.string.getting_update_later));
    }

    private void clearBadge()
    {
        // Only the newest record (offset 0, limit 1) has its count set to "0" and saved; the
        // launcher badge is then removed whatever the result.
        List<PushVO> lists = DBManager.findBatchPush(mcontext, new PushVO(), new PageVO("time", "desc"), 0, 1);
        if (!lists.isEmpty())
        {
            PushVO pushVO = lists.get(0);
            pushVO.setCount(String.valueOf(0));
            DBManager.updatePush(mcontext, pushVO);
        }
        BadgeCountUtils.removeBadge(mcontext);
    }

    // 加载更多
    public void onLoad()
    {
        // The next page starts after the rows already shown. For example, 20 shown and total 25
        // gives start 20; if start reaches total it is capped there.
        start = list.size();
        if (start >= total)
        {
            start = total;
        }
        initTask(getString(R.string.getting_update_later));
    }

    private void initTask(String str)
    {
        // Appends the page at `start` rather than replacing the list, so refresh must clear the
        // list first.
        List<PushVO> finds = DBManager.findBatchPush(this, new PushVO(), new PageVO("time", "desc"), start, limit);
        list.addAll(finds);
        ll_explain.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        pushMsgAdapter.update(list);
        int msg = finds.size();
        // The row count of this page is passed to the list view; a short page such as 3 of 10 is
        // what it gets to see.
        lv_push_message.setResultSize(msg);
        // Completion is posted to run after the current message, so the list view's header and
        // footer reset after the adapter change above.
        new Handler().post(new Runnable()
        {
            public void run()
            {
                lv_push_message.onLoadComplete();
                lv_push_message.onRefreshComplete();
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
    {
        dialog = Utils.dialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (!Utils.isFastDoubleClick())
                        {
                            if (v.getId() == R.id.btn_ok)
                            {
                                List<PushVO> pushs = new ArrayList<PushVO>();
                                // List view positions are one higher than list indexes, so
                                // position 1 removes list index 0. The record is deleted from
                                // memory and the database, and total drops by one.
                                pushs.add(list.remove(position - 1));
                                DBManager.removePush(mcontext, pushs);
                                total--;
                                pushMsgAdapter.update(list);
                                ll_explain.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                            }
                            dialog.dismiss();
                        }
                    }
                });
        // Returns false, so the long press is reported as not consumed.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (!Utils.isFastDoubleClick())
        {
            // Tapping while the list is empty reloads from offset 0 instead of reading a row.
            if (list.isEmpty())
            {
                start = 0;
                initTask(getString(R.string.getting_update_later));
            }
            else
            {
                PushVO vo = list.get(position - 1);
                // Taps change selection only in delete mode; outside it a tap does nothing. A null
                // selection counts as unselected, so the first tap selects.
                if (isDelete)
                {
                    Boolean selected = vo.getSelected();
                    if (selected != null && selected)
                    {
                        vo.setSelected(false);
                    }
                    else
                    {
                        vo.setSelected(true);
                    }
                    list.set(position - 1, vo);
                    pushMsgAdapter.update(list);
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (!Utils.isFastDoubleClick())
        {
            switch (v.getId())
            {
                case R.id.right_operate:
                {
                    // Entering delete mode only redraws the rows so the marks appear; selections
                    // already set are kept.
                    if (!isDelete)
                    {
                        isDelete = true;
                        rl_screen_alldelete.setVisibility(View.VISIBLE);
                        pushMsgAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                case R.id.btn_cancel: // 取消
                {
                    // Cancel leaves delete mode and clears every selection so the next delete
                    // starts fresh.
                    isDelete = false;
                    rl_screen_alldelete.setVisibility(View.GONE);
                    for (PushVO vo : list)
                    {
                        vo.setSelected(false);
                    }
                    pushMsgAdapter.update(list);
                    break;
                }
                case R.id.btn_selectall: // 全选
                {
                    // Select all acts as a toggle. If any row is unselected (null counts as
                    // unselected) every row is selected; if all are already selected they are all
                    // cleared. For example, 2 of 3 selected gives 3 of 3, and pressing again gives
                    // 0 of 3.
                    boolean flag = false;
                    for (PushVO vo : list)
                    {
                        Boolean selected = vo.getSelected();
                        if (selected == null || !selected)
                        {
                            flag = true;
                            break;
                        }
                    }
                    for (PushVO vo : list)
                    {
                        if (flag)
                        {
                            vo.setSelected(true);
                        }
                        else
                        {
                            vo.setSelected(false);
                        }
                    }
                    pushMsgAdapter.update(list);
                    break;
                }
                case R.id.iv_delete_one:
                {
                    // 删除推送信息
                    deletePush();
                    break;
                }
            }
        }
    }

    private void deletePush()
    {
        // Collects the selected rows, then asks for confirmation only when at least one is found;
        // with none a toast is shown and nothing changes.
        final List<PushVO> pushList = new ArrayList<PushVO>();
        for (PushVO vo : list)
        {
            if (vo.getSelected() != null && vo.getSelected())
            {
                pushList.add(vo);
            }
        }
        if (pushList.size() <= 0)
        {
            Toast.makeShort(this, getString(R.string.un_selected_data));
        }
        else
        {
            dialog = Utils.dialog(this, getString(R.string.alert_info), getString(R.string.delete_device_ok), false,
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (!Utils.isFastDoubleClick())
                            {
                                if (v.getId() == R.id.btn_ok)
                                {
                                    // The rows are removed from memory, total is lowered by their
                                    // count and the same objects are deleted from the database.
                                    // The list stays in delete mode afterwards.
                                    list.removeAll(pushList);
                                    pushMsgAdapter.update(list);
                                    total = total - pushList.size();
                                    DBManager.removePush(mcontext, pushList);
                                    if(list.isEmpty())
                                    {
                                        ll_explain.setVisibility(View.VISIBLE);
                                    }
                                }
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Row adapter that reads isDelete and getResources() from the enclosing activity. update()
     * replaces its list reference and redraws.
     */
    class PushMsgAdapter extends BaseAdapter
    {
        private Context context;
        private List<PushVO> list;

        public PushMsgAdapter(Context context, List<PushVO> list)
        {
            super();
            this.context = context;
            this.list = list;
        }

        public void update(List<PushVO> list)
        {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public Object getItem(int index)
        {
            return list.get(index);
        }

        @Override
        public long getItemId(int index)
        {
            // The row id is just the position; records have no stable id here.
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent)
        {
            ViewHolder holder;
            // Rows are reused through a ViewHolder stored as the view tag, so each field must be
            // set on every call or a reused row keeps old values.
            if (view == null)
            {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_push_message_list, parent, false);
                holder.iv_img = (RoundImageView) view.findViewById(R.id.iv_img);
                holder.iv_img_3d = (CircleImageView) view.findViewById(R.id.iv_img_3d);
                holder.tv_did = (TextView) view.findViewById(R.id.tv_did);
                holder.iv_operate = (ImageView) view.findViewById(R.id.iv_operate);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_code = (TextView) view.findViewById(R.id.tv_code);
                holder.tv_type = (TextView) view.findViewById(R.id.tv_type);
                holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }
            PushVO vo = list.get(index);

            // The selection mark is shown only in delete mode; its selected state follows the
            // record's flag, with null taken as false.
            if (isDelete)
            {
                holder.iv_operate.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.iv_operate.setVisibility(View.GONE);
            }

            String did = vo.getDid();
            String name = vo.getName();
            String type = vo.getType();
            String time = vo.getTime();
            String code = vo.getCode();

            Boolean selected = vo.getSelected();
            if (selected != null && selected)
            {
                holder.iv_operate.setSelected(true);
            }
            else
            {
                holder.iv_operate.setSelected(false);
            }

            String strType = "";
            // Type "2" shows the infrared label; any other value, including null, shows the
            // motion-detection label.
            if ("2".equals(type))
            {
                strType = getResources().getString(R.string.motion_infrared);
            }
            else
            {
                strType = getResources().getString(R.string.motion_detection_alarm);
            }

            String strCode = "";
            // Code "1" shows the enter label; any other value, including null, shows the leave
            // label.
            if ("1".equals(code))
            {
                strCode = getResources().getString(R.string.alarm_enter);
            }
            else
            {
                strCode = getResources().getString(R.string.alarm_leave);
            }
            holder.tv_did.setText(did);
            holder.tv_name.setText(name);
            holder.tv_name.setVisibility(View.GONE); // 目前没有用名字
            holder.tv_code.setText(strCode);
            holder.tv_type.setText(strType);
            holder.tv_time.setText(time);

            return view;
        }

        class ViewHolder
        {
            RoundImageView iv_img;
            CircleImageView iv_img_3d;
            TextView tv_did;
            ImageView iv_operate;
            TextView tv_name;
            TextView tv_code;
            TextView tv_type;
            TextView tv_time;
        }
    }
}
