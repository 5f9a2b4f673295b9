/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.belmemex.workplace.ui.actions;

class ShowUserProfileAction$1 {}
