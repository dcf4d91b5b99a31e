package com.garrevan.garrevan.view;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrevan.base.define.Constant;
import com.garrevan.baseapp.R;

import java.io.File;
import java.util.Arrays;

/**
 * 模块日志列表：显示配网页开启的模块日志目录 (Constant.logDir/ModelLog) 中的日志文件
 */
public class ModelLogListActivity extends BaseActivity {

    private ListView logList;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_model_log_list);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        logList = (ListView) findViewById(R.id.model_log_list);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.model_log);
        String[] names = new File(Constant.logDir + File.separator + "ModelLog").list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        logList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
