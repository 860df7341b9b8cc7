/*
 * Displays a question page from a layout; the back image and the back key both finish the activity
 * and play the exit animation.
 */
package com.soltelin.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.soltelin.xdownloader.R;

public class QuestionActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        ImageView back = findViewById(R.id.imgView_back3);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                QuestionActivity.this.finish();
                // Zero as the first argument leaves the revealed screen without a transition, so
                // only this screen's exit animation is seen.
                overridePendingTransition(0, R.anim.activity_exit);
            }
        });
    }

    //监听后退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            QuestionActivity.this.finish();
            overridePendingTransition(0,R.anim.activity_exit);
            // True marks the back key as handled so the superclass does not act on it; all other
            // keys fall through.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
