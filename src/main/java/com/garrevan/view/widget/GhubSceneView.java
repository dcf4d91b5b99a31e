/*
 * Shows the detail of one scene as an always-expanded two-level list. show hands the scene id to
 * the inner layout and, when the id is non-empty, starts a background request. The handler reacts
 * to message 10011 with the response text, or to 10012 on failure, and switches the layout between
 * its loading, empty, failed and filled states. The inner layout parses the response's "data"
 * array into the group list. Its adapter turns one group's "ad" object at a time into key/value
 * rows in the shared child list and tracks which group those rows belong to.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.view.R;
import com.garrevan.view.request.SceneDetailRequest;
import com.garrevan.view.helper.ViewGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GhubSceneView extends BaseView
{

    SceneLinearLayout sceneLinearLayout;
    private String sceneId;

    public GhubSceneView(Context context)
    {
        super(context);
        view = sceneLinearLayout = new SceneLinearLayout(context);
        view.setId(sViewId);
        // The handler field initializer runs before this constructor body, so handler is already
        // set when it is registered.
        handler.addSelf(handler);
    }

    @Override
    public void show()
    {
        sceneLinearLayout = (SceneLinearLayout)view;
        // The id is passed first because the request sent by queryDataSource is built from it.
        sceneLinearLayout.setSid(sceneId);

        if (!sceneId.isEmpty())
        {
            sceneLinearLayout.queryDataSource();
        }
        super.show();
    }

    protected BroadcastHandler handler = new BroadcastHandler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            switch (msg.what)
            {
                // scene detail received
                case 10011:
                    // A missing or empty response, or no scene id, only hides the loading
                    // indicator; the list keeps whatever it already shows.
                    if (msg.obj == null || msg.obj.toString().isEmpty() || sceneId == null
                            || sceneId.isEmpty())
                    {
                        sceneLinearLayout.showLoading(false);
                    }
                    else
                    {
                        sceneLinearLayout.initializeData(msg.obj.toString());
                    }
                    break;

                // scene detail request failed
                case 10012:
                    // showNoDeviceView(false) also hides the loading indicator, and it runs before
                    // showFail(true), so the shared divider line ends up visible with the fail
                    // layout.
                    sceneLinearLayout.showNoDeviceView(false);
                    sceneLinearLayout.showFail(true);
                    break;
            }
        }
    };

    public class SceneLinearLayout extends LinearLayout
    {
        // 标题
        private TextView detailTitle;
        // 标题下的文字提示
        private TextView detailContent;

        private LinearLayout failLayout;
        private LinearLayout loadingLayout;
        private TextView reLoad;
        private TextView no_device;
        private View line;

        private String sid = null;
        private ExpandableListView sceneListView;
        private ListViewAdapter sceneAdapter;
        
        /**
         * One JSONObject per entry of the response's "data" array, in array order.
         */
        List<JSONObject> group ;
        /**
         * Holds the rows of a single group only, rebuilt by child(int) whenever the adapter
         * switches groups.
         */
        List<Map<String, String>> child;

        /**
         * This constructor inflates nothing and sets up no list, so the show and data methods
         * depend on the single-argument constructor.
         */
        public SceneLinearLayout(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public SceneLinearLayout(Context context)
        {
            super(context);
            // With attachToRoot true, inflate returns this layout, so the lookups below search the
            // inflated children.
            View view = LayoutInflater.from(context).inflate(R.layout.scene_detail, this, true);
            sceneListView = (ExpandableListView)view.findViewById(R.id.mlist);
            detailTitle = (TextView)view.findViewById(R.id.detail_title);
            detailContent = (TextView)view.findViewById(R.id.detail_content);

            failLayout = (LinearLayout)view.findViewById(R.id.fail_layout);
            loadingLayout = (LinearLayout)view.findViewById(R.id.loading_layout);
            reLoad = (TextView)view.findViewById(R.id.re_load);
            no_device = (TextView)view.findViewById(R.id.no_device);
            line = view.findViewById(R.id.line);

            reLoad.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A retry is sent only when the network is available and the host is
                    // connected; otherwise a toast names the first failing condition.
                    if (!NetworkUtils.isNetworkAvailable(context))
                    {
                        CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    }
                    else if (!ViewGlobal.host.isConnected())
                    {
                        CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                    }
                    else
                    {
                        queryDataSource();
                    }
                }
            });
            
            // Both lists exist before the adapter is attached because the adapter reads them as
            // soon as the list lays out.
            group = new ArrayList<JSONObject>();
            child = new ArrayList<Map<String, String>>();
            sceneAdapter = new ListViewAdapter(context);
            sceneListView.setAdapter(sceneAdapter);

            sceneListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
            {
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                        long id)
                {
                    // 返回true表示单击groupView时不会展开/合并列表
                    return true;
                }
            });
        }

        /**
         * Clears the groups, then fills them from the "data" array. For example,
         * {"data":[{"name":"A","ad":{"k":"v"}}]} gives one group "A" with one child row "k" → "v".
         * On a JSONException the stack trace is printed and any groups added before the failure
         * are still expanded and shown.
         */
        private void initializeData(String array)
        {
            group.clear();
            try
            {
                JSONObject temp = new JSONObject(array);
                JSONArray jsonArray = temp.getJSONArray("data");
                if (jsonArray == null || jsonArray.length() == 0)
                {
                    showNoDeviceView(true);
                    return;
                }
                showNoDeviceView(false);
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    group.add(jsonArray.getJSONObject(i));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (sceneAdapter != null)
            {
                // Each group is expanded, and group clicks are swallowed, so every child row stays
                // visible.
                for (int i = 0; i < group.size(); i++)
                {
                    sceneListView.expandGroup(i);
                }
            }

            if (sceneAdapter != null)
            {
                sceneAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Rebuilds child from the "ad" object of group index, one map per key holding "key" and
         * "value", where optString renders non-string values as text. A group without "ad" leaves
         * child empty.
         */
        public void child(int index)
        {
            child.clear();
            JSONObject obj = group.get(index).optJSONObject("ad");
            if(obj != null)
            {
                Iterator<?> it = obj.keys();
                if (it == null)
                {
                    return;
                }
                
                while (it.hasNext())
                {
                    String temp = it.next().toString();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("key", temp);
                    map.put("value", obj.optString(temp));
                    child.add(map);
                }
            }
        }

        public void setSid(String id)
        {
            sid = id;
        }

        /**
         * sid is a 1-based index into both string arrays, so sid "3" selects element 2 of each. A
         * non-numeric or out-of-range sid throws.
         */
        private void initHeader()
        {
            Resources res = getResources();
            String[] sceneName = res.getStringArray(R.array.scene_name);
            String[] sceneTip = res.getStringArray(R.array.scene_tip);
            if (sid == null || sid.isEmpty())
            {
                return;
            }
            int sid_num = Integer.parseInt(sid);
            detailTitle.setText(sceneName[sid_num - 1]);
            detailContent.setText(sceneTip[sid_num - 1]);
        }

        public void queryDataSource()
        {
            // Loading is shown and any earlier failure hidden before the request starts.
            showLoading(true);
            showFail(false);
            // The send runs on a new thread so network work stays off the calling thread. Nothing
            // is returned here; this method only starts the send.
            new Thread()
            {
                private void request()
                {
                    HttpUtil.send(new SceneDetailRequest(sid));
                }

                @Override
                public void run()
                {
                    request();
                }
            }.start();
        }

        public void showLoading(boolean isShow)
        {
            if (isShow)
            {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                loadingLayout.setVisibility(View.GONE);
            }
        }

        public void showNoDeviceView(boolean isShow)
        {
            // Showing or hiding the empty state always ends the loading state first.
            showLoading(false);
            if (isShow)
            {
                line.setVisibility(View.VISIBLE);
                no_device.setVisibility(View.VISIBLE);
            }
            else
            {
                line.setVisibility(View.GONE);
                no_device.setVisibility(View.GONE);
            }
        }

        public void showFail(boolean isShow)
        {
            if (isShow)
            {
                // At most one toast, naming the first failing condition; with network and host
                // both fine, only the fail layout appears.
                if (!NetworkUtils.isNetworkAvailable(context))
                {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                }
                else if (!ViewGlobal.host.isConnected())
                {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                }
                line.setVisibility(View.VISIBLE);
                failLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // The divider is shared with the empty view, so hiding the failure also hides the
                // divider even if the empty message is visible.
                line.setVisibility(View.GONE);
                failLayout.setVisibility(View.GONE);
            }
        }

        class ListViewAdapter extends BaseExpandableListAdapter
        {
            private Context mContext;
            /**
             * Index of the group whose rows child currently holds; -1 means none yet.
             */
            int mGroupPosition = -1;

            public ListViewAdapter(Context context)
            {
                this.mContext = context;
            }

            @Override
            public Object getChild(int groupPosition, int childPosition)
            {
                // groupPosition is ignored, so the returned row is correct only while child holds
                // that group's rows.
                return child.get(childPosition);
            }

            public long getChildId(int groupPosition, int childPosition)
            {
                return childPosition;
            }

            // 获取显示指定子元素的视图对象
            public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                    View convertView, ViewGroup parent)
            {
                ChildHoldView childHold = null;
                if (convertView == null)
                {
                    childHold = new ChildHoldView();
                    convertView =
                            LayoutInflater.from(mContext).inflate(R.layout.scene_detail_child_item,
                                    null);
                    childHold.clistItemTitle =
                            (TextView)convertView.findViewById(R.id.clist_item_title);
                    childHold.clistItemValue =
                            (TextView)convertView.findViewById(R.id.clist_item_value);
                    convertView.setTag(childHold);
                }
                else
                {
                    childHold = (ChildHoldView)convertView.getTag();
                }

                // Rows of one group are usually requested one after another, so child is rebuilt
                // only when the group changes. For example, after group 0's rows, a request for a
                // group 1 row calls child(1).
                if (mGroupPosition != groupPosition)
                {
                    child(groupPosition);
                }

                String temp1 = child.get(childPosition).get("key");
                String temp2 = child.get(childPosition).get("value");

                childHold.clistItemTitle.setText(temp1);
                childHold.clistItemValue.setText(temp2);

                mGroupPosition = groupPosition;

                return convertView;
            }

            // 获取指定组中的子元素个数
            public int getChildrenCount(int groupPosition)
            {
                // Always rebuilds, so the count matches group groupPosition and mGroupPosition
                // records that group.
                child(groupPosition);
                mGroupPosition = groupPosition;
                return child.size();
            }

            // 获取指定组的名称
            public Object getGroup(int groupPosition)
            {
                // optString returns an empty string when a group has no "name".
                return group.get(groupPosition).optString("name");
            }

            // 获取组的个数
            public int getGroupCount()
            {
                return group.size();
            }

            // 获取指定组的ID
            public long getGroupId(int groupPosition)
            {
                return groupPosition;
            }

            // 获取显示指定组的视图对象
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                    ViewGroup parent)
            {
                GroupHoldView groupHold = null;
                if (convertView == null)
                {
                    groupHold = new GroupHoldView();
                    convertView =
                            LayoutInflater.from(mContext).inflate(R.layout.scene_detail_group_item,
                                    null);
                    groupHold.plistItemTv = (TextView)convertView.findViewById(R.id.plist_item_tv);
                    convertView.setTag(groupHold);
                }
                else
                {
                    groupHold = (GroupHoldView)convertView.getTag();
                }
               
                String temp = group.get(groupPosition).optString("name");
                groupHold.plistItemTv.setText(temp);
                return convertView;
            }

            @Override
            public boolean hasStableIds()
            {
                // Ids are plain positions, which point to other items once the data is reloaded.
                return false;
            }

            // 子列表是否可选
            public boolean isChildSelectable(int groupPosition, int childPosition)
            {
                return true;
            }

            /**
             * The holders are stored as view tags so recycled rows skip repeated findViewById
             * lookups.
             */
            class GroupHoldView
            {
                public TextView plistItemTv;
            }

            class ChildHoldView
            {
                public TextView clistItemTitle;
                public TextView clistItemValue;
            }
        }
    }
}
