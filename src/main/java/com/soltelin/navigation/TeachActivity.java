/*
 * Shows a tutorial page from a layout, with the back image and the back key each finishing it
 * under the shared exit animation.
 */
package com.soltelin.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;

import com.soltelin.xdownloader.R;

public class TeachActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teach);
        findViewById(R.id.imgView_back2).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                TeachActivity.this.finish();
                // Zero as the enter animation means the screen being returned to appears without a
                // transition.
                overridePendingTransition(0, R.anim.activity_exit);
            }
        });
    }

    //监听后退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            TeachActivity.this.finish();
            overridePendingTransition(0,R.anim.activity_exit);
            // Returning true keeps the superclass from also handling the back key; other keys
            // still reach it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
