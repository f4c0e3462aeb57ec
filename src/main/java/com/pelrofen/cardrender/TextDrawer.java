/*
 * Draws text onto a caller's canvas line by line, cutting each line to the region width with an
 * ellipsis and clipping it to its own band. setup must run before each drawLines call, so one
 * instance can serve many regions.
 */
package com.pelrofen.cardrender;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

public class TextDrawer {
	
	String[] lines;
	int x;
	/**
	 * 垂直坐标
	 */
	int y;
	int width;
	int padding;
	float textSize;
	/**
	 * 此绘图类的基线偏移量 
	 */
	int ascent;
	/**
	 * 行间距
	 */
	int lineSpacing;
	/**
	 * 对齐方式
	 */
	int align;
	private Paint paint;
	/**
	 * 绘图区域
	 */
	private Canvas canvas = null;
	
	public TextDrawer(Canvas canvas) {
		this.canvas = canvas;
	}
	
	public void setup(String text, int x, int y, int ascent, int lineSpacing, int align, int width, int padding, Paint paint) {
		this.x = x;
		this.y = y;
		this.paint = paint;
		this.textSize = this.paint.getTextSize();
		this.width = width;
		this.padding = padding;
		this.ascent = ascent;
		this.lineSpacing = lineSpacing;
		this.align = align;
		text = text.replace("\\r", "");
		// Splits on the two-character text backslash-n, not on real newline characters.
		lines = text.split("\\\\n");
	}
	
	public int[] drawLines() {
		int[] result = new int[2];
		for(int i=0;i<lines.length;i++) {
			String text = lines[i];
			float textWidths[] = new float[text.length()];
			paint.getTextWidths(text, textWidths);
			// truncate with an ellipsis once the line exceeds the region width
			float sumWidth = 0.0F;
			for (int j = 0; j < textWidths.length; j++) {
				sumWidth += textWidths[j];
                if (sumWidth > width) {
                	// If the running width passes the limit at character j, the line keeps max(0,
                	// j-3) characters plus "...": overflow at j = 10 keeps 7.
                	int nCount = Math.max(0, j-3);
                	text = text.substring(0, nCount);
                	text += "...";
                	break;
                }
            }

			result[1] = this.y + ascent*i + lineSpacing*i;

			// save and restore keep each line's clip band from narrowing the next line.
			canvas.save();
			switch(this.align) {
			case 0:
				canvas.clipRect(this.x, result[1] - ascent - lineSpacing, this.x + width, result[1] + 10);
				break;
			case 1:
				canvas.clipRect(this.x - width/2, result[1] - ascent - lineSpacing, this.x + width/2, result[1] + 10);
				break;
			case 2:
				canvas.clipRect(this.x - width, result[1] - ascent - lineSpacing, this.x, result[1] + 10);
				break;
			default:
				canvas.clipRect(this.x, result[1] - ascent - lineSpacing, this.x + width, result[1] + 10);
				break;
			}

			if(text != null && !TextUtils.isEmpty(text.trim())) {
				canvas.drawText(text, this.x, result[1], paint);
			}
			canvas.restore();
			paint.setTextSize(this.textSize);
		}
		return result;
	}
}
