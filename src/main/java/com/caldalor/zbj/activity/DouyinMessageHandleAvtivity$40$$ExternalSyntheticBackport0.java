/*
 * Declares an empty public final class in the activity package.
 */
package com.caldalor.zbj.activity;

public final class DouyinMessageHandleAvtivity$40$$ExternalSyntheticBackport0 {
}
