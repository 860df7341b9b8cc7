/*
 * Offers sharing and rating: the share image and share button both send a fixed text through a
 * system chooser, and the rate button opens this app's page in an app market. The activity itself
 * is the click listener for those three views, dispatching on view id in onClick. The back image
 * and the back key close it with the exit animation.
 */
package com.soltelin.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.soltelin.myutils.ToastUtil;
import com.soltelin.xdownloader.R;

public class RatingActivity extends Activity implements View.OnClickListener {

    private Context mContext;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        // mContext is this activity, which is why the toast call can cast it to Activity.
        mContext = this;
        //返回按钮
        findViewById(R.id.imgView_backRating).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                RatingActivity.this.finish();
                overridePendingTransition(0, R.anim.activity_exit);
            }
        });
        findViewById(R.id.share_iv).setOnClickListener(this);
        findViewById(R.id.share_btn).setOnClickListener(this);
        findViewById(R.id.rate_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Both share views lead to the same action.
            case R.id.share_iv:
                shareText();
                break;
            case R.id.share_btn:
                shareText();
                break;
            case R.id.rate_btn:
                try{
                    Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
                    Intent mIntent = new Intent(Intent.ACTION_VIEW,uri);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);

                }catch (Exception e){
                    Log.e("error",e.getMessage());
                    ToastUtil.showToast((Activity) mContext,"您未安装任何应用市场！");
                }
        }
    }

    //分享功能
    private void shareText(){

        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);// 设置分享行为
        share_intent.putExtra(Intent.EXTRA_TEXT, "Hi，我正在使用一款视频嗅探缓存神器，强力嗅探90%以上网站视频，音乐。操作简单，一键高速下载。赶快来体验吧！http://www.coolapk.com/apk/com.soltelin.xdownloader");// 分享内容
        share_intent.setType("text/plain");// 设置分享内容的类型
        // createChooser makes the system show the app picker every time instead of going straight
        // to a remembered share target.
        startActivity(Intent.createChooser(share_intent, "分享到"));
    }

    //监听后退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            RatingActivity.this.finish();
            overridePendingTransition(0,R.anim.activity_exit);
            // Consumes the back key so only this finish with the exit animation runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
