/*
 * Shows a food picture above a list of food items with their expiry information, and fetches both
 * from a server. show() first restores the last image name cached under "foodimg", then starts
 * queryDataSource, which sends a list request and an image request from a background thread. The
 * handler's dispatchMessage reacts to result and failure messages: it parses the list JSON into
 * FoodModel objects and pushes them into FoodScroll, loads the named image, or shows the fail
 * panel. FoodScroll keeps its own copy of the rows for its adapter. It also keeps the image name,
 * which a tap on the picture sends out in an Intent.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.view.R;
import com.garrevan.view.request.FoodImageRequest;
import com.garrevan.view.request.FoodListRequest;
import com.garrevan.view.domain.FoodModel;
import com.garrevan.view.helper.ViewGlobal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodView extends BaseView
{
    private static String TAG = "FoodView";

    /**
     * The same object as the base class's view, held as FoodScroll so its methods can be called
     * without a cast.
     */
    FoodScroll imageView;

    public FoodView(Context context)
    {
        super(context);
        // Both the inherited view and the typed field point at one new FoodScroll; show() casts
        // view back into imageView.
        view = imageView = new FoodScroll(context);
        view.setId(sViewId);

        // Field initializers run before this constructor body, so the anonymous handler declared
        // below is already assigned here and is passed to its own addSelf.
        handler.addSelf(handler);
    }

    @Override
    public void show()
    {
        // Re-read from view so imageView always matches what the base class holds.
        imageView = (FoodScroll)view;

        Drawable drawable = null;
        // The cached name is null when nothing was cached; it is then used to load a stored
        // drawable from the same "foodimg" store.
        String foodName = CacheManager.getString2("foodimg", null);
        if (foodName != null)
        {
            drawable = ImageStorageUtils.loadImageDrawable("foodimg", foodName);
            if (drawable != null)
            {
                imageView.setImage(drawable);
            }
        }
        // img is used only when the cached drawable could not be loaded, either because no name
        // was cached or because loading returned null.
        if (img != null && drawable == null)
        {
            imageView.initFoodImage(img);
        }

        // Every show starts a new fetch, which turns the loading panel on and the fail panel off
        // until a result or failure message arrives.
        imageView.queryDataSource();

        if (dataList == null)
        {
            dataList = new ArrayList<FoodModel>();
        }
        super.show();
    }

    private List<FoodModel> dataList;

    protected BroadcastHandler handler = new BroadcastHandler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            // Messages are ignored until the widget exists, because every case below updates
            // imageView.
            if (imageView == null)
            {
                return;
            }

            switch (msg.what)
            {
                // food image name received
                case 10009:
                {
                    if ((msg.obj == null) || (imageView == null))
                    {
                        return;
                    }

                    // For this code, obj holds the image name as a String.
                    imageView.showFail(false);
                    imageView.showLoading(false);
                    String name = (String)msg.obj;
                    // The name is stored before the image is loaded, so a tap can open it even if
                    // the drawable is null; setImage ignores null and keeps the previous picture.
                    imageView.setImageName(name);
                    imageView.setImage(ImageStorageUtils.loadImageDrawable("foodimg", name));
                    break;
                }

                // food list received
                case 10007:
                    if ((msg.obj == null) || (imageView == null))
                    {
                        return;
                    }

                    // Clearing the list makes each response replace the rows instead of appending
                    // to them.
                    if (dataList == null)
                    {
                        dataList = new ArrayList<FoodModel>();
                    }
                    else
                    {
                        dataList.clear();
                    }
                    JSONObject obj = (JSONObject)msg.obj;
                    try
                    {
                        // The body is expected to look like {"data":[...]}; createTime and name
                        // default to empty strings, and expires defaults to 0 when absent.
                        JSONArray jsonArray = obj.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject item = jsonArray.getJSONObject(i);
                            FoodModel model = new FoodModel();
                            model.setCreateTime(item.optString("createTime"));
                            model.setName(item.optString("name"));
                            model.setExpires(item.optInt("expires", 0));
                            model.setExpiresDay();
                            // The "icon" key decides the row image: a bundled asset picked by
                            // number (defaulting to 1 if not an int), or else the iconData string.
                            // The adapter branches on isHasIcon in the same way.
                            if (item.has("icon"))
                            {
                                model.setHasIcon(true);
                                model.setIcon(item.optInt("icon", 1));
                            }
                            else
                            {
                                model.setHasIcon(false);
                                model.setIconData(item.optString("iconData"));
                            }
                            dataList.add(model);
                        }
                    }
                    catch (JSONException e)
                    {
                        // If the JSON is malformed, rows parsed before the error stay in dataList
                        // and are still shown below. A missing "data" array leaves the list empty.
                        e.printStackTrace();
                    }

                    imageView.showLoading(false);
                    imageView.showFail(false);
                    // notifyDataChanged copies the entries into FoodScroll's own list, so clearing
                    // dataList on the next response does not change the adapter until it is called
                    // again.
                    imageView.notifyDataChanged(dataList);
                    break;

                // food image request failed
                case 10010:
                    // On an image failure, img is put back if present, then the fail panel is
                    // shown.
                    String imgPath = img;
                    if (imgPath != null)
                    {
                        imageView.initFoodImage(imgPath);
                    }
                    imageView.showLoading(false);
                    imageView.showFail(true);
                    break;

                // food list request failed
                case 10008:
                    imageView.showLoading(false);
                    imageView.showFail(true);
                    break;

                // Handled the same way as a list failure: the loading panel is hidden and the fail
                // panel is shown.
                case 9010:
                    imageView.showLoading(false);
                    imageView.showFail(true);
                    break;
            }
        }
    };

    public class FoodScroll extends LinearLayout
    {
        /**
         * The action of the Intent sent when the picture is tapped.
         */
        private static final String ACTION_NAME = "com.galanz.foodview";

        private Context context;

        private ImageView foodImageView;
        private ListView foodListView;
        private LinearLayout failLayout;
        private LinearLayout loadingLayout;
        private TextView reLoad;

        private List<FoodModel> foodList;
        private FoodAdapter foodAdapter;

        private String imageName;

        public FoodScroll(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public FoodScroll(Context context)
        {
            super(context);
            this.context = context;
            // attachToRoot is true, so the inflated children are added to this layout, and the
            // lookups below search this widget.
            View view = LayoutInflater.from(context).inflate(R.layout.food_scroll, this, true);
            foodImageView = (ImageView)view.findViewById(R.id.food_image_view);
            foodListView = (ListView)view.findViewById(R.id.food_list_view);
            failLayout = (LinearLayout)view.findViewById(R.id.fail_layout);
            loadingLayout = (LinearLayout)view.findViewById(R.id.loading_layout);
            reLoad = (TextView)view.findViewById(R.id.re_load);

            // With no network at creation, the fail panel starts visible and showFail also shows a
            // toast.
            if (!NetworkUtils.isNetworkAvailable(context))
            {
                showFail(true);
            }

            reLoad.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Retry checks the network first, then the host connection, and re-queries
                    // only when both are up; otherwise it shows a toast explaining which one
                    // failed.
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

            foodList = new ArrayList<FoodModel>();
            foodAdapter = new FoodAdapter(context);
            foodListView.setAdapter(foodAdapter);
            // Called while the list is still empty: 0 rows give 0 height plus max(0, -1) = 0
            // dividers, so the list starts at height 0.
            setListViewHeightBasedOnChildren(foodListView);
            // A cache colour hint of 0 is transparent, so no solid background is drawn behind rows
            // while scrolling.
            foodListView.setCacheColorHint(0);

            foodImageView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tap acts only while the fail panel is hidden and an image name is known.
                    // It sends the name and the "foodimg" store name as extras, and starts the
                    // activity from the application-wide context.
                    if (failLayout.getVisibility() == View.GONE)
                    {
                        if (imageName != null && !imageName.isEmpty())
                        {
                            Intent intent = new Intent();
                            intent.setAction(ACTION_NAME);
                            intent.putExtra("name", imageName);
                            intent.putExtra("path", "foodimg");
                            AppContext.context.startActivity(intent);
                        }
                    }
                }
            });
        }

        /**
         * Shows loading and hides failure right away on the calling thread, then sends the list
         * request and the image request one after the other from a new thread.
         */
        public void queryDataSource()
        {
            showLoading(true);
            showFail(false);
            new Thread()
            {
                private void request()
                {
                    HttpUtil.send(new FoodListRequest(AppContext.handler));
                    HttpUtil.send(new FoodImageRequest(AppContext.handler));
                }

                @Override
                public void run()
                {
                    request();
                }
            }.start();
        }

        /**
         * Rows are read from FoodScroll's foodList by position, and each row's id is simply its
         * position.
         */
        class FoodAdapter extends BaseAdapter
        {
            private LayoutInflater mInflater;

            @Override
            public int getCount()
            {
                return foodList.size();
            }

            public FoodAdapter(Context context)
            {
                this.mInflater = LayoutInflater.from(context);
            }

            @Override
            public Object getItem(int position)
            {
                return foodList.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                // A recycled row reuses the holder stored in its tag, so findViewById runs only
                // when a row is first inflated.
                ViewHolder holder = null;
                if (convertView == null)
                {
                    convertView = mInflater.inflate(R.layout.food_listview_item, null);
                    holder = new ViewHolder();
                    holder.foodListviewItemIcon =
                            (ImageView)convertView.findViewById(R.id.food_listview_item_icon);
                    holder.foodListviewItemFoodname =
                            (TextView)convertView.findViewById(R.id.food_listview_item_foodname);
                    holder.foodListviewItemFoodtime =
                            (TextView)convertView.findViewById(R.id.food_listview_item_foodtime);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder)convertView.getTag();
                }

                FoodModel model = foodList.get(position);
                // Bundled icons are loaded from the "foodimg" asset folder by number; other rows
                // use the drawable the model builds from its iconData.
                if (model.isHasIcon())
                {
                    holder.foodListviewItemIcon.setImageDrawable(ImageStorageUtils.loadAssetDrawable(
                            "foodimg", model.getIcon()));
                }
                else
                {
                    holder.foodListviewItemIcon.setImageDrawable(model.getIconData());
                }
                holder.foodListviewItemFoodname.setText(model.getName());

                // Items flagged as expiring get the highlight colour and the food_expires_time
                // format; the others get the normal colour and food_time. Both formats are filled
                // with getExpiresDay.
                if (model.isHasExpire())
                {
                    holder.foodListviewItemFoodtime.setTextColor(getResources().getColor(
                            R.color.ghub_text_selected));
                    holder.foodListviewItemFoodtime.setText(getResources().getString(
                            R.string.food_expires_time, model.getExpiresDay()));
                }
                else
                {
                    holder.foodListviewItemFoodtime.setTextColor(getResources().getColor(
                            R.color.ghub_text_color));
                    holder.foodListviewItemFoodtime.setText(getResources().getString(
                            R.string.food_time, model.getExpiresDay()));
                }

                return convertView;
            }

            private class ViewHolder
            {
                public ImageView foodListviewItemIcon;
                public TextView foodListviewItemFoodname;
                public TextView foodListviewItemFoodtime;
            }
        }

        /**
         * Sets the list height to the sum of all row heights, so every row shows at once. Each row
         * is measured unconstrained (0 measure specs), and dividers are added only between rows:
         * for example, 3 rows of 60px with a 2px divider give 180 + 2*2 = 184.
         */
        public void setListViewHeightBasedOnChildren(ListView listView)
        {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null)
            {
                return;
            }
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++)
            {
                // Passing a null convertView makes the adapter inflate a fresh row for each
                // measurement.
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height =
                    totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }

        /**
         * A null drawable is ignored, so the current picture stays.
         */
        public void setImage(Drawable drawable)
        {
            if (drawable != null)
            {
                foodImageView.setImageDrawable(drawable);
            }
        }

        public void initFoodImage(String imgName)
        {
            // imgName must not be null, because isEmpty is called on it; an empty name leaves the
            // picture unchanged.
            if (imgName.isEmpty())
            {
                return;
            }

            Drawable drawable = loadImg(imgName);
            if (drawable != null)
            {
                foodImageView.setImageDrawable(drawable);
            }
        }

        /**
         * Copies the given rows into the adapter's list, refreshes the adapter, then recomputes
         * the list height for the new row count.
         */
        public void notifyDataChanged(List<FoodModel> list)
        {
            foodList.clear();
            if (foodList == null)
            {
                foodList = new ArrayList<FoodModel>();
            }
            for (FoodModel model : list)
            {
                foodList.add(model);
            }
            foodAdapter.notifyDataSetChanged();
            setListViewHeightBasedOnChildren(foodListView);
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

        /**
         * When shown, it shows a toast with the cause (no network first, then no host connection),
         * or no toast if both are up; the panel becomes visible either way. Its visibility also
         * controls whether tapping the picture does anything.
         */
        public void showFail(boolean isShow)
        {
            if (isShow)
            {
                if (!NetworkUtils.isNetworkAvailable(context))
                {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                }
                else if (!ViewGlobal.host.isConnected())
                {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                }
                failLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                failLayout.setVisibility(View.GONE);
            }

        }

        public void setImageName(String name)
        {
            // Read by the picture's click listener as the "name" extra.
            imageName = name;
        }
    }
}
