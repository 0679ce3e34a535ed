/*
 * Prints a fixed string to standard output from an Android test case.
 */
package com.norvevia.test;

import android.test.AndroidTestCase;

public class Test extends AndroidTestCase {
	
	public void test(String[] args) throws Exception {
		System.out.println("dsafasd");
	}

}
