/*
 * Subclasses the support-library FileProvider, adding and overriding nothing.
 */
package com.priterix.a3deffect.provider;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
