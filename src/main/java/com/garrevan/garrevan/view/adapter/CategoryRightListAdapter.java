package com.garrevan.garrevan.view.adapter;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategorySection;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.List;

/**
 * 分类页右侧列表：分组标题为父品类名称，分组内为子品类名称
 */
public class CategoryRightListAdapter extends BaseSectionQuickAdapter<CategorySection, BaseViewHolder> {

    public CategoryRightListAdapter(List<CategorySection> list) {
        super(R.layout.category_list_item, R.layout.category_list_item, list);
    }

    @Override
    protected void convertHeader(BaseViewHolder helper, CategorySection item) {
        helper.setText(R.id.category_name, ((Category) item.getObject()).getName());
    }

    @Override
    protected void convert(BaseViewHolder helper, CategorySection item) {
        helper.setText(R.id.category_name, ((Category) item.getObject()).getName());
    }
}
