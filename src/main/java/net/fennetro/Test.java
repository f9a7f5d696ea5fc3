/*
 * Prints a String decoded from an empty byte array, twice.
 */
package net.fennetro;

public class Test {
	 public static void main(String[] args) {

		 byte by[] = {} ;
	     
		 System.out.println(new String(by));
		 System.out.println(new String(by));
	 }

}
