/*
 * Stand-in for the JPush client library (not served by any registry): the alias/tags callback.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
