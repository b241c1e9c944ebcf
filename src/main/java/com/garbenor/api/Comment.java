/*
 * A Discuss reply that holds a reference to its parent Discuss.
 */
package com.garbenor.api;

public class Comment extends Discuss {
	
	private Discuss mDiscussParent;

	public Comment(String strId) {
		super(strId);
	}

	public Discuss getParent() {
		return mDiscussParent;
	}

}
