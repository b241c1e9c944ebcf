// Stand-in for the Umeng update-check SDK's listener (com.mobclick.android), which no registry serves.
package com.mobclick.android;

public interface UmengUpdateListener {
	void onUpdateReturned(int status);
}
