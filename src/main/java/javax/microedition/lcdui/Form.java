/*
 * A screen showing one string, which the constructor puts into a TextView; width and height each
 * log an error and return 0.
 */
package javax.microedition.lcdui;

import android.util.Log;
import android.widget.TextView;

import com.dorverel.app.AppContext;

public class Form extends Screen {

	private String text;
	private TextView textView;

	public Form(String _text) {
		text = _text;
		textView = new TextView(AppContext.getContext());
		textView.setText(text);
	}

	@Override
	public final int getWidth() {
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  getWidth()");
		return 0;
	}

	@Override
	public final int getHeight() {
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  getHeight()");
		return 0;
	}

}
