/*
 * Declares an empty class with no fields, methods or explicit superclass.
 */
package com.priterix.a3deffect.custom;

public class RoundedImageView {
}
