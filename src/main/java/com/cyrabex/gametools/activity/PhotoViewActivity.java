/*
 * Shows the local image file named by the "filepath" extra in a view that pinch-zooms through
 * PhotoViewAttacher, or a toast when the file is missing.
 */
package com.cyrabex.gametools.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.utils.CToast;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 사진 자세히 보기
 */
public class PhotoViewActivity extends Activity{
    ImageView mImageView;
    PhotoViewAttacher mAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo);

        mImageView = (ImageView) findViewById(R.id.ivPhoto);

        Intent intent = getIntent();
        String filepath = intent.getStringExtra("filepath");

        File f = new File(filepath);
        // Both parts must hold, and File.length returns 0 for a missing file, so this catches only
        // a missing file; an existing empty file goes on to decoding.
        if(!f.exists() && f.length() <= 0){
            CToast.makeTextAndShowCustom(this,"이미지가 없습니다",Toast.LENGTH_SHORT);
            return;
        }
        // Decodes the whole file at full resolution.
        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        Drawable draw = new BitmapDrawable(getResources(), bitmap);

        mImageView.setImageDrawable(draw);

        // Attach a PhotoViewAttacher, which takes care of all of the zooming functionality.
        mAttacher = new PhotoViewAttacher(mImageView);
        // Called after the drawable is set so the attacher measures the new image.
        mAttacher.update();
    }
}
