package com.telnetec.soumai.a;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.telnetec.soumai.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Opens the system image picker and copies the chosen image into the app's files. The caller gets
 * RESULT_OK with msg "img_done" and img_str, a file:// URL of the copy (its WebViews allow file
 * access). A cancelled pick closes with nothing.
 */
public class Image_slct extends Activity {
	// 1: an avatar, cropped square; 2: a picture, kept as it is.
	public static int type = 2;
	public static int crtDo = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			File out = new File(getFilesDir(), "img_" + System.currentTimeMillis() + ".jpg");
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				FileOutputStream fos = new FileOutputStream(out);
				if (type == 1) {
					Bitmap bm = BitmapFactory.decodeStream(in);
					int side = Math.min(bm.getWidth(), bm.getHeight());
					Bitmap.createBitmap(bm, (bm.getWidth() - side) / 2, (bm.getHeight() - side) / 2, side, side)
							.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				} else {
					fos.write(MainActivity.readStream(in));
				}
				in.close();
				fos.close();

				Intent back = getIntent();
				back.putExtra("msg", "img_done");
				back.putExtra("img_str", Uri.fromFile(out).toString());
				setResult(RESULT_OK, back);
			} catch (Exception e) {
				e.printStackTrace();
				GFunc.toast_("图片读取失败", this);
			}
		}
		finish();
	}
}
