package com.garrevan.garrevan.view.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.List;

/**
 * 设备品类列表：每项显示品类名称
 */
public class CategoryListAdapter2 extends BaseQuickAdapter<Category, BaseViewHolder> {

    public CategoryListAdapter2(List<Category> list) {
        super(R.layout.category_list_item, list);
    }

    @Override
    protected void convert(BaseViewHolder helper, Category item) {
        helper.setText(R.id.category_name, item.getName());
    }
}
