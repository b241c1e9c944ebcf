/*
 * A Discuss created from an id, with nothing added.
 */
package com.garbenor.api;

public class Subject extends Discuss{

	public Subject(String id) {
		super(id);
	}
}
