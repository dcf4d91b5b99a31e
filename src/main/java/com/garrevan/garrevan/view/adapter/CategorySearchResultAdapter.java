package com.garrevan.garrevan.view.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.List;

/**
 * 品类搜索结果：每项显示匹配到的品类名称
 */
public class CategorySearchResultAdapter extends BaseQuickAdapter<Category, BaseViewHolder> {

    public CategorySearchResultAdapter(List<Category> list) {
        super(R.layout.category_list_item, list);
    }

    @Override
    protected void convert(BaseViewHolder helper, Category item) {
        helper.setText(R.id.category_name, item.getName());
    }
}
