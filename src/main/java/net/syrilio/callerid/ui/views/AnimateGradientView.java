/*
 * Declares a public class with no fields or methods.
 */
package net.syrilio.callerid.ui.views;

public class AnimateGradientView {
}
