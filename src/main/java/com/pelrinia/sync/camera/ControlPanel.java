package com.pelrinia.sync.camera;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.pelrinia.sync.R;

/**
 * The preview window's controls: a button that closes the window.
 */
public class ControlPanel {
	public interface Listener {
		void onClosePreviewWindow();

		void onClosePreviewWindowNoNotify();
	}

	private final Button mView;
	private Listener mListener;

	public ControlPanel(Context context) {
		mView = new Button(context);
		mView.setText(R.string.close);
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClosePreviewWindow();
				}
			}
		});
	}

	public View getView() {
		return mView;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}
}
