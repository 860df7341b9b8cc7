/*
 * Settings screen for the save location, the number of simultaneous tasks, the thread count and
 * the "myPlayer" switch, each stored through SPUtils under the keys "path", "task_num",
 * "thread_num" and "myPlayer". onCreate binds the views and shows the stored values; onClick opens
 * single-choice dialogs for the two counts or calls chooseSavePath, which lists storage
 * directories with free and total space from getSpaceInfo. Only API 19 to 22 offer a choice
 * between storage directories; other versions show a fixed folder on primary external storage as
 * the only option. The text of tv_setting_1_2, "存储卡1" or "存储卡2", is what the path dialog reads to
 * decide which entry carries the check mark.
 */
package com.soltelin.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.soltelin.myutils.SPUtils;
import com.soltelin.myutils.ToastUtil;
import com.soltelin.xdownloader.R;

import java.io.File;
import java.text.DecimalFormat;

/*
* 设置页面
* */
public class SettingActivity extends Activity implements View.OnClickListener{

    private TextView tv_setting_1_2,tv_setting_3_2,tv_setting_4_2;
    private Switch switchPlayer;
    /**
     * Check-mark images in the path dialogs, reassigned each time chooseSavePath inflates a
     * layout.
     */
    ImageView iv1,iv2,iv3;
    /**
     * Filled only by chooseSavePath and read later by its click listeners, so those listeners see
     * the array from the latest dialog.
     */
    private File[] files;//存储路径数组
    /**
     * This activity itself; dialogs are built on it and toast calls cast it back to Activity.
     */
    private Context mContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mContext = this;
        //返回按钮
        findViewById(R.id.imgView_back1).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SettingActivity.this.finish();
                overridePendingTransition(0, R.anim.activity_exit);
            }
        });

        LinearLayout ll_setting_1 = findViewById(R.id.ll_setting_1);//存储路径
        tv_setting_1_2 = findViewById(R.id.tv_setting_1_2);
        LinearLayout tv_setting_3 = findViewById(R.id.tv_setting_3);//同时下载任务数
        tv_setting_3_2 = findViewById(R.id.tv_setting_3_2);
        LinearLayout tv_setting_4 = findViewById(R.id.tv_setting_4);//线程数
        tv_setting_4_2 = findViewById(R.id.tv_setting_4_2);
        switchPlayer = findViewById(R.id.switchPlayer);

        ll_setting_1.setOnClickListener(this);
        tv_setting_3.setOnClickListener(this);
        tv_setting_4.setOnClickListener(this);
        switchPlayer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean open) {
                // Each toggle writes the new state at once; setChecked at the end of onCreate also
                // calls this listener whenever it changes the switch state, writing back the value
                // it just read.
                if(open){
                    SPUtils.put(mContext,"myPlayer",true);
                }else{
                    SPUtils.put(mContext,"myPlayer",false);
                }

            }
        });


        //根据版本获取存储卡路径
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M){//19<=API<23
            File[] externalDirs = getExternalFilesDirs("mounted");
            //externalDirs[0]为手机的存储目录，externalDirs[1]为外置sd卡
            //部分机型 externalDirs[1] 为null 但长度仍为2，需单独判定
            if(externalDirs.length> 1 && externalDirs[1] == null){//没有卡2
                //默认保存路径 0
                SPUtils.put(mContext,"path",externalDirs[0].toString() + "/");
                // With no second card the stored path is reset to the first directory, so a path
                // saved earlier for a card that is now missing is replaced.
                tv_setting_1_2.setText("存储卡1");
            }else{
                // Also reached when only one directory is returned. With nothing stored the
                // default is the first directory plus a slash. A path such as
                // "/storage/emulated/0/..." is labelled card 1, while one without "emulated" is
                // labelled card 2.
                String path  = (String)SPUtils.get(mContext,"path",externalDirs[0].toString() + "/");
                Log.e("now_","path:" + path);
                if(path.contains("emulated")){//存储路径为emulated（手机内存），则显示 存储卡1
                    tv_setting_1_2.setText("存储卡1");
                }else{//存储路径不是emulated（sd卡），则显示 存储卡2
                    tv_setting_1_2.setText("存储卡2");
                }
            }
        } else {
            // On other versions the fixed folder under the external storage root is created if
            // missing and shown as card 1; the "path" key is not written here.
            File filessd = new File(Environment.getExternalStorageDirectory() + "/X下载器");
            if(!filessd.exists()){
                filessd.mkdirs();
            }
            tv_setting_1_2.setText("存储卡1");
        }
        // Both counts are kept as strings, "3" and "5" by default, and shown in parentheses, for
        // example "(3)".
        String task_num = (String)SPUtils.get(mContext,"task_num","3");
        tv_setting_3_2.setText("(".concat(task_num + ")"));
        String thread_num = (String)SPUtils.get(mContext,"thread_num","5");
        tv_setting_4_2.setText("(".concat(thread_num + ")"));
        // Defaults to on when nothing was saved; the cast unboxes the Boolean that get returns.
        boolean opened = (boolean)SPUtils.get(mContext,"myPlayer",true);
        switchPlayer.setChecked(opened);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_setting_1://存储路径
                chooseSavePath();
                break;
            case R.id.tv_setting_3://同时下载任务数
                // The options array is final because the anonymous dialog listener below reads it
                // when an item is picked.
                final String[] task = {"1","2","3"};
                String task_num = (String)SPUtils.get(mContext,"task_num","3");
                // Preselection search: a stored "2" gives index 1, and a value not in the list
                // leaves 0, so "1" is preselected.
                int index = 0;
                for(int i=0;i<task.length;i++){
                    if(task_num.equals(task[i])){
                        index = i;//选中的索引
                    }
                }
                new AlertDialog.Builder(mContext).setTitle("同时下载任务数")
                        .setSingleChoiceItems(task, index, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                // A single tap saves the chosen string, updates the label and
                                // closes the dialog; there is no confirm button.
                                SPUtils.put(mContext,"task_num",task[which]);
                                tv_setting_3_2.setText("(".concat(task[which] + ")"));
                                dialog.dismiss();
                            }
                        }).create().show();
                break;
            case R.id.tv_setting_4://线程数
                final String[] thread = {"1","2","3","4","5","6","7","8","9"};
                // Same pattern with nine options; the default "5" preselects index 4.
                String thread_num = (String)SPUtils.get(mContext,"thread_num","5");
                int i_thread = 0;
                for(int i=0;i<thread.length;i++){
                    if(thread_num.equals(thread[i])){
                        i_thread = i;//选中的索引
                    }
                }
                new AlertDialog.Builder(mContext).setTitle("线程数")
                        .setSingleChoiceItems(thread, i_thread, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                SPUtils.put(mContext,"thread_num",thread[which]);
                                tv_setting_4_2.setText("(".concat(thread[which] + ")"));
                                dialog.dismiss();
                            }
                        }).create().show();
                break;
        }

    }

    //选择存储路径
    private void chooseSavePath(){
        // The dialog is shown before its window is fetched, and window.setContentView then
        // replaces the standard dialog content with the inflated layout.
        final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        dialog.show();
        Window window = dialog.getWindow();
        //根据版本获取存储卡路径
        // As in onCreate and the downloads, only API 19 to 22 offer a choice of card; other
        // versions save to the fixed folder on card 1.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M){//19<=API<23
            files = getExternalFilesDirs("mounted");
            // The ternary keeps the log from indexing past the end when only one directory is
            // returned.
            Log.e("storage","length:" + files.length + "(" + files[0] + " + " + (files.length > 1 ? files[1] : null) + ")");
            //files[0]为手机的存储目录
            //files[1]为外置sd卡
            if(window != null){

                // The one-card layout is used when there is a single entry or the second is null;
                // otherwise both cards are listed.
                if(files.length < 2 || files[1] == null){
                    LinearLayout view = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.save_path_dialog_1,null);
                    TextView tv_save_path_10 = view.findViewById(R.id.tv_save_path_10);
                    TextView tv_save_path_110 = view.findViewById(R.id.tv_save_path_110);
                    iv1 = view.findViewById(R.id.iv_save_1);
                    // The check mark reflects the current label text, not the stored path, so it
                    // follows whatever onCreate or the last choice displayed.
                    if(tv_setting_1_2.getText().toString().contains("存储卡1")){
                        iv1.setVisibility(View.VISIBLE);
                    }
                    tv_save_path_10.setText("存储卡1（".concat(files[0].toString() + "）"));
                    tv_save_path_110.setText(getSpaceInfo(files[0]));
                    view.findViewById(R.id.dialog1_item1).setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // Choosing card 1 stores the first directory with a trailing slash as
                            // "path", the same form onCreate reads back.
                            ToastUtil.showToast((Activity) mContext,"存储卡1");
                            tv_setting_1_2.setText("存储卡1");
                            //保存路径（用于读取）
                            SPUtils.put(mContext,"path",files[0].toString() + "/");
                            dialog.dismiss();
                        }
                    });
                    window.setContentView(view);
                }else {
                    LinearLayout view = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.save_path_dialog_2,null);
                    TextView tv_save_path_1 = view.findViewById(R.id.tv_save_path_1);
                    TextView tv_save_path_11 = view.findViewById(R.id.tv_save_path_11);
                    TextView tv_save_path_2 = view.findViewById(R.id.tv_save_path_2);
                    TextView tv_save_path_21 = view.findViewById(R.id.tv_save_path_21);
                    iv2 = view.findViewById(R.id.iv_save_2);
                    iv3 = view.findViewById(R.id.iv_save_3);
                    // Exactly one of the two check marks is left visible, picked from the label
                    // text.
                    if(tv_setting_1_2.getText().toString().contains("存储卡1")){
                        iv2.setVisibility(View.VISIBLE);
                        iv3.setVisibility(View.GONE);
                    }else{
                        iv2.setVisibility(View.GONE);
                        iv3.setVisibility(View.VISIBLE);
                    }
                    tv_save_path_1.setText("存储卡1（".concat(files[0].toString() + "）"));
                    tv_save_path_11.setText(getSpaceInfo(files[0]));
                    tv_save_path_2.setText("存储卡2（".concat(files[1].toString() + "）"));
                    tv_save_path_21.setText(getSpaceInfo(files[1]));
                    view.findViewById(R.id.dialog2_item1).setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            ToastUtil.showToast((Activity)mContext,"存储卡1");
                            tv_setting_1_2.setText("存储卡1");
                            //保存路径（用于读取）
                            SPUtils.put(mContext,"path",files[0].toString() + "/");
                            dialog.dismiss();
                        }
                    });
                    view.findViewById(R.id.dialog2_item2).setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // files[1] is non-null here because the branch condition excluded a
                            // missing second card.
                            ToastUtil.showToast((Activity)mContext,"存储卡2");
                            tv_setting_1_2.setText("存储卡2");
                            //保存路径（用于读取）
                            SPUtils.put(mContext,"path",files[1].toString() + "/");
                            dialog.dismiss();
                        }
                    });
                    window.setContentView(view);
                }
            }
        } else {//API<19 or API>=23
            if(window != null){
                LinearLayout view = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.save_path_dialog_1,null);
                TextView tv_save_path_10 = view.findViewById(R.id.tv_save_path_10);
                TextView tv_save_path_110 = view.findViewById(R.id.tv_save_path_110);
                iv1 = view.findViewById(R.id.iv_save_1);
                if(tv_setting_1_2.getText().toString().contains("存储卡1")){
                    iv1.setVisibility(View.VISIBLE);
                }
                // The shown path is the fixed folder, which is created if needed before its space
                // is measured.
                tv_save_path_10.setText("存储卡1（".concat(Environment.getExternalStorageDirectory() + "/X下载器）"));
                File filessd = new File(Environment.getExternalStorageDirectory() + "/X下载器");
                if(!filessd.exists()){
                    filessd.mkdirs();
                }
                tv_save_path_110.setText(getSpaceInfo(filessd));
                view.findViewById(R.id.dialog1_item1).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // In this branch selecting card 1 only updates the label and closes the
                        // dialog; the stored "path" is left unchanged.
                        ToastUtil.showToast((Activity)mContext,"存储卡1");
                        tv_setting_1_2.setText("存储卡1");
                        dialog.dismiss();
                    }
                });
                window.setContentView(view);
            }
        }
    }

    //获取存储卡可用容量和总容量
    private String getSpaceInfo(File path){
        // The pattern "0.0" gives one decimal place with at least one integer digit, for example
        // "0.5" or "32.0".
        DecimalFormat df = new DecimalFormat("0.0");
        String availableText = "";
        String totalText = "";
        long totalSize;
        long availableSize;
        // File.getFreeSpace and getTotalSpace return bytes, and 0 for a path that does not exist,
        // which shows as "0.0MB".
        availableSize = path.getFreeSpace();
        totalSize = path.getTotalSpace();
        // One GiB in bytes; 1024 * 1024 * 1024 is 1073741824, which still fits in an int.
        long gbSize = 1024 * 1024 * 1024;

        // Each size switches from MB to GB at exactly 1 GiB. Example: 524288000 free bytes is
        // below gbSize and gives 500.0MB, and 34359738368 total bytes gives 32.0GB, so the result
        // is "500.0MB可用，共32.0GB".
        if(availableSize >= gbSize){//若可用容量大于1G
            availableText = df.format(availableSize / 1024.0f / 1024.0f / 1024.0f).concat("GB");
        }else{
            availableText = df.format(availableSize / 1024.0f / 1024.0f).concat("MB");
        }
        if(totalSize >= gbSize){
            totalText = df.format(totalSize  / 1024.0f / 1024.0f / 1024.0f).concat("GB");
        }else{
            totalText = df.format(totalSize / 1024.0f / 1024.0f).concat("MB");
        }
        return availableText + "可用，共" + totalText;
    }

    //监听后退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            SettingActivity.this.finish();
            overridePendingTransition(0,R.anim.activity_exit);
            // Consumes the back key so the default handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
