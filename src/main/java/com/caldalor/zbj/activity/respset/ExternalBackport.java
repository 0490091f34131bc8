/*
 * An empty final class with no fields or methods, which nothing can subclass.
 */
package com.caldalor.zbj.activity.respset;

public final class ExternalBackport {

}
