/*
 * Declares a checked exception with no fields or message of its own.
 */
package jp.co.brarara.callcontroller;

public class LooperHasExistException extends Exception {
	private static final long serialVersionUID = -8709707613524227898L;
}
