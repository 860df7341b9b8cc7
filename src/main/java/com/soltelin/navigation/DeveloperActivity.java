/*
 * Shows a static developer page from a layout and closes it, with the same exit animation, when
 * the back image is tapped or the back key is pressed.
 */
package com.soltelin.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.soltelin.xdownloader.R;

/*
* 开发者页面
* */
public class DeveloperActivity extends Activity{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);
        ImageView back = findViewById(R.id.imgView_back3);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                DeveloperActivity.this.finish();
                // An enter animation of 0 means the screen underneath appears without its own
                // transition, so only the exit animation plays.
                overridePendingTransition(0,R.anim.activity_exit);
            }
        });
    }

    //监听后退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            DeveloperActivity.this.finish();
            overridePendingTransition(0,R.anim.activity_exit);
            // Returning true consumes the back key so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
