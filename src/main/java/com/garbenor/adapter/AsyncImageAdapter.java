/*
 * Lets subclasses show bitmaps that may not be loaded yet. asyncSetImageBitmap shows a ready
 * bitmap at once, or else records which ImageView waits for which URL and registers a listener
 * with ChatApplication. When that URL's bitmap arrives, the listener fills every ImageView still
 * waiting for it and drops their entries.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garbenor.app.ChatApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class AsyncImageAdapter<E> extends SetBaseAdapter<E>{

	/**
	 * Keyed by ImageView, so a recycled view bound to a new URL replaces its old entry, and a late
	 * bitmap for the old URL no longer lands in it.
	 */
	protected HashMap<ImageView, String> mMapImageViewToBmpUrl = new HashMap<ImageView, String>();
	
	protected ChatApplication.OnBitmapRequestListener mBitmapRequestListener = new ChatApplication.OnBitmapRequestListener() {
		
		@Override
		public void onBitmapRequested(String bitmapUrl) {
			final Set<ImageView> keys = mMapImageViewToBmpUrl.keySet();
			final ChatApplication application = ChatApplication.getInstance();
			
			// Matches are removed after the loop, since removing from the map while iterating its
			// key set would throw ConcurrentModificationException.
			List<ImageView> listDelete = new ArrayList<ImageView>();
			for(ImageView imageView : keys){
				if(bitmapUrl.equals(mMapImageViewToBmpUrl.get(imageView))){
					imageView.setImageBitmap(application.requestBitmap(bitmapUrl,false));
					listDelete.add(imageView);
				}
			}
			for(ImageView imageView : listDelete){
				mMapImageViewToBmpUrl.remove(imageView);
			}
			listDelete.clear();
		}
	};
	
	protected boolean asyncSetImageBitmap(ImageView imageView,String bitmapUrl){
		if(!TextUtils.isEmpty(bitmapUrl)){
			final ChatApplication application = ChatApplication.getInstance();
			Bitmap bitmap = application.requestBitmap(bitmapUrl);
			// When the bitmap is not ready this sets null, which clears any image a recycled view
			// showed before.
			imageView.setImageBitmap(bitmap);
			if(bitmap != null){
				mMapImageViewToBmpUrl.remove(imageView);
			}else{
				application.addOnBitmapRequestListener(bitmapUrl, mBitmapRequestListener);
				mMapImageViewToBmpUrl.put(imageView,bitmapUrl);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		mMapImageViewToBmpUrl.clear();
	}
	
}
