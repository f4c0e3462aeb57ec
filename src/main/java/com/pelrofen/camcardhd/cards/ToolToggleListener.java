/*
 * Toggles the tool row under a tapped card thumbnail and hides the other three rows, using the
 * views array stored as the thumbnail's tag.
 */
package com.pelrofen.camcardhd.cards;

import android.view.View;

class ToolToggleListener implements View.OnClickListener{

    final CardWallPagerAdapter owner;

    ToolToggleListener(CardWallPagerAdapter owner){
        this.owner = owner;
    }

    public void onClick(View v) {
        View[] tags = (View[])v.getTag();
        // Starts at 4 and counts up to the thumbnail's index, so thumbnail i maps to tool row i +
        // 4; for example, the third thumbnail (index 2) gives 6.
        int toolId = 4;
        for(View view : tags){
            if(view == v){
                break;
            }
            ++toolId;
        }

        for(int i=4;i<8;i++){
            if (toolId == i) {
                // 判断底下的工具列
                if(tags[i].getVisibility() != View.VISIBLE){
                    tags[i].setVisibility(View.VISIBLE);
                } else {
                    tags[i].setVisibility(View.INVISIBLE);
                }
            } else {
                // 消灭其它的工具列
                tags[i].setVisibility(View.INVISIBLE);
            }
        }
    }
}
