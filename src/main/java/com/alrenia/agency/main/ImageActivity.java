/*
 * Shows one remote image, taken from the first non-null of the "url", "urlcard" and "image_url"
 * extras. Because of that order, when CustomerInfoActivity sets both of its keys, only the "url"
 * image is shown. newIntent fills the "image_url" key. With none of the three set, the view stays
 * empty.
 */
package com.alrenia.agency.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.alrenia.agency.R;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ImageActivity extends BaseActivity{
	public static final String EXTRA_IMAGE_URL = "image_url";
	public static final String TRANSIT_PIC = "picture";
	ImageView ivPicture;
	private String imageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		initToolbar(true,"查看图片","");
		imageUrl = getIntent().getStringExtra("url");
		if (imageUrl == null) imageUrl = getIntent().getStringExtra("urlcard");
		if (imageUrl == null) imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
		ivPicture = (ImageView) findViewById(R.id.iv_picture);
		if (imageUrl != null){
			setCardPhoto();
		}
	}

	public static Intent newIntent(Context context, String url) {
		Intent intent = new Intent(context, ImageActivity.class);
		intent.putExtra(EXTRA_IMAGE_URL, url);
		return intent;
	}

	private void setCardPhoto() {
		ImageOptions imageOptions = new ImageOptions.Builder()
				.setPlaceholderScaleType(ImageView.ScaleType.MATRIX)
				//是否忽略GIF格式的图片
				.setIgnoreGif(false)
				//图片的缩放方式
				.setImageScaleType(ImageView.ScaleType.CENTER)
				.build();

		// The image is loaded asynchronously, centred without scaling, and GIFs are not ignored.
		x.image().bind(ivPicture, imageUrl, imageOptions);
	}

}
