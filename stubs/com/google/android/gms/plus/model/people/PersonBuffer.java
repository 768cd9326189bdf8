// Stand-in for Google+'s PersonBuffer.
package com.google.android.gms.plus.model.people;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class PersonBuffer extends DataBuffer<Person> {
	/**
	 * Built from a list, unlike the library's DataHolder constructor.
	 */
	public PersonBuffer(List<Person> people) {
		super(people);
	}
}
