package javax.microedition.display;

import android.util.Log;
import android.widget.TextView;

import com.dorverel.app.AppContext;

public class Form extends BasicStyle {

	private String e_2;
	private TextView d;

	public Form(String _text) {
		e_2 = _text;
		d = new TextView(AppContext.getContext());
		d.setText(e_2);
	}

	/**
	 * Width and height are not measured. Both methods log an error and always return 0.
	 */
	@Override
	public final int a() {
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  getWidth()");
		return 0;
	}

	@Override
	public final int b() {
		Log.e("Android Wrapper", "Not Implemented! javax/microedition/lcdui/Form :: public  getHeight()");
		return 0;
	}

}
