/*
 * Single callback used to pass internal messages, as a Bundle, to a Handler.
 */
package jp.co.brarara.callcontroller;

import android.os.Bundle;

/**
 * 内部インターフェースをHandlerに対して行うためのインターフェース
 *
 */
public interface HandlerCallback {
	void handleMessage (Bundle message);
}
